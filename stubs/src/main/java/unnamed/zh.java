// Stand-in for media3 ExoPlayerImpl (R8 name zh): only the members DispatchTask kind 9 touches.
package unnamed;

import android.content.Context;

public class zh {
    /** applicationContext */
    public Context e;
    /** the audio-session-id state (BackgroundThreadStateHandler) */
    public d5 B;
    /** internalPlayer */
    public Internal k;

    public static class Internal {
        /** its handler */
        public i70 k;
    }
}
