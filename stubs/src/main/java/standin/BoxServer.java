/*
 * Stand-in for the box-management server (a server that commands other machines, not rebuilt here).
 * It answers the calls the app makes, from a data folder, on 127.0.0.1:
 *   POST /api/device/register      -> {pollToken, pairCode}
 *   GET  /api/device/pair-status   -> {paired:false} until the file "paired" exists in the data folder,
 *                                     then {paired:true, deviceToken, screenId}; an unknown poll token gets 404
 *   GET  /api/device/manifest      -> manifest.json, with "{server}" replaced by this server's origin
 *   POST /api/device/heartbeat     -> {serverTime, version, commands}; commands.json (a JSON array) is handed
 *                                     out once, each command in one heartbeat answer
 *   GET  /media/NAME               -> the file media/NAME, with Range support (at the rate, in bytes per
 *                                     second, that a file "media-rate" gives, if there is one)
 *   any other POST                 -> 200 {}
 * A file "revoked" in the data folder makes every device call answer 401. Each POST is recorded as
 * posted/NNN-LAST_PATH_SEGMENT(.json|.jpg|.txt) in the data folder. A WebSocket upgrade on /session/... is
 * accepted and relays text and bytes to the listener a test or the start harness gives (sessionListener).
 * Without one, the data folder plays the session's server side: when the file "session-send" exists, the
 * upgrade is accepted, its bytes are sent in one binary frame once the socket opens, and session.log
 * records the upgrade (path, Authorization, X-Session-Token), each frame that comes back and the close;
 * else the upgrade is refused with 404. A file "adbd" in the data folder starts the box's adb daemon
 * stand-in (AdbDaemon) with the server. While a file "down" exists in the data folder, the server answers no
 * call: each connection is dropped at once, as a server that is down.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoxServer extends Dispatcher {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public final File data;
    public final MockWebServer server = new MockWebServer();
    /** Poll token -> pair code, for the registrations this server handed out. */
    private final ConcurrentHashMap<String, String> polls = new ConcurrentHashMap<>();
    private final AtomicInteger posts = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private int commandsGiven;
    /** Receives the server side of a remote session's WebSocket; null refuses the upgrade with 404. */
    public volatile WebSocketListener sessionListener;
    /** The adb daemon stand-in started for the file "adbd", else null. */
    public AdbDaemon adbd;
    /** The sessions the data folder plays, ended when the server stops. */
    private final java.util.Set<WebSocket> sessions = ConcurrentHashMap.newKeySet();

    public BoxServer(File data) {
        this.data = data;
        server.setDispatcher(this);
    }

    public String start() throws IOException {
        data.mkdirs();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        if (new File(data, "adbd").exists()) {
            adbd = AdbDaemon.start();
        }
        return origin();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        for (WebSocket open : sessions) {
            open.close(1001, "server stopping");
        }
        server.shutdown();
        if (adbd != null) {
            adbd.close();
        }
    }

    /** A connection's first answer: while "down" exists, the connection is dropped before any request is read. */
    @Override
    public MockResponse peek() {
        return down() ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) : super.peek();
    }

    private boolean down() {
        return new File(data, "down").exists();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (down()) { // a connection opened before "down" was written
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        }
        try {
            return answer(request);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse answer(RecordedRequest request) throws IOException, JSONException {
        String path = request.getRequestUrl().encodedPath();
        String method = request.getMethod();
        if ("POST".equals(method)) {
            record(path, request);
        }
        if (path.startsWith("/media/")) {
            return throttle(file(new File(new File(data, "media"), path.substring("/media/".length())), request.getHeader("Range")));
        }
        if (path.startsWith("/session/")) {
            WebSocketListener listener = sessionListener;
            if (listener == null && new File(data, "session-send").isFile()) {
                listener = new DataSession(path, request);
            }
            return listener == null ? new MockResponse().setResponseCode(404) : new MockResponse().withWebSocketUpgrade(listener);
        }
        String token = bearer(request);
        switch (path) {
            case "/api/device/register": {
                String poll = hex(16);
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
                polls.put(poll, code);
                return json(new JSONObject().put("pollToken", poll).put("pairCode", code));
            }
            case "/api/device/pair-status": {
                if (token == null || !polls.containsKey(token)) {
                    return new MockResponse().setResponseCode(404).setBody("{}");
                }
                File paired = new File(data, "paired");
                if (!paired.exists()) {
                    return json(new JSONObject().put("paired", false));
                }
                String screen = read(paired).trim();
                return json(new JSONObject().put("paired", true).put("deviceToken", "dev-" + token)
                        .put("screenId", screen.isEmpty() ? "screen-1" : screen));
            }
            default:
                break;
        }
        if (path.startsWith("/api/device/") && (token == null || new File(data, "revoked").exists())) {
            return new MockResponse().setResponseCode(401).setBody("{}");
        }
        switch (path) {
            case "/api/device/manifest": {
                File manifest = new File(data, "manifest.json");
                if (!manifest.exists()) {
                    return new MockResponse().setResponseCode(404).setBody("{}");
                }
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody(read(manifest).replace("{server}", origin()));
            }
            case "/api/device/heartbeat": {
                JSONObject answer = new JSONObject().put("serverTime", System.currentTimeMillis());
                File manifest = new File(data, "manifest.json");
                if (manifest.exists()) {
                    answer.put("version", new JSONObject(read(manifest)).optString("version"));
                }
                answer.put("commands", nextCommands());
                return json(answer);
            }
            default:
                return "POST".equals(method) ? json(new JSONObject()) : new MockResponse().setResponseCode(404).setBody("{}");
        }
    }

    /** Hands out the commands of commands.json one at a time, each once, with "{server}" filled in. */
    private synchronized JSONArray nextCommands() throws IOException, JSONException {
        JSONArray out = new JSONArray();
        File file = new File(data, "commands.json");
        if (file.exists()) {
            JSONArray all = new JSONArray(read(file).replace("{server}", origin()));
            if (commandsGiven < all.length()) {
                out.put(all.get(commandsGiven++));
            }
        }
        return out;
    }

    /** The session's server side played from the data folder: sends session-send, logs to session.log. */
    private final class DataSession extends WebSocketListener {
        private final String opened;

        DataSession(String path, RecordedRequest upgrade) {
            opened = "open " + path + " Authorization=" + upgrade.getHeader("Authorization")
                    + " X-Session-Token=" + upgrade.getHeader("X-Session-Token");
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sessions.add(webSocket);
            log(opened);
            try {
                byte[] bytes = Files.readAllBytes(new File(data, "session-send").toPath());
                webSocket.send(ByteString.of(bytes));
                log("sent " + bytes.length + " bytes: " + printable(bytes));
            } catch (IOException e) {
                log("cannot read session-send: " + e);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            log("received " + bytes.size() + " bytes: " + printable(bytes.toByteArray()));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            log("received text: " + text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            log("closed " + code + " " + reason);
            sessions.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            log("failed " + t);
            sessions.remove(webSocket);
        }

        private void log(String line) {
            try {
                Files.write(new File(data, "session.log").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // the log is only for reading afterwards
            }
        }
    }

    private static String printable(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(b >= 32 && b < 127 ? String.valueOf((char) b) : String.format(Locale.ROOT, "\\x%02x", b & 0xff));
        }
        return s.toString();
    }

    private void record(String path, RecordedRequest request) throws IOException {
        File dir = new File(data, "posted");
        dir.mkdirs();
        String type = String.valueOf(request.getHeader("Content-Type"));
        String ext = type.contains("json") ? ".json" : type.contains("jpeg") ? ".jpg" : ".txt";
        String name = String.format(Locale.ROOT, "%03d-%s%s", posts.incrementAndGet(), path.substring(path.lastIndexOf('/') + 1), ext);
        Files.write(new File(dir, name).toPath(), request.getBody().readByteArray());
    }

    /** With a file "media-rate" (bytes per second) in the data folder, media bodies are sent at that rate. */
    private MockResponse throttle(MockResponse response) throws IOException {
        File rate = new File(data, "media-rate");
        if (rate.isFile()) {
            long perSecond = Long.parseLong(read(rate).trim());
            response.throttleBody(Math.max(1, perSecond / 10), 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return response;
    }

    private static MockResponse file(File file, String range) throws IOException {
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            return new MockResponse().setBody(new Buffer().write(bytes));
        }
        int start = Integer.parseInt(m.group(1));
        int end = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(m.group(2)));
        if (start >= bytes.length) {
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + bytes.length);
        }
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length)
                .setBody(new Buffer().write(bytes, start, end - start + 1));
    }

    private static String bearer(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format(Locale.ROOT, "%02x", x));
        }
        return s.toString();
    }
}
