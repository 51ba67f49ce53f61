/*
 * Collects one presence scan. Each advertising device is kept under a key made from the scan's
 * random token and the device address (SHA-256), so no hardware address is stored, mapped to the
 * strongest signal seen. near() and all() count the devices for the scan record.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

public final class PresenceScanCallback extends ScanCallback {
    /** A device at this signal strength (dBm) or stronger counts as near the screen. */
    public static final int NEAR_RSSI = -70;

    public final byte[] token;
    /** key -> strongest RSSI (Integer); guarded by itself. */
    public final HashMap sightings;
    /** The error code from onScanFailed, or 0. */
    public volatile int failure;

    public PresenceScanCallback(byte[] token, HashMap sightings) {
        this.token = token;
        this.sightings = sightings;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        record(result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            record(result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        failure = errorCode;
    }

    @SuppressWarnings("unchecked")
    private void record(ScanResult result) {
        BluetoothDevice device = result != null ? result.getDevice() : null;
        String address = device != null ? device.getAddress() : null;
        if (address == null) {
            return;
        }
        String key = keyFor(address);
        int rssi = result.getRssi();
        synchronized (sightings) {
            Integer seen = (Integer) sightings.get(key);
            if (seen == null || rssi > seen) {
                sightings.put(key, rssi);
            }
        }
    }

    private String keyFor(String address) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(token);
            digest.update(address.getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            StringBuilder text = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                text.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Distinct devices seen in this scan. */
    public int all() {
        synchronized (sightings) {
            return sightings.size();
        }
    }

    /** Devices seen at NEAR_RSSI or stronger. */
    public int near() {
        int near = 0;
        synchronized (sightings) {
            for (Object rssi : sightings.values()) {
                if ((Integer) rssi >= NEAR_RSSI) {
                    near++;
                }
            }
        }
        return near;
    }
}
