/*
 * Ends a presence scan 20 s after DispatchTask kind 18 started it: stops the scanner, queues a
 * ScanRecord (start time, near and all counts) for the heartbeat, wipes the scan's token and
 * sightings, and marks the scan finished. (No android.bluetooth.le wildcard import here: its
 * ScanRecord would clash with the app's.)
 */
package unnamed;

import android.bluetooth.le.BluetoothLeScanner;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

public final class ScanStopTask implements Runnable {
    public final BluetoothLeScanner scanner;
    public final PresenceScanCallback callback;
    public final HashMap sightings;
    public final byte[] token;
    public final ScanLog scanLog;
    public final long startedAt;

    public ScanStopTask(BluetoothLeScanner scanner, PresenceScanCallback callback, HashMap sightings, byte[] token, ScanLog scanLog, long startedAt) {
        this.scanner = scanner;
        this.callback = callback;
        this.sightings = sightings;
        this.token = token;
        this.scanLog = scanLog;
        this.startedAt = startedAt;
    }

    @Override
    public void run() {
        try {
            scanner.stopScan(callback);
        } catch (Exception error) {
            // Bluetooth turned off or the permission withdrawn during the scan.
            Log.w("VMBox", "presence scan stop", error);
        }
        int failure = callback.failure;
        if (failure == 0) {
            scanLog.pending.add(new ScanRecord(startedAt, callback.near(), callback.all()));
        } else {
            Log.w("VMBox", "presence scan failed: " + failure);
        }
        Arrays.fill(token, (byte) 0);
        synchronized (sightings) {
            sightings.clear();
        }
        scanLog.scanning = false;
        // As at the start, a scan that could not run reads as bluetooth-off.
        scanLog.status = failure == 0 ? "ok" : "bluetooth-off";
    }
}
