/*
 * The clock of DownloadManager's speed sampling: invoke() gives SystemClock.elapsedRealtime() in
 * milliseconds, as a Long.
 */
package unnamed;

import android.os.SystemClock;

public final class StorageLimits implements Holder {
    public static final StorageLimits INSTANCE = new StorageLimits();

    private StorageLimits() {
    }

    @Override
    public Object invoke() {
        return SystemClock.elapsedRealtime();
    }
}
