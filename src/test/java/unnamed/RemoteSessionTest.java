/*
 * Tests of remote sessions, where a server command opens a WebSocket from the box and relays bytes
 * to and from a local adb daemon. ServerSide plays the server end of that socket and records what
 * comes back. Link is a fake socket used to test the pump's backpressure. results() reads the
 * command results out of the posted heartbeat files. pairAndTakeOverTheTick stops the scheduler so
 * tests can run each tick by hand. tearDown closes the daemon, ends any session still live and
 * shuts the server down, in that order.
 */
package unnamed;

import static com.ixtanix.box.ServerApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtanix.box.App;
import com.ixtanix.box.ServerApp;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.AdbDaemon;

@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApp.class)
public class RemoteSessionTest {
    /**
     * Started per test, only where a session needs adb, and closed in tearDown.
     */
    private AdbDaemon adbd;

    /** The server side of the session WebSocket: sends its bytes once open, keeps what comes back. */
    static final class ServerSide extends WebSocketListener {
        final byte[] toSend;
        final ByteArrayOutputStream back = new ByteArrayOutputStream();
        /**
         * Volatile because OkHttp callbacks set these on its own threads while the test thread
         * polls them.
         */
        volatile Request upgrade;
        volatile String closed;

        ServerSide(String text) {
            toSend = text.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            upgrade = response.request();
            // An empty text sends nothing, for sessions opened without traffic.
            if (toSend.length > 0) {
                webSocket.send(ByteString.of(toSend));
            }
        }

        @Override
        public synchronized void onMessage(WebSocket webSocket, ByteString bytes) {
            back.write(bytes.toByteArray(), 0, bytes.size());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            closed = code + " " + reason;
            // Answering with 1000 completes the close handshake that the box started.
            webSocket.close(1000, null);
        }

        synchronized byte[] back() {
            return back.toByteArray();
        }
    }

    @After
    public void tearDown() throws Exception {
        if (adbd != null) {
            adbd.close();
        }
        if (App.boxState != null && App.boxState.poller.session != null) {
            ((ActiveSession) App.boxState.poller.session).end("test over", false);
        }
        ServerApp.shutdown();
    }


    /** The command results the box sent in its heartbeats, as "id ok message". */
    static List<String> results() {
        // Checked exceptions are wrapped so results() can be called inside waitFor's condition
        // lambdas.
        try {
            return heartbeatResults();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> heartbeatResults() throws Exception {
        List<String> out = new ArrayList<>();
        // listFiles returns null when the directory does not exist yet, which is treated as no
        // heartbeats.
        File[] posted = ServerApp.data("posted").listFiles((dir, name) -> name.endsWith("-heartbeat.json"));
        for (File file : posted == null ? new File[0] : posted) {
            JSONArray array = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .optJSONArray("commandResults");
            // Heartbeats without a commandResults array are skipped.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject r = array.getJSONObject(i);
                out.add(r.getString("id") + " " + r.getBoolean("ok") + " " + r.getString("message"));
            }
        }
        return out;
    }

    static String command(String id, String url, String token, String expiresAt) throws Exception {
        JSONObject payload = new JSONObject().put("id", "s-" + id).put("url", url).put("expiresAt", expiresAt);
        // A null token leaves the key out entirely, which is how the "no-token" case builds a
        // payload missing its token.
        if (token != null) {
            payload.put("token", token);
        }
        return new JSONObject().put("id", id).put("type", "remote-session").put("payload", payload).toString();
    }

    static void write(String name, String text) throws Exception {
        Files.write(ServerApp.data(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Pairs the box, waits for its first heartbeat, then stops its scheduler so the test runs each tick. */
    static BoxController pairAndTakeOverTheTick() throws Exception {
        BoxController box = App.boxState;
        write("paired", "lobby");
        // Waiting for a posted heartbeat shows the box is paired and ticking before its scheduler
        // is stopped.
        waitFor("the first heartbeat", () -> {
            File[] posted = ServerApp.data("posted").listFiles((dir, name) -> name.endsWith("-heartbeat.json"));
            return posted != null && posted.length > 0;
        });
        box.scheduler.shutdownNow();
        // Waiting for termination ensures no scheduled tick runs at the same time as the test's
        // own ticks.
        assertTrue(box.scheduler.awaitTermination(20, TimeUnit.SECONDS));
        return box;
    }

    /** One tick as the scheduler runs it, with the heartbeat due. */
    static void tick(BoxController box) {
        // Clearing wakeAttempt lets every call post a heartbeat, so queued results reach the
        // posted files.
        box.wakeAttempt = 0L;
        new BackgroundStepRunnable(box, 13).run();
    }

    /** The job: the server hands out a remote-session; bytes relay both ways through adb; expiry ends it. */
    @Test
    public void relaysServerAndAdbUntilTheSessionExpires() throws Exception {
        adbd = AdbDaemon.start();
        // The daemon must receive exactly these bytes, and the server must get the same bytes back
        // through the relay.
        ServerSide side = new ServerSide("CNXN host::features=shell_v2\n");
        ServerApp.server.sessionListener = side;
        // Expiring 15 s ahead lets the test see the session end on its own.
        String expiresAt = ListUtils.toIso(System.currentTimeMillis() + 15_000);
        // The command is written before pairing, so it is waiting when the box first polls.
        write("commands.json", "[" + command("rs-1", "/session/rs-1", "sess-tok", expiresAt) + "]");
        write("paired", "lobby");

        waitFor("adb's answer at the server", () -> side.back().length == side.toSend.length);
        assertArrayEquals(side.toSend, adbd.received());
        assertArrayEquals(side.toSend, side.back());
        // The upgrade carries the device token as a bearer token and the session token in its own
        // header.
        assertEquals("Bearer " + App.boxState.getDeviceToken(), side.upgrade.header("Authorization"));
        assertEquals("sess-tok", side.upgrade.header("X-Session-Token"));

        waitFor("the end of the session", () -> side.closed != null);
        assertEquals("1000 session expired", side.closed);
        // Each session yields two results: "opened" when the link comes up and a failure with the
        // reason when it ends.
        waitFor("the results in a heartbeat", () -> results().contains("rs-1 false remote-session: session expired"));
        assertTrue(results().contains("rs-1 true remote-session: opened"));
    }

    /** The tick's end rules: idle from 10 min on, expiry before idleness; and a new session replaces the live one. */
    @Test
    public void tickEndsIdleAndExpiredSessionsAndANewOneReplacesTheOld() throws Exception {
        BoxController box = pairAndTakeOverTheTick();
        adbd = AdbDaemon.start();
        ServerSide side = new ServerSide("");
        ServerApp.server.sessionListener = side;
        long now = System.currentTimeMillis();
        // Expiry is an hour away, so only idleness can end this session.
        box.poller.open(new SessionSpec("idle", "s1", "/session/s1", "t", now + 3_600_000), adbd.port());
        ActiveSession idle = (ActiveSession) box.poller.session;
        // Opening is asynchronous; the queued "opened" result marks that the session is up.
        waitFor("the first session to open", () -> box.queued.toString().contains("(idle, true"));
        // 590 000 ms is 9 min 50 s idle, which stays open; 600 000 ms, exactly 10 min, closes it,
        // so the limit is inclusive.
        idle.lastActivity = idle.now() - 590_000;
        tick(box);
        assertFalse(idle.closed);
        idle.lastActivity = idle.now() - 600_000;
        tick(box);
        assertTrue(idle.closed);

        // Expiry is already past and the session is also 700 000 ms idle, yet the result reads
        // "session expired", so expiry is checked first.
        box.poller.open(new SessionSpec("late", "s2", "/session/s2", "t", now - 1), adbd.port());
        ActiveSession late = (ActiveSession) box.poller.session;
        waitFor("the late session to open", () -> box.queued.toString().contains("(late, true"));
        late.lastActivity = late.now() - 700_000;
        tick(box);
        assertTrue(late.closed);

        box.poller.open(new SessionSpec("old", "s3", "/session/s3", "t", now + 3_600_000), adbd.port());
        ActiveSession old = (ActiveSession) box.poller.session;
        // Opening a second session closes the first at once, without waiting for a tick.
        box.poller.open(new SessionSpec("new", "s4", "/session/s4", "t", now + 3_600_000), adbd.port());
        assertTrue(old.closed);
        // This tick posts the queued results in a heartbeat.
        tick(box);

        List<String> results = results();
        assertTrue(results.toString(), results.contains("idle false remote-session: idle for 10 min"));
        assertTrue(results.toString(), results.contains("late false remote-session: session expired"));
        assertTrue(results.toString(), results.contains("old false remote-session: replaced by a new session"));
    }

    /** A fake server link whose queue size the test sets; it keeps what is sent. */
    static final class Link implements WebSocket {
        /**
         * queue is the size queueSize() reports, and polls counts those calls so the test can see
         * the pump waiting. Setting accept to false makes every send fail.
         */
        volatile long queue;
        volatile boolean accept = true;
        volatile int polls;
        volatile String closed;
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Override public Request request() { return new Request.Builder().url("http://127.0.0.1/").build(); }
        /**
         * Synchronized so polls++ is not lost between threads.
         */
        @Override public synchronized long queueSize() { polls++; return queue; }
        @Override public boolean send(String text) { return accept; }
        @Override public synchronized boolean send(ByteString bytes) {
            if (accept) {
                sent.write(bytes.toByteArray(), 0, bytes.size());
            }
            return accept;
        }
        @Override public boolean close(int code, String reason) { closed = code + " " + reason; return true; }
        @Override public void cancel() { }
        synchronized String sent() { return sent.toString(); }
    }

    /** The pump (DispatchTask 19) holds adb's bytes while more than 128 KiB wait, and ends when the link is full. */
    @Test
    public void pumpWaitsWhileTheServerLinkIsBackedUpAndEndsWhenItIsFull() throws Exception {
        adbd = AdbDaemon.start();
        List<Object> sink = new CopyOnWriteArrayList<>();
        // An expiry of Long.MAX_VALUE never passes, and the sink collects each result as a string.
        ActiveSession session = new ActiveSession(new SessionSpec("bp", "s", "/session/s", "t", Long.MAX_VALUE),
                System::currentTimeMillis, r -> sink.add(r.toString()), new Socket("127.0.0.1", adbd.port()));
        Link link = new Link();
        // 131 073 is 128 KiB plus one byte, just over the limit, so the pump must hold adb's
        // bytes.
        link.queue = 131_073;
        session.server.opened(link);
        // The daemon echoes what it receives, so "ping" comes back as adb's bytes to pump onto the
        // link.
        session.toAdb("ping".getBytes(StandardCharsets.UTF_8));
        // Several polls with nothing sent show the pump is looping on the queue size rather than
        // sending.
        waitFor("the pump to wait on the link", () -> link.polls >= 3);
        assertEquals("", link.sent());

        // Exactly 131 072 is not more than 128 KiB, so the held bytes go out.
        link.queue = 131_072;
        waitFor("adb's answer sent on", () -> link.sent().equals("ping"));
        assertFalse(session.closed);

        // A refused send ends the session, closes the link with 1000 and "server link full", and
        // adds the final result.
        link.accept = false;
        session.toAdb("pong".getBytes(StandardCharsets.UTF_8));
        waitFor("the session's result", () -> sink.size() == 2);
        assertEquals("1000 server link full", link.closed);
        assertEquals("[CommandResult(bp, true, remote-session: opened), CommandResult(bp, false, remote-session: server link full)]",
                sink.toString());
    }

    /** Commands that cannot become a session: a missing or bad payload, no adb over TCP, a refused upgrade, a bad url. */
    @Test
    public void refusedOrBadRemoteSessionsAreReportedFailed() throws Exception {
        BoxController box = pairAndTakeOverTheTick();
        String later = ListUtils.toIso(System.currentTimeMillis() + 3_600_000);
        // Five failures: a missing token, an expiry that is not a timestamp, no daemon yet, a
        // server path with no session listener, and a non-HTTP scheme.
        write("commands.json", "[" + command("no-token", "/session/a", null, later) + ","
                + command("bad-time", "/session/b", "t", "soon") + ","
                + command("no-adb", "/session/c", "t", later) + ","
                + command("refused", "/session/d", "t", later) + ","
                + command("bad-url", "ftp://127.0.0.1/session/e", "t", later) + "]");
        tick(box);
        tick(box);
        tick(box);
        waitFor("the no-adb result", () -> box.queued.toString().contains("no-adb"));
        // The daemon starts only after the no-adb result, so that command meets no daemon while
        // "refused" gets past the adb step to the upgrade.
        adbd = AdbDaemon.start();
        tick(box);
        waitFor("the refused result", () -> box.queued.toString().contains("refused"));
        tick(box);
        tick(box);

        List<String> results = results();
        assertTrue(results.toString(), results.contains("no-token false remote-session: missing id, url, token or expiresAt"));
        assertTrue(results.toString(), results.contains("bad-time false remote-session: missing id, url, token or expiresAt"));
        assertTrue(results.toString(), results.contains("no-adb false remote-session: adb over TCP is not on for this box"));
        assertTrue(results.toString(), results.contains(
                "refused false remote-session: server link failed: Expected HTTP 101 response but was '404 Client Error'"));
        assertTrue(results.toString(), results.stream().anyMatch(r -> r.startsWith("bad-url false remote-session: bad session url: ")));
        // Exactly five results, one per command, so no command produced an extra result such as
        // "opened".
        assertEquals(5, results.size());
    }
}
