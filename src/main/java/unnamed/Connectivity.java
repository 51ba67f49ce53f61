/*
 * Network and device helpers shared by the screens and the tick: the active network as JSON, the
 * online/validated tests, the guard that keeps the player in front, debug property lists and a
 * reader-to-text helper.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class Connectivity {

    /** applyGuard brings the player back at most this often. */
    private static final long GUARD_INTERVAL_MS = 15_000L;
    private static volatile long lastGuardLaunch = -GUARD_INTERVAL_MS;

    private Connectivity() {
    }

    private static ConnectivityManager manager(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkCapabilities activeCapabilities(ConnectivityManager cm) {
        if (cm == null) return null;
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    /**
     * The active network: type ("none", "wifi", "ethernet", "cellular" or "other"), the Wi-Fi
     * ssid ("" when unknown), signal level 0..4 (-1 when not Wi-Fi) and the IPv4 address ("" when
     * none).
     */
    public static JSONObject networkState(Context context) {
        ConnectivityManager cm = manager(context);
        String type = "none";
        String ip = "";
        Network network = cm != null ? cm.getActiveNetwork() : null;
        if (network != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    type = "wifi";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    type = "ethernet";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    type = "cellular";
                } else {
                    type = "other";
                }
            } else {
                type = legacyType(cm);
            }
            LinkProperties link = cm.getLinkProperties(network);
            if (link != null) {
                for (LinkAddress address : link.getLinkAddresses()) {
                    InetAddress inet = address.getAddress();
                    if (inet instanceof Inet4Address && !inet.isLoopbackAddress()) {
                        ip = inet.getHostAddress();
                        break;
                    }
                }
            }
        } else if (cm != null) {
            type = legacyType(cm);
        }
        String ssid = "";
        int signal = -1;
        if (type.equals("wifi")) {
            try {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
                if (info != null) {
                    String name = info.getSSID();
                    if (name != null && !name.equals(WifiManager.UNKNOWN_SSID)) {
                        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                            name = name.substring(1, name.length() - 1);
                        }
                        ssid = name;
                    }
                    signal = WifiManager.calculateSignalLevel(info.getRssi(), 5);
                    if (ip.isEmpty() && info.getIpAddress() != 0) {
                        int a = info.getIpAddress();
                        ip = (a & 0xFF) + "." + ((a >> 8) & 0xFF) + "." + ((a >> 16) & 0xFF) + "." + ((a >>> 24) & 0xFF);
                    }
                }
            } catch (SecurityException e) {
                // Without the Wi-Fi permissions the name and level stay unknown.
            }
        }
        try {
            return new JSONObject().put("type", type).put("ssid", ssid).put("signal", signal).put("ip", ip);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    private static String legacyType(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "none";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                return "cellular";
            default:
                return "other";
        }
    }

    /** True when the active network offers internet access. */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = manager(context);
        if (cm == null) return false;
        NetworkCapabilities caps = activeCapabilities(cm);
        if (caps != null) {
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the system has checked that the active network really reaches the internet. */
    public static boolean isValidated(Context context) {
        NetworkCapabilities caps = activeCapabilities(manager(context));
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Called by the player each time it comes to the front while the guard is on: keeps it shown
     * over the lock screen and, where the device allows it (device owner), pins it with lock task
     * so Home and Recents cannot leave it.
     */
    public static void attach(Activity activity) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }
        try {
            android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (dpm != null && am != null && dpm.isLockTaskPermitted(activity.getPackageName())
                    && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                activity.startLockTask();
            }
        } catch (RuntimeException e) {
            AppLog.write('W', "guard: lock task", e);
        }
    }

    /**
     * Run on every tick while the "guard" preference is on: when the player is not on screen, and
     * the box is neither away (settings opened from the panel) nor exiting, and "keepOnTop" is
     * not turned off, the player is started again (at most every 15 s).
     */
    public static void applyGuard(App app) {
        BoxController box = App.boxState;
        if (box == null || box.activity != null || box.exiting || box.isAway()) return;
        if (!box.prefs.getBoolean("keepOnTop", true)) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastGuardLaunch < GUARD_INTERVAL_MS) return;
        lastGuardLaunch = now;
        try {
            app.startActivity(new Intent(app, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            AppLog.write('I', "guard: bringing the player back", null);
        } catch (RuntimeException e) {
            AppLog.write('W', "guard: cannot start the player", e);
        }
    }

    /** A comma-separated system property as a set of its non-blank, trimmed parts. */
    public static Set<String> propertyValues(String name) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        String raw = SystemProperty.get(name);
        if (raw == null) return values;
        for (String part : raw.split(",")) {
            String value = part.trim();
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    /** Everything the reader still has, as one string (Kotlin readText); the reader is not closed. */
    public static String readAll(Reader reader) throws IOException {
        StringWriter out = new StringWriter();
        char[] buffer = new char[8192];
        int n;
        while ((n = reader.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toString();
    }
}
