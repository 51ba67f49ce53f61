// Stand-in for media3 ListenerSet.IterationFinishedEvent (R8 name pq).
package unnamed;

public interface pq {
    /** Called once per listener after a batch of events, with the flags of those events. */
    void h(Object listener, lj flags);
}
