/*
 * Tests of BLE presence scanning. The first test starts the box with presence on and checks that
 * the scan permission is requested only once. It then grants the permission and moves the clock so
 * the tick starts a scan, feeds results into the captured scan callback, and reads the record from
 * a posted heartbeat. The second test runs the scan start directly and steps the status through
 * each failure in turn. Both tests share App.boxState and the Bluetooth shadow, and tearDown
 * restores both.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;
import com.ixtanix.box.ServerApp;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSystemClock;

/** Presence: the permission, the BLE scan the tick starts, its record and status in the heartbeat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApp.class)
public class PresenceTest {
    private static final String SCAN = "android.permission.BLUETOOTH_SCAN";

    @After
    public void tearDown() throws Exception {
        // The supported flag is set through a static shadow call, and scanStartStatuses turns it
        // off, so it is set back here before the next test runs.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        ServerApp.shutdown();
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) App.boxState.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Returns null when no callback is registered, so the tests use null to prove that a scan has
     * stopped.
     */
    private static ScanCallback scanCallback() {
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().stream().findFirst().orElse(null);
    }

    /** The job: ask once, scan 20 s, count near and all devices, send the record with the heartbeat. */
    @Test
    public void scansAndReportsPresenceWithTheHeartbeat() throws Exception {
        MainActivity activity = ScheduleTest.start("{version:'p1',settings:{presence:true}}");
        ScanLog log = App.boxState.displayControl;
        // The adapter is not enabled yet, so the first status is "bluetooth-off" even while the
        // permission is being asked for.
        ServerApp.waitFor("the first status and the request", () -> "bluetooth-off".equals(log.status)
                && shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Permission and request code are joined into one string so a single assertion reports
        // both.
        assertEquals(SCAN + "/42", asked.requestedPermissions[0] + "/" + asked.requestCode);
        activity.refreshState();
        assertSame("asked once", asked, shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).grantPermissions(SCAN);
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(42, new String[]{SCAN}, new int[]{0});
        shadowOf(adapter()).setEnabled(true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5)); // the tick scans every 5 min
        ServerApp.waitFor("a running scan", () -> log.scanning);
        ScanCallback callback = scanCallback();
        // Device :01 is reported twice and :02 once; the record expects two in all, so a repeated
        // address counts only once toward that total.
        callback.onScanResult(1, new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:01"), null, -60, 0L));
        callback.onScanResult(1, new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:01"), null, -85, 0L));
        callback.onScanResult(1, new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:02"), null, -90, 0L));
        // Idling the main looper for the full 20 s lets the scheduled stop of the scan run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("ok", log.status);
        assertNull("scan stopped", scanCallback());
        ServerApp.waitFor("a heartbeat with the scan", () -> ScheduleTest.heartbeat("presence") != null);
        JSONObject beat = ScheduleTest.heartbeat("presence");
        assertEquals("ok", beat.getString("presenceStatus"));
        JSONObject record = beat.getJSONArray("presence").getJSONObject(0);
        assertEquals("20 1 2", record.getInt("seconds") + " " + record.getInt("near") + " " + record.getInt("all"));
    }

    /** The statuses a scan start ends in: no adapter, adapter off, no permission, a denial, a failed scan. */
    @Test
    public void scanStartStatuses() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScanLog log = App.boxState.displayControl;
        // Drives the scan start on its own, without the tick or the clock, so each status can be
        // checked right after one run.
        DispatchTask scan = new DispatchTask(18, log);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        scan.run();
        assertEquals("no-bluetooth", log.status);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // The adapter exists but is still off.
        scan.run();
        assertEquals("bluetooth-off", log.status);
        shadowOf(adapter()).setEnabled(true);
        scan.run();
        assertEquals("no-permission", log.status);
        activity.onRequestPermissionsResult(42, new String[]{SCAN}, new int[]{-1}); // no rationale: blocked
        scan.run();
        assertEquals("blocked", log.status);
        shadowOf(activity.getApplication()).grantPermissions(SCAN);
        scan.run();
        // With the permission granted, the scan starts and no denial is kept from the earlier
        // refusal.
        assertTrue(log.scanning && log.permissionDenial == null);
        scanCallback().onScanFailed(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After a failed scan and the 20 s window, the status falls back to "bluetooth-off".
        assertEquals("bluetooth-off", log.status);
        assertTrue("a failed scan queues nothing", log.pending.isEmpty());
    }
}
