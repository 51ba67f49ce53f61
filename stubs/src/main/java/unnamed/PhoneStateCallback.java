// Stand-in for media3 NetworkTypeObserver.Api31.DisplayInfoCallback (MultiTaskRunnable kind 20).
package unnamed;

import android.telephony.TelephonyCallback;

public class PhoneStateCallback extends TelephonyCallback {
    public PhoneStateCallback(int kind, NetworkWatcher watcher) {
    }
}
