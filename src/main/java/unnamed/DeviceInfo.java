package unnamed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Facts about the box for the heartbeat and the Box info panel. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /**
     * The ADB state for the heartbeat's "adb" and for remote sessions: whether ADB and the developer
     * options are on, whether adbd runs, and its TCP port ("tcpPort", 0 when adbd does not listen on
     * TCP).
     *
     * @param property reads a system property by name (StaticCallback 16)
     * @param setting  reads a global setting by name (StaticCallback 17)
     */
    public static JSONObject adbReport(Action property, Action setting, Boolean hasPlayStore, boolean rooted,
            boolean deviceOwner, long serverNow) throws JSONException {
        String adbEnabled = text(setting.invoke(Settings.Global.ADB_ENABLED));
        String developer = text(setting.invoke(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
        String wifiAdb = text(setting.invoke("adb_wifi_enabled"));
        String adbd = text(property.invoke("init.svc.adbd"));
        int tcpPort = port(text(property.invoke("service.adb.tcp.port")));
        if (tcpPort == 0) {
            tcpPort = port(text(property.invoke("persist.adb.tcp.port")));
        }
        return new JSONObject()
                .put("enabled", "1".equals(adbEnabled))
                .put("developerOptions", "1".equals(developer))
                .put("wifiDebugging", "1".equals(wifiAdb))
                .put("adbd", adbd.isEmpty() ? JSONObject.NULL : adbd)
                .put("tcpPort", tcpPort)
                .put("secure", !"0".equals(text(property.invoke("ro.adb.secure"))))
                .put("rooted", rooted)
                .put("deviceOwner", deviceOwner)
                .put("playStore", hasPlayStore != null && hasPlayStore)
                .put("checkedAt", serverNow);
    }

    /** The special permissions the app holds now ("overlay", "install-packages", "exact-alarms", "write-settings"). */
    public static ArrayList<String> getPermissions(Context context) {
        ArrayList<String> granted = new ArrayList<>();
        int sdk = Build.VERSION.SDK_INT;
        try {
            if (sdk < 23 || Settings.canDrawOverlays(context)) {
                granted.add("overlay");
            }
        } catch (RuntimeException e) {
            AppLog.write('W', "permissions: overlay", e);
        }
        try {
            if (sdk < 26 || context.getPackageManager().canRequestPackageInstalls()) {
                granted.add("install-packages");
            }
        } catch (RuntimeException e) {
            AppLog.write('W', "permissions: install", e);
        }
        try {
            android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (sdk < 31 || (alarms != null && alarms.canScheduleExactAlarms())) {
                granted.add("exact-alarms");
            }
        } catch (RuntimeException e) {
            AppLog.write('W', "permissions: alarms", e);
        }
        try {
            if (sdk < 23 || Settings.System.canWrite(context)) {
                granted.add("write-settings");
            }
        } catch (RuntimeException e) {
            AppLog.write('W', "permissions: settings", e);
        }
        return granted;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    private static int port(String value) {
        try {
            int port = Integer.parseInt(value);
            return port > 0 && port < 65536 ? port : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
