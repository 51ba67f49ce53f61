// Stand-in for media3 AsynchronousMediaCodecCallback (R8 name f2): only the members DispatchTask kind 0 touches.
package unnamed;

public class f2 {
    /** lock */
    public final Object a = new Object();
    /** shutDown */
    public boolean m;
    /** pendingFlushCount */
    public long l;
    /** internalException */
    public IllegalStateException n;

    /** flushInternal */
    public void a() {
        throw new UnsupportedOperationException("stand-in");
    }
}
