package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.HeartbeatTest.*;
import static com.ixtanix.box.ServerApp.waitFor;

import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Button;
import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;
import com.ixtanix.box.RestartActivity;
import com.ixtanix.box.ServerApp;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import okhttp3.mockwebserver.MockResponse;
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
    /**
     * Its SHA-256 is the digest that update commands either match or miss, and it also names a
     * partial download in the media folder.
     */
    static final byte[] APK = "PK fake update package".getBytes(StandardCharsets.UTF_8);

    @After
    public void tearDown() throws Exception {
        ServerApp.shutdown();
    }

    /** Reboot fails without root and says so; clear-cache deletes what can be fetched again; both report back. */
    @Test
    public void rebootAndClearCacheReportResults() throws Exception {
        BoxController box = manual();
        File media = box.scheduleStore.dir;
        // The 2 << 20 update package (2 MiB) is what makes clear-cache report 2 MB; the three
        // 10-byte files are too small to change that figure.
        File[] cached = {file(box.app.getCacheDir(), "update-27-abc.apk", 2 << 20), file(box.widgetDir, "page.html", 10),
                file(media, sha(APK) + ".part", 10), file(media, sha(new byte[1]), 10)};
        commands("[{\"id\":\"r1\",\"type\":\"reboot\"},{\"id\":\"c1\",\"type\":\"clear-cache\"}]");
        tick(box);
        // A command's result waits in the queue until the next tick, so heartbeat 1 carries r1's
        // result and heartbeat 2 carries c1's; result(n) counts posted heartbeats from 0.
        waitFor("reboot result", () -> box.queued.size() == 1);
        tick(box);
        waitFor("clear-cache result", () -> box.queued.size() == 1);
        tick(box);
        assertEquals("[{\"id\":\"r1\",\"ok\":false,\"message\":\"reboot: no root on this box\"}]", result(1));
        assertEquals("[{\"id\":\"c1\",\"ok\":true,\"message\":\"clear-cache: freed 2 MB\",\"freedMb\":2}]", result(2));
        for (File gone : cached) {
            assertFalse(gone.getName(), gone.exists());
        }
    }

    /** The screenshot is the activity's views drawn into one frame, JPEG, as the screen shows it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotUploadsWhatTheScreenShows() throws Exception {
        Bitmap red = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String sha = sha(png.toByteArray());
        Files.write(file(ServerApp.data("media"), sha, 0).toPath(), png.toByteArray());
        manifest("[{\"mediaId\":\"red\",\"type\":\"image\",\"url\":\"{server}/media/" + sha + "\",\"sha256\":\"" + sha
                + "\",\"bytes\":" + png.size() + ",\"durationMs\":10000,\"transition\":\"\"}]", null);
        file(ServerApp.server.data, "paired", 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("image on screen", () -> activity.loop != null && activity.loop.currentItem != null);
        commands("[{\"id\":\"s1\",\"type\":\"screenshot\"}]");
        App.boxState.wakeAttempt = 0L;
        waitFor("screenshot posted", () -> posted("screenshot").size() == 1);
        Bitmap shot = BitmapFactory.decodeFile(posted("screenshot").get(0).getPath());
        assertEquals(activity.getWindow().getDecorView().getWidth(), shot.getWidth());
        assertEquals(activity.getWindow().getDecorView().getHeight(), shot.getHeight());
        // The screenshot is JPEG, so the check allows for compression drift instead of asking for
        // pure red.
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
        waitFor("logs posted", () -> posted("logs").size() == 1);
        String body = text(posted("logs").get(0));
        // The header line names the app's version, 2.0.16 with code 26, which the update test
        // relies on as the installed version.
        assertTrue(body, body.startsWith("SignageBox 2.0.16 (26) on ") && body.contains(", player not on screen\n"));
        assertTrue(body, body.contains(" I marker for the upload\n"));
    }

    /** An update no newer than the app is ignored, one whose bytes don't match is not installed, a good one is
     *  committed; a refused download (403) asks for the manifest again. */
    @Test
    public void updateCommandDownloadsChecksAndInstalls() throws Exception {
        BoxController box = manual();
        Files.write(file(ServerApp.data("media"), "app.apk", 0).toPath(), APK);
        // u0 has versionCode 26, no newer than the app, so it is ignored; u1's digest is of two
        // zero bytes and misses APK; u2 is APK's digest in upper case and must still match; u3's
        // download is later refused.
        commands("[" + update("u0", sha(APK), 26) + "," + update("u1", sha(new byte[2]), 27) + "," + update("u2", sha(APK).toUpperCase(), 27) + ","
                + update("u3", sha(new byte[3]), 28) + "]");
        PackageInstaller installer = box.app.getPackageManager().getPackageInstaller();
        // Ticks for u0 and u1: neither may open an installer session or leave an .apk in the
        // cache.
        for (int i = 0; i < 2; i++) {
            tick(box);
            idle(box);
            assertEquals(0, installer.getAllSessions().size());
        }
        assertEquals(0, box.app.getCacheDir().listFiles((dir, name) -> name.endsWith(".apk")).length);
        tick(box);
        idle(box);
        // The cached name ends with the digest's last 12 hex characters, since substring(52) of a
        // 64-character digest leaves 12.
        assertArrayEquals(APK, Files.readAllBytes(new File(box.app.getCacheDir(), "update-27-" + sha(APK).substring(52) + ".apk").toPath()));
        assertEquals("com.ixtanix.box", installer.getAllSessions().get(0).getAppPackageName());
        // Only the update file is refused with 403.
        wrap(r -> r.getPath().equals("/media/app.apk") ? new MockResponse().setResponseCode(403) : null);
        drain();
        tick(box); // u3: the server refuses the download, so the box asks for a new manifest
        request("/api/device/manifest");
        waitFor("install status", () -> log().contains("update install: committed"));
    }

    /** The panel's update check: not paired, server unreachable, up to date, and a newer version installed. */
    @Test
    public void updateCheckFromThePanel() throws Exception {
        BoxInfoOverlay panel = Robolectric.buildActivity(MainActivity.class).setup().get().panel;
        assertEquals("Not paired yet", check(panel));
        BoxController box = manual();
        String server = box.prefs.getString("server", null);
        // Pointing the box at port 1 on loopback makes the check fail to connect; the real origin
        // is restored right after.
        box.prefs.edit().putString("server", "http://127.0.0.1:1").commit();
        assertEquals("Can't reach the server", check(panel));
        box.prefs.edit().putString("server", server).commit();
        manifest("[]", null);
        assertEquals("Up to date", check(panel));
        Files.write(file(ServerApp.data("media"), "app.apk", 0).toPath(), APK);
        // The manifest's update field reuses an update command's payload, offering versionCode 27
        // against the app's 26.
        manifest("[]", new JSONObject(update("m", sha(APK), 27)).getJSONObject("payload"));
        assertEquals("Downloading the new version\u2026", check(panel));
        idle(box);
        assertEquals(1, box.app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    /** refresh fetches the manifest; restart saves why and starts the app again. */
    @Test
    public void refreshAndRestart() throws Exception {
        BoxController box = manual();
        commands("[{\"id\":\"f1\",\"type\":\"refresh\"},{\"id\":\"t1\",\"type\":\"restart\"}]");
        drain();
        tick(box);
        request("/api/device/manifest");
        tick(box);
        // Restart stores its reason under pendingError before handing over to RestartActivity.
        assertEquals("restart command", box.prefs.getString("pendingError", null));
        assertEquals(RestartActivity.class.getName(), shadowOf(box.app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks the panel's update button and waits, at most 60 s through waitFor, for the label to
     * leave "Checking…"; the label it settles on is returned.
     */
    static String check(BoxInfoOverlay panel) throws Exception {
        BoxInfoOverlay.onCheckUpdateClick(panel, new Button(panel.getContext()));
        waitFor("update check", () -> !"Checking\u2026".equals(panel.checkingLabel));
        return panel.checkingLabel;
    }

    /** The command results the nth heartbeat carried. */
    static String result(int nth) throws Exception {
        // Rendered back to a string so tests compare the whole results array at once.
        return new JSONObject(text(posted("heartbeat").get(nth))).getJSONArray("commandResults").toString();
    }

    /**
     * versionCode decides whether the box treats the update as newer than the installed app.
     */
    static String update(String id, String sha, int versionCode) {
        return "{\"id\":\"" + id + "\",\"type\":\"update\",\"payload\":{\"url\":\"{server}/media/app.apk\",\"sha256\":\"" + sha + "\",\"versionCode\":" + versionCode + "}}";
    }

    static void manifest(String items, JSONObject update) throws Exception {
        // A minimal manifest with version v1 and a screen named Lobby; putOpt leaves out the
        // update field when update is null.
        JSONObject m = new JSONObject("{\"version\":\"v1\",\"settings\":{},\"timezone\":\"\",\"screen\":\"Lobby\",\"workspace\":\"\",\"prefetch\":[],\"timeline\":[]}")
                .put("items", new org.json.JSONArray(items)).putOpt("update", update);
        Files.write(ServerApp.data("manifest.json").toPath(), m.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A file in dir (folder made if missing) holding size bytes, all 0. */
    static File file(File dir, String name, int size) throws Exception {
        // Creates the folder first because the media folder may not exist yet in a fresh data
        // folder.
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), new byte[size]).toFile();
    }

    static String sha(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte, giving the 64-character form that the app's file
        // names and manifest digests use.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
