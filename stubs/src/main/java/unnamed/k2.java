// Stand-in for media3 AudioBecomingNoisyManager.AudioBecomingNoisyReceiver (R8 name k2): only the members DispatchTask kind 2 touches.
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class k2 extends BroadcastReceiver {
    /** the outer manager */
    public l2 c;
    /** the event listener */
    public Listener a;

    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("stand-in");
    }

    public static class Listener {
        public Target a;
    }

    public static class Target {
        public void u(int reason, boolean playWhenReady) {
            throw new UnsupportedOperationException("stand-in");
        }
    }
}
