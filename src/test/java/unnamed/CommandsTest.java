package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.HeartbeatTest.*;

import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;
import com.ixtanix.box.RestartActivity;
import com.ixtanix.box.ServerApp;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The server's commands, each handed out by the stand-in server in a heartbeat answer and run by the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApp.class)
public class CommandsTest {
    static final byte[] APK = "PK fake update package".getBytes(StandardCharsets.UTF_8);

    @After
    public void tearDown() throws Exception {
        ServerApp.shutdown();
    }

    /** Reboot fails without root and says so; clear-cache deletes what can be fetched again; both report back. */
    @Test
    public void rebootAndClearCacheReportResults() throws Exception {
        BoxController box = manual();
        File apk = new File(box.app.getCacheDir(), "update-27-abc.apk");
        Files.write(apk.toPath(), new byte[2 * 1_048_576]);
        box.widgetDir.mkdirs();
        File page = new File(box.widgetDir, "page.html");
        Files.write(page.toPath(), new byte[10]);
        box.scheduleStore.dir.mkdirs();
        File part = new File(box.scheduleStore.dir, hex(APK) + ".part");
        File stale = new File(box.scheduleStore.dir, hex(new byte[1]));
        Files.write(part.toPath(), new byte[10]);
        Files.write(stale.toPath(), new byte[10]);
        commands("[{\"id\":\"r1\",\"type\":\"reboot\"},{\"id\":\"c1\",\"type\":\"clear-cache\"}]");
        tick(box);
        await("reboot result", () -> box.queued.size() == 1);
        tick(box);
        await("clear-cache result", () -> box.queued.size() == 1);
        tick(box);
        List<File> beats = posted("heartbeat");
        JSONObject reboot = json(beats.get(1)).getJSONArray("commandResults").getJSONObject(0);
        assertEquals("r1", reboot.getString("id"));
        assertFalse(reboot.getBoolean("ok"));
        assertEquals("reboot: no root on this box", reboot.getString("message"));
        JSONObject clear = json(beats.get(2)).getJSONArray("commandResults").getJSONObject(0);
        assertEquals("c1", clear.getString("id"));
        assertTrue(clear.getBoolean("ok"));
        assertEquals(2, clear.getLong("freedMb"));
        for (File gone : new File[]{apk, page, part, stale}) {
            assertFalse(gone.getName(), gone.exists());
        }
    }

    /** The screenshot is the activity's views drawn into one frame, JPEG, as the screen shows it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotUploadsWhatTheScreenShows() throws Exception {
        Bitmap red = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String sha = hex(png.toByteArray());
        ServerApp.data("media").mkdirs();
        Files.write(ServerApp.data("media/" + sha).toPath(), png.toByteArray());
        manifest(sha, png.size(), null);
        Files.write(ServerApp.data("paired").toPath(), new byte[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("image on screen", () -> activity.loop != null && activity.loop.currentItem != null);
        commands("[{\"id\":\"s1\",\"type\":\"screenshot\"}]");
        App.boxState.wakeAttempt = 0L;
        await("screenshot posted", () -> posted("screenshot").size() == 1);
        Bitmap shot = BitmapFactory.decodeFile(posted("screenshot").get(0).getPath());
        View root = activity.getWindow().getDecorView();
        assertEquals(root.getWidth(), shot.getWidth());
        assertEquals(root.getHeight(), shot.getHeight());
        int middle = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 60);
    }

    /** The logs command uploads the log file behind its header line. */
    @Test
    public void logsCommandUploadsTheLog() throws Exception {
        BoxController box = manual();
        AppLog.write('I', "marker for the upload", null);
        commands("[{\"id\":\"l1\",\"type\":\"logs\"}]");
        tick(box);
        await("logs posted", () -> posted("logs").size() == 1);
        String body = text(posted("logs").get(0));
        assertTrue(body, body.startsWith("SignageBox 2.0.16 (26) on ") && body.contains(", player not on screen\n"));
        assertTrue(body, body.contains(" I marker for the upload\n"));
    }

    /** An update no newer than the app is ignored, one whose bytes don't match is not installed, a good one is committed. */
    @Test
    public void updateCommandDownloadsChecksAndInstalls() throws Exception {
        BoxController box = manual();
        ServerApp.data("media").mkdirs();
        Files.write(ServerApp.data("media/app.apk").toPath(), APK);
        String sha = hex(APK);
        commands("[" + update("u0", sha, 26) + "," + update("u1", hex(new byte[2]), 27) + "," + update("u2", sha.toUpperCase(), 27) + "]");
        PackageInstaller installer = box.app.getPackageManager().getPackageInstaller();
        for (int i = 0; i < 2; i++) {
            tick(box);
            box.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
            assertEquals(0, installer.getAllSessions().size());
        }
        assertEquals(0, box.app.getCacheDir().listFiles((dir, name) -> name.endsWith(".apk")).length);
        tick(box);
        box.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
        File apk = new File(box.app.getCacheDir(), "update-27-" + sha.substring(52) + ".apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertEquals(1, installer.getAllSessions().size());
        assertEquals("com.ixtanix.box", installer.getAllSessions().get(0).getAppPackageName());
        await("install status", () -> {
            try {
                return log().contains("update install: committed");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The panel's update check: not paired, server unreachable, up to date, and a newer version installed. */
    @Test
    public void updateCheckFromThePanel() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BoxInfoOverlay panel = activity.panel;
        assertEquals("Not paired yet", check(panel));
        BoxController box = manual();
        String server = box.prefs.getString("server", null);
        box.prefs.edit().putString("server", "http://127.0.0.1:1").commit();
        assertEquals("Can't reach the server", check(panel));
        box.prefs.edit().putString("server", server).commit();
        manifest("", 0, null);
        assertEquals("Up to date", check(panel));
        ServerApp.data("media").mkdirs();
        Files.write(ServerApp.data("media/app.apk").toPath(), APK);
        manifest("", 0, new JSONObject(update("m", hex(APK), 27)).getJSONObject("payload"));
        assertEquals("Downloading the new version\u2026", check(panel));
        box.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
        assertEquals(1, box.app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    /** refresh fetches the manifest; restart saves why and starts the app again. */
    @Test
    public void refreshAndRestart() throws Exception {
        BoxController box = manual();
        box.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
        commands("[{\"id\":\"f1\",\"type\":\"refresh\"},{\"id\":\"t1\",\"type\":\"restart\"}]");
        while (ServerApp.server.server.takeRequest(0, TimeUnit.SECONDS) != null) {
        }
        tick(box);
        String path;
        do {
            path = ServerApp.server.server.takeRequest(10, TimeUnit.SECONDS).getPath();
        } while (!path.equals("/api/device/manifest"));
        tick(box);
        assertEquals("restart command", box.prefs.getString("pendingError", null));
        assertEquals(RestartActivity.class.getName(), shadowOf(box.app).getNextStartedActivity().getComponent().getClassName());
    }

    static String check(BoxInfoOverlay panel) throws Exception {
        BoxInfoOverlay.onCheckUpdateClick(panel, new Button(panel.getContext()));
        await("update check", () -> !"Checking\u2026".equals(panel.checkingLabel));
        return panel.checkingLabel;
    }

    static String update(String id, String sha, int versionCode) {
        return "{\"id\":\"" + id + "\",\"type\":\"update\",\"payload\":{\"url\":\"{server}/media/app.apk\",\"sha256\":\"" + sha + "\",\"versionCode\":" + versionCode + "}}";
    }

    static void manifest(String sha, long bytes, JSONObject update) throws Exception {
        JSONObject m = new JSONObject().put("version", "v1").put("settings", new JSONObject()).put("timezone", "")
                .put("screen", "Lobby").put("workspace", "").put("prefetch", new JSONArray()).put("timeline", new JSONArray())
                .put("items", new JSONArray(sha.isEmpty() ? "[]" : "[{\"mediaId\":\"red\",\"type\":\"image\",\"url\":\"{server}/media/"
                        + sha + "\",\"sha256\":\"" + sha + "\",\"bytes\":" + bytes + ",\"durationMs\":10000,\"transition\":\"\"}]"));
        if (update != null) {
            m.put("update", update);
        }
        Files.write(ServerApp.data("manifest.json").toPath(), m.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
