// Stand-in for media3 BackgroundThreadStateHandler (R8 name d5; the Latch of MultiTaskRunnable and
// ReleaseRunnable): the letter fields DispatchTask kind 9 touches.
package unnamed;

public class d5 extends Latch {
    /** background handler (i70) */
    public Object b;
    /** foreground handler (i70) */
    public Object c;
    /** foreground state */
    public Object e;
    /** background state */
    public Object f;
}
