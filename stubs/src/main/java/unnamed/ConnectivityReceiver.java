// Stand-in for media3 NetworkTypeObserver.Receiver: its observer, and onReceive (which runs MultiTaskRunnable kind 20).
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
    /** a NetworkWatcher */
    public final Object watcher;

    public ConnectivityReceiver(int kind, NetworkWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("stand-in");
    }
}
