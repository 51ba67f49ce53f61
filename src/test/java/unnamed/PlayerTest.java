package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;
import com.ixtanix.box.ServerApp;
import com.ixtanix.box.StartHarness;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWebView;

/** The playback job: the current playlist from the manifest on the stage, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PlayerTest.DeviceApp.class)
public class PlayerTest {
    /** The app on a box with memory enough for transitions and web pages. */
    public static class DeviceApp extends ServerApp {
        @Override
        public void onCreate() {
            StartHarness.registerDeviceMemory(this);
            super.onCreate();
        }
    }

    MainActivity activity;
    BoxController box;

    @After
    public void tearDown() throws Exception {
        ServerApp.shutdown();
    }

    /** A manifest item for bytes served by the stand-in server as media/NAME (bytes also in the box's store if stored). */
    static JSONObject file(String name, String type, byte[] bytes, boolean stored) throws Exception {
        File served = ServerApp.data("media/" + name);
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), bytes);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        if (stored) {
            File local = App.boxState.scheduleStore.fileFor(MediaItem2.fromJson(new JSONObject().put("sha256", sha)));
            local.getParentFile().mkdirs();
            Files.write(local.toPath(), bytes);
        }
        return new JSONObject().put("mediaId", name.replaceAll("\\..*", "")).put("type", type)
                .put("url", "{server}/media/" + name).put("sha256", sha).put("bytes", bytes.length).put("transition", "");
    }

    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static JSONObject manifest(JSONObject settings, Object... items) throws Exception {
        return new JSONObject().put("version", "v1").put("settings", settings).put("items", new JSONArray(List.of(items)));
    }

    /**
     * The box paired, its tick stopped, the manifest as current: refreshState plays it as after a sync.
     * Animation frames come only as the clock is moved (by default Robolectric moves the clock to run them).
     */
    void playAlone(JSONObject manifest) throws Exception {
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        box = App.boxState;
        box.scheduler.shutdownNow();
        box.prefs.edit().putString("deviceToken", "t").commit();
        box.scheduleStore.current = Checks.parse(manifest.toString());
        // what a sync would fetch is the same manifest
        Files.write(ServerApp.data("manifest.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        activity.refreshState();
    }

    static void waitFor(String what, long stepMs, long limitMs, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + limitMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(20);
        }
    }

    boolean showing(String mediaId) {
        MediaItem2 item = activity.loop.currentItem;
        return item != null && item.mediaId.equals(mediaId);
    }

    boolean logged(String mediaId, String prefix) {
        return box.errors.stream().anyMatch(e -> mediaId.equals(((ErrorRecord) e).source) && ((ErrorRecord) e).message.startsWith(prefix));
    }

    List<String> plays() {
        List<String> ids = new ArrayList<>();
        for (Object entry : box.plays) ids.add(((LogEntry) entry).mediaId);
        return ids;
    }

    /** The job: the manifest from the server is fetched, its files downloaded, and its items played in a loop. */
    @Test
    public void playsTheServersManifestInALoop() throws Exception {
        Files.write(ServerApp.data("paired").toPath(), "lobby".getBytes(StandardCharsets.UTF_8));
        Files.write(ServerApp.data("manifest.json").toPath(), manifest(new JSONObject(),
                file("a.png", "image", png(40, 30, 0xffff0000), false).put("durationMs", 1000),
                new JSONObject().put("mediaId", "t").put("type", "widget").put("durationMs", 1000).put("transition", "fade")
                        .put("widget", new JSONObject().put("type", "text").put("properties", new JSONObject().put("mode", "static").put("text", "hi"))),
                // its page is fetched from the server (kind 6) and shown in a WebView
                file("w.html", "widget", "<p>Sunny</p>".getBytes(StandardCharsets.UTF_8), false).put("durationMs", 1000)
                        .put("widget", new JSONObject().put("type", "weather").put("url", "/media/w.html")))
                .toString().getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        box = App.boxState;
        waitFor("the image", 50, 60_000, () -> showing("a"));
        assertTrue(activity.stage.imageLayer.getChildAt(0) instanceof ImageView);
        assertEquals(android.view.View.GONE, activity.brand.getVisibility());
        waitFor("the text widget", 50, 20_000, () -> showing("t"));
        assertTrue(activity.stage.htmlOverlay.getChildAt(0) instanceof android.widget.TextView);
        waitFor("the weather widget", 50, 20_000, () -> showing("w"));
        ShadowWebView web = shadowOf(activity.stage.htmlOverlay.webView);
        assertEquals("<p>Sunny</p>", web.getLastLoadDataWithBaseURL().data);
        assertEquals(ServerApp.server.origin() + "/", web.getLastLoadDataWithBaseURL().baseUrl);
        waitFor("the image again", 50, 20_000, () -> showing("a"));
        assertEquals(List.of("a", "t", "w"), plays().subList(0, 3));
    }

    /** Each item stays its durationMs (10 s without one) and the list loops; fit and rotation set the image's view. */
    @Test
    public void slotTimingLoopFitAndRotation() throws Exception {
        JSONObject a = file("a.png", "image", png(64, 32, 0xff00ff00), true).put("durationMs", 1000).put("fit", "cover");
        JSONObject b = file("b.png", "image", png(32, 64, 0xff0000ff), true).put("rotation", 90).put("transition", "slide-left");
        JSONObject missing = file("m.png", "image", png(8, 8, 0xff000000), false).put("durationMs", 1000);
        playAlone(manifest(new JSONObject().put("fit", "stretch"), a, missing, b));
        waitFor("a", 50, 20_000, () -> showing("a"));
        long shownA = SystemClock.uptimeMillis();
        ImageView view = (ImageView) activity.stage.imageLayer.getChildAt(0);
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.getScaleType());
        assertEquals(0f, view.getRotation(), 0f);
        waitFor("b", 50, 20_000, () -> showing("b"));
        long shownB = SystemClock.uptimeMillis();
        assertTrue("a stayed " + (shownB - shownA), shownB - shownA >= 950 && shownB - shownA < 1600);
        view = (ImageView) activity.stage.imageLayer.getChildAt(0);
        // no fit of its own: the settings' "stretch"; turned by 90 degrees, with the layer's sides swapped
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
        assertEquals(90f, view.getRotation(), 0f);
        FrameLayout layer = activity.stage.imageLayer;
        assertEquals(layer.getHeight(), view.getLayoutParams().width);
        assertEquals(layer.getWidth(), view.getLayoutParams().height);
        // b slides in from the right while a leaves; a is gone once the slide is over
        assertEquals(2, layer.getChildCount());
        assertTrue(view.getTranslationX() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, layer.getChildCount());
        assertEquals(0f, view.getTranslationX(), 0f);
        waitFor("a again", 50, 20_000, () -> showing("a"));
        long again = SystemClock.uptimeMillis() - shownB;
        // each change is seen up to one 50 ms poll step late
        assertTrue("b stayed " + again, again >= Player.DEFAULT_DURATION_MS - 50 && again < Player.DEFAULT_DURATION_MS + 600);
        // the missing file is skipped, not shown or counted
        assertEquals(List.of("a", "b"), plays());
    }

    /** A video the first engine cannot play goes to the next engine, which is then kept and saved. */
    @Test
    public void videoFallsBackToTheNextEngineAndKeepsIt() throws Exception {
        StartHarness.registerVideoHost();
        // not a container ExoPlayer can read; Robolectric's MediaPlayer never reads the file
        byte[] junk = "no video inside".repeat(100).getBytes(StandardCharsets.UTF_8);
        playAlone(manifest(new JSONObject(), file("v.mp4", "video", junk, true),
                file("a.png", "image", png(16, 16, 0xffffffff), true).put("durationMs", 500)));
        waitFor("the video", 50, 20_000, () -> showing("v"));
        long shown = SystemClock.uptimeMillis();
        assertEquals("android", box.sync.current);
        assertEquals("android", box.prefs.getString("engine", null));
        assertEquals(0, activity.stage.player.kind);
        TextureView view = activity.stage.textureView;
        waitFor("the size tag", 50, 5_000, () -> view.getTag() instanceof int[]);
        assertEquals(640, ((int[]) view.getTag())[0]);
        // the position ticker keeps the frame watchdog fed while the video plays
        long fed = box.clockSync.lastFrame;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(box.clockSync.lastFrame > fed);
        assertTrue(logged("v", "video: exo: "));
        // the video runs to its end (4 s), then the list goes on
        waitFor("the image", 50, 20_000, () -> showing("a"));
        assertTrue(SystemClock.uptimeMillis() - shown >= 3900);
        assertEquals(List.of("v"), plays());
        // next round: the saved engine plays it at once; stopping (the brand) ends the engine and the showing
        waitFor("the video again", 50, 20_000, () -> showing("v"));
        assertEquals(1, box.errors.stream().filter(e -> ((ErrorRecord) e).message.startsWith("video: exo: ")).count());
        activity.showBrand(0);
        assertNull(activity.stage.player);
        assertNull(activity.stage.textureView);
        assertNull(activity.loop.currentItem);
        assertEquals(0, activity.stage.imageLayer.getChildCount());
        assertEquals(android.view.View.VISIBLE, activity.brand.getVisibility());
        assertEquals(List.of("v", "a", "v"), plays());
    }

    /**
     * No engine shows a picture (one fails, one never shows a frame): the file is set aside and reported, the
     * list goes on without it, and a second such file restarts the app.
     */
    @Test
    public void fileWithNoPictureIsSetAsideAndASecondOneWedges() throws Exception {
        ShadowSystemProperties.override("debug.vmbox.fail_engine", "exo");
        ShadowSystemProperties.override("debug.vmbox.noframe_engine", "android");
        JSONObject v2 = file("v2.mp4", "video", new byte[] {2}, true);
        // v2's stored copy no longer matches its sha256
        Files.write(App.boxState.scheduleStore.fileFor(MediaItem2.fromJson(v2)).toPath(), new byte[] {3});
        playAlone(manifest(new JSONObject(), file("v1.mp4", "video", new byte[] {1}, true),
                file("a.png", "image", png(16, 16, 0xffffffff), true).put("durationMs", 500), v2));
        waitFor("the image", 500, 30_000, () -> showing("a"));
        assertEquals(1, activity.loop.setAside.size());
        assertNull(box.prefs.getString("pendingError", null));
        waitFor("the second file set aside", 500, 30_000, () -> activity.loop.setAside.size() == 2);
        assertTrue(box.prefs.getLong("wedgedAt", 0) > 0);
        assertTrue(box.prefs.getString("pendingError", "").startsWith("videos: "));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // badFile: an intact file stays (set aside), a damaged one is deleted to be fetched again
        waitFor("the bad-file checks", 50, 10_000, () -> logged("v1", "bad file: the file is intact") && logged("v2", "bad file: damaged on disk, deleted"));
        assertTrue(box.scheduleStore.fileFor(activity.loop.items.get(0)).isFile());
        // the set-aside files are skipped from now on
        waitFor("a third showing of the image", 500, 30_000, () -> plays().size() >= 2);
        assertEquals(List.of("a", "a"), plays().subList(0, 2));
    }

    /** The latest timed playlist that has started plays when all its files are there, else the main items. */
    @Test
    public void timedPlaylistChoice() throws Exception {
        box = App.boxState;
        box.scheduler.shutdownNow();
        JSONObject here = file("h.png", "image", png(4, 4, 0xff000000), true);
        JSONObject gone = file("g.png", "image", png(4, 4, 0xffffffff), false);
        long now = System.currentTimeMillis();
        JSONObject early = slot(now - 60_000, here);
        JSONObject latest = slot(now - 1_000, here);
        JSONObject future = slot(now + 3_600_000, gone);
        JSONObject incomplete = slot(now - 1_000, here, gone);
        String main = manifest(new JSONObject(), here).toString();

        box.scheduleStore.current = Checks.parse(new JSONObject(main).put("timeline", new JSONArray(List.of(early, latest, future))).toString());
        assertEquals("v1@" + (now - 1_000) / 1000 * 1000, box.currentPlaylist().first);
        box.scheduleStore.current = Checks.parse(new JSONObject(main).put("timeline", new JSONArray(List.of(early, incomplete))).toString());
        assertEquals("v1", box.currentPlaylist().first);
        box.scheduleStore.current = Checks.parse(new JSONObject(main).put("timeline", new JSONArray(List.of(future))).toString());
        assertEquals("v1", box.currentPlaylist().first);
    }

    static JSONObject slot(long start, Object... items) throws Exception {
        return new JSONObject().put("start", Instant.ofEpochMilli(start / 1000 * 1000).toString()).put("items", new JSONArray(List.of(items)));
    }
}
