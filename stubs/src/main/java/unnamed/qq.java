// Stand-in for media3 ListenerSet.ListenerHolder (R8 name qq).
package unnamed;

public final class qq {
    /** The listener. */
    public final Object a;
    /** Flags of the events since the last iteration-finished call. */
    public kj b = new kj();
    /** needsIterationFinishedEvent */
    public boolean c;
    /** released */
    public boolean d;

    public qq(Object listener) {
        this.a = listener;
    }
}
