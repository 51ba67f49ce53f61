// Stand-in for media3 AudioBecomingNoisyManager (R8 name l2): only the members DispatchTask kinds 1 and 2 touch.
package unnamed;

public class l2 {
    /** context */
    public Object f;
    /** the receiver (k2) */
    public Object g;
    /** receiverRegistered */
    public boolean e;
}
