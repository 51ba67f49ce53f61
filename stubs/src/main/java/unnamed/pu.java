// Stand-in for media3 MediaSourceList (R8 name pu): the event thread's handler and the listener that
// EventRelay's tasks call.
package unnamed;

public final class pu {
    /** Handler of the playback-event thread. */
    public final i70 j;
    /** The analytics listener the forwarded events go to. */
    public final gu listener;

    public pu(i70 j, gu listener) {
        this.j = j;
        this.listener = listener;
    }
}
