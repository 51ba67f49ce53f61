package unnamed;

import static com.ixtanix.box.ServerApp.waitFor;
import static org.junit.Assert.*;

import android.os.SystemClock;
import com.ixtanix.box.App;
import com.ixtanix.box.ServerApp;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tick's heartbeat against the stand-in server: the report, the answer, and the queues around it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApp.class)
public class HeartbeatTest {
    @After
    public void tearDown() throws Exception {
        ServerApp.shutdown();
    }

    /** The scheduled tick pairs, reports, sets the clock offset from serverTime, posts plays and the panel settings. */
    @Test
    public void heartbeatRoundTrip() throws Exception {
        BoxController box = App.boxState;
        box.plays.add(new LogEntry("red", 1000L, 5000L));
        box.prefs.edit().putString("panelSettings", "{\"volume\":30}").commit();
        wrap(r -> r.getPath().equals("/api/device/heartbeat")
                ? new MockResponse().setBody("{\"serverTime\":" + (System.currentTimeMillis() + 3_600_000L) + "}") : null);
        Files.write(ServerApp.data("paired").toPath(), new byte[0]);
        waitFor("settings sent", () -> box.prefs.getString("panelSettings", null) == null);
        JSONObject report = new JSONObject(text(posted("heartbeat").get(0)));
        assertEquals(26, report.getInt("appVersionCode"));
        for (String key : "appPackage playing errors ramTotalMb storageFreeMb display clock files boxTime".split(" ")) {
            assertTrue(key, report.has(key));
        }
        assertEquals(3_600_000L, box.clockOffset, 10_000L);
        assertEquals(box.clockOffset, box.prefs.getLong("clockOffset", 0L));
        assertTrue(box.plays.isEmpty());
        assertEquals("red", new JSONArray(text(posted("plays").get(0))).getJSONObject(0).getString("mediaId"));
        assertTrue(Long.parseLong(request("/api/device/plays").getHeader("X-Box-Time")) > 0);
        assertEquals(30, new JSONObject(text(posted("settings").get(0))).getInt("volume"));
    }

    /** A failed heartbeat puts errors and results back in order and logs going offline once; a 401 unpairs. */
    @Test
    public void failedHeartbeatRestoresQueuesAnd401Unpairs() throws Exception {
        BoxController box = manual();
        ErrorRecord e1 = new ErrorRecord(1L, null, "one"), e2 = new ErrorRecord(2L, "m", "two");
        CommandResult r1 = new CommandResult("a", true, "x", null), r2 = new CommandResult("b", false, "y", 3);
        box.errors.addAll(Arrays.asList(e1, e2));
        box.queued.addAll(Arrays.asList(r1, r2));
        String server = box.prefs.getString("server", null);
        box.prefs.edit().putString("server", "http://127.0.0.1:1").commit();
        tick(box);
        tick(box);
        assertEquals(Arrays.asList(e1, e2), new ArrayList<Object>(box.errors));
        assertEquals(Arrays.asList(r1, r2), new ArrayList<Object>(box.queued));
        assertTrue(box.offline);
        assertNotNull(box.getDeviceToken());
        assertEquals(1, log().split("heartbeat: cannot reach the server", -1).length - 1);

        box.prefs.edit().putString("server", server).commit();
        Files.write(ServerApp.data("revoked").toPath(), new byte[0]);
        tick(box);
        assertEquals(Arrays.asList(e1, e2), new ArrayList<Object>(box.errors));
        assertEquals(Arrays.asList(r1, r2), new ArrayList<Object>(box.queued));
        assertNull(box.getDeviceToken());
        assertNull(box.prefs.getString("screenId", null));

        ServerApp.data("revoked").delete();
        Files.write(ServerApp.data("paired").toPath(), new byte[0]);
        for (int i = 0; i < 3 && box.getDeviceToken() == null; i++) {
            tick(box); // pairs again
        }
        assertNotNull(box.getDeviceToken());
        tick(box);
        assertFalse(box.errors.contains(e1) || box.errors.contains(e2) || box.offline);
        assertTrue(box.queued.isEmpty());
        assertTrue(log().contains("heartbeat: the server is reachable again"));
    }

    /** The heartbeat goes every 30 s, every 10 s while a download runs, and reports that download. */
    @Test
    public void heartbeatInterval() throws Exception {
        BoxController box = manual();
        long now = SystemClock.elapsedRealtime(); // stands still while the main looper does
        for (long ago : new long[]{29_999L, 30_000L}) {
            box.wakeAttempt = now - ago;
            new BoxTaskDispatcher(box, 10).invoke();
        }
        assertEquals(1, posted("heartbeat").size());
        box.scheduleStore.activeTask = new Progress("big", 5L, 10L, 5L, 10L, 0, 1, 2L);
        box.wakeAttempt = now - 10_000L;
        new BoxTaskDispatcher(box, 10).invoke();
        assertEquals("big", new JSONObject(text(posted("heartbeat").get(1))).getJSONObject("download").getString("mediaId"));
    }

    /** Each command id runs once; an empty id always runs; doneCommands keeps the last 20 ids. */
    @Test
    public void commandIdsRunOnce() throws Exception {
        BoxController box = manual();
        box.prefs.edit().putString("doneCommands", IntStream.range(0, 25).mapToObj(i -> "a" + i).collect(Collectors.joining(","))).commit();
        commands("[{\"id\":\"x1\",\"type\":\"dance\"},{\"id\":\"x1\",\"type\":\"dance\"},{\"id\":\"\",\"type\":\"dance\"},{\"id\":\"\",\"type\":\"dance\"}]");
        for (int i = 0; i < 5; i++) {
            tick(box);
        }
        int unsupported = 0;
        for (File file : posted("heartbeat")) {
            unsupported += text(file).split("command dance not supported", -1).length - 1;
        }
        assertEquals(3, unsupported);
        List<String> ids = Arrays.asList(box.prefs.getString("doneCommands", "").split(",", -1));
        assertEquals(20, ids.size());
        assertTrue(ids.contains("x1") && !ids.contains("a5"));
    }

    /** Plays stay queued while their post fails and go once it succeeds; a new manifest version asks for it. */
    @Test
    public void playsRemovedOnlyAfterAGoodPostAndNewVersionRefreshes() throws Exception {
        BoxController box = manual();
        box.plays.addAll(Arrays.asList(new LogEntry("p1", 1L, 2L), new LogEntry("p2", 3L, 4L)));
        Dispatcher stand = wrap(r -> r.getPath().equals("/api/device/heartbeat") ? new MockResponse().setBody("{\"version\":\"v2\"}")
                : r.getPath().equals("/api/device/plays") ? new MockResponse().setResponseCode(500) : null);
        drain();
        tick(box);
        assertEquals(2, box.plays.size());
        request("/api/device/manifest");
        ServerApp.server.server.setDispatcher(stand);
        tick(box);
        assertTrue(box.plays.isEmpty());
        assertEquals("[{\"mediaId\":\"p1\",\"startedAt\":1,\"durationMs\":2},{\"mediaId\":\"p2\",\"startedAt\":3,\"durationMs\":4}]",
                text(posted("plays").get(1)));
        assertEquals("[]", box.prefs.getString("pendingPlays", null));
    }

    // --- shared with CommandsTest ---

    /** The app's controller with its scheduled tick stopped, paired, so a test runs each tick itself. */
    static BoxController manual() throws Exception {
        BoxController box = App.boxState;
        box.scheduler.shutdownNow();
        assertTrue(box.scheduler.awaitTermination(20, TimeUnit.SECONDS));
        idle(box); // the start-up step, which fetches the manifest when paired
        box.prefs.edit().putString("deviceToken", "dev-test").putString("screenId", "screen-1").commit();
        return box;
    }

    /** One tick, with the heartbeat due. */
    static void tick(BoxController box) {
        box.wakeAttempt = 0L;
        new BoxTaskDispatcher(box, 10).invoke();
    }

    /** Waits until the worker has run what was queued on it. */
    static void idle(BoxController box) throws Exception {
        box.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    static void commands(String json) throws Exception {
        Files.write(ServerApp.data("commands.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The stand-in server records and answers each request; change's answer, where it gives one, goes out instead. */
    static Dispatcher wrap(Function<RecordedRequest, MockResponse> change) {
        Dispatcher stand = ServerApp.server.server.getDispatcher();
        ServerApp.server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                MockResponse recorded = stand.dispatch(request);
                MockResponse answer = change.apply(request);
                return answer != null ? answer : recorded;
            }
        });
        return stand;
    }

    /** Forgets the requests made so far. */
    static void drain() throws Exception {
        while (ServerApp.server.server.takeRequest(0, TimeUnit.SECONDS) != null) {
        }
    }

    /** The next request to path (fails after 10 s without one). */
    static RecordedRequest request(String path) throws Exception {
        MockWebServer server = ServerApp.server.server;
        RecordedRequest request;
        while ((request = server.takeRequest(10, TimeUnit.SECONDS)) != null && !request.getPath().equals(path)) {
        }
        assertNotNull("no request to " + path, request);
        return request;
    }

    /** The stand-in server's recorded posts to a path ending in name, oldest first. */
    static List<File> posted(String name) {
        File[] files = ServerApp.data("posted").listFiles((dir, file) -> file.matches("\\d+-" + name + "\\..*"));
        return files == null ? new ArrayList<>() : Arrays.stream(files).sorted().collect(Collectors.toList());
    }

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The app's log file, once the lines written so far are in it. */
    static String log() {
        try {
            AppLog.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            return text(AppLog.logFile);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
