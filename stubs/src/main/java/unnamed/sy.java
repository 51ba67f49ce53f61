// Stand-in for media3 PlayerMessage (R8 name sy): only the members DispatchTask kind 11 touches.
package unnamed;

import androidx.media3.exoplayer.ExoPlaybackException;

public class sy {
    /** target */
    public Target a;
    /** type */
    public int c;
    /** payload */
    public Object d;

    /** markAsProcessed */
    public void a(boolean processed) {
        throw new UnsupportedOperationException("stand-in");
    }

    public static class Target {
        public void b(int type, Object payload) throws ExoPlaybackException {
            throw new UnsupportedOperationException("stand-in");
        }
    }
}
