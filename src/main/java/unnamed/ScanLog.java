/*
 * State of the presence scan (Bluetooth LE "people nearby"): the last status, whether a scan is
 * running, when the last one was posted, and the finished scans waiting for the next heartbeat.
 * DispatchTask kind 18 starts a scan on handler; ScanStopTask ends it 20 s later and queues a
 * ScanRecord; the heartbeat drains pending (at most 50 at a time) and puts back what it could not
 * send.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class ScanLog {
    public final Context context;
    /** "off", "no-bluetooth", "bluetooth-off", "no-permission", "refused", "blocked" or "ok"; null before the first scan. */
    public volatile String status;
    /** The last permission answer: null when granted, else "refused" or "blocked". */
    public volatile String permissionResult;
    /** The last denial, reported in place of "no-permission" until a scan starts again. */
    public volatile String permissionDenial;
    /** Runs the scan start (DispatchTask 18) and its stop task. */
    public final Handler handler;
    public volatile boolean scanning;
    /** elapsedRealtime of the last posted scan; 0 before the first. */
    public volatile long lastScanAt;
    /** Finished scans not yet sent; added on the handler thread, drained by the heartbeat. */
    public final Deque<ScanRecord> pending = new ConcurrentLinkedDeque<>();

    public ScanLog(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }
}
