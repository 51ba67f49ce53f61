/*
 * The server side of a remote session: receives the WebSocket events (through SocketListener) and
 * sends the adb bytes the pump reads (DispatchTask kind 19).
 */
package unnamed;

import okhttp3.WebSocket;
import okio.ByteString;

public final class SessionCallback {
    public final ActiveSession session;
    /** Set when the WebSocket opens; null until then. */
    public volatile WebSocket socket;

    public SessionCallback(ActiveSession session) {
        this.session = session;
    }

    /** The session could not be opened. */
    public void fail(String reason) {
        session.end(reason, false);
    }

    /** The upgrade succeeded: start pumping adb to the server. */
    public void opened(WebSocket webSocket) {
        socket = webSocket;
        if (session.closed) {
            webSocket.close(1000, "session ended");
            return;
        }
        session.lastActivity = session.now();
        AppLog.write('I', "remote session " + session.spec.id + " open", null);
        session.resultSink.invoke(new CommandResult(session.spec.commandId, true, "remote-session: opened", null));
        Thread pump = new Thread(new DispatchTask(19, session), "adb-pump");
        pump.setDaemon(true);
        pump.start();
    }

    /** Binary frames from the server go to adb as they are. */
    public void received(ByteString data) {
        session.toAdb(data.toByteArray());
    }

    /** Text frames carry no adb data; they only count as activity. */
    public void received(String text) {
        session.lastActivity = session.now();
    }

    /** The server closed the session (code 1000 is a normal end). */
    public void closed(int code, String reason) {
        session.end("server closed the session (" + code + (reason == null || reason.isEmpty() ? "" : ": " + reason) + ")", code == 1000);
    }

    public void failed(Throwable error) {
        String message = error.getMessage();
        session.end("server link failed: " + (message != null ? message : error.getClass().getSimpleName()), false);
    }

    /**
     * Sends n bytes of buf to the server. False when the link is gone or more than 16 MiB are
     * already queued.
     */
    public boolean send(byte[] buf, int n) {
        WebSocket webSocket = socket;
        if (webSocket == null) {
            return false;
        }
        return webSocket.send(ByteString.of(buf, 0, n));
    }
}
