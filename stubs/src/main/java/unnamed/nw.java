// Stand-in for a media3 NetworkTypeObserver listener entry (R8 name nw): only the members DispatchTask kind 16 touches.
package unnamed;

import java.lang.ref.Reference;

public class nw {
    /** the listener (rc), held weakly */
    public Reference a;
    /** the observer */
    public Observer c;

    public static class Observer {
        /** getNetworkType */
        public int b() {
            throw new UnsupportedOperationException("stand-in");
        }
    }
}
