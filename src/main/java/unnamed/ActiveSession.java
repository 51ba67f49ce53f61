/*
 * A live remote session: the box's adb daemon (a TCP socket on 127.0.0.1) relayed to the server's
 * WebSocket. Server bytes are written to adb by the SessionCallback; adb bytes are pumped to the
 * server by DispatchTask kind 19. end() runs once and reports the outcome as a CommandResult.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import okhttp3.WebSocket;

public final class ActiveSession {
    public final SessionSpec spec;
    /** Corrected box time in ms (BoxTaskDispatcher kind 5). */
    public final Holder clock;
    /** Takes the CommandResult when the session ends (BoxTaskDispatcher kind 6). */
    public final Action resultSink;
    /** The adb side. */
    public final Socket adbSocket;
    public final InputStream adbInput;
    public final OutputStream adbOutput;
    /** The server side; its socket is set once the WebSocket opens. */
    public final SessionCallback server;
    public volatile boolean closed;
    /** Clock time of the last byte relayed either way. */
    public volatile long lastActivity;
    /** Bytes relayed in both directions. */
    public volatile long bytes;

    public ActiveSession(SessionSpec spec, Holder clock, Action resultSink, Socket adbSocket) throws IOException {
        this.spec = spec;
        this.clock = clock;
        this.resultSink = resultSink;
        this.adbSocket = adbSocket;
        this.adbInput = adbSocket.getInputStream();
        this.adbOutput = adbSocket.getOutputStream();
        this.server = new SessionCallback(this);
        this.lastActivity = now();
    }

    public long now() {
        return ((Number) clock.invoke()).longValue();
    }

    /** Writes bytes from the server to adb. */
    public void toAdb(byte[] data) {
        if (closed) {
            return;
        }
        try {
            synchronized (adbOutput) {
                adbOutput.write(data);
                adbOutput.flush();
            }
            bytes += data.length;
            lastActivity = now();
        } catch (IOException e) {
            String message = e.getMessage();
            end("adb connection failed: " + (message != null ? message : e.getClass().getSimpleName()), false);
        }
    }

    /**
     * Ends the session once: closes the WebSocket (1000) and the adb socket, and reports the reason.
     * ok is true only when the server ended the session normally.
     */
    public void end(String reason, boolean ok) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        WebSocket socket = server.socket;
        if (socket != null) {
            try {
                socket.close(1000, closeReason(reason));
            } catch (RuntimeException ignored) {
                // already closing
            }
        }
        try {
            adbSocket.close();
        } catch (IOException ignored) {
            // nothing left to close
        }
        AppLog.write(ok ? 'I' : 'W', "remote session " + spec.id + " ended: " + reason + " (" + bytes + " bytes)", null);
        resultSink.invoke(new CommandResult(spec.commandId, ok, "remote-session: " + reason, null));
    }

    /** A WebSocket close reason is at most 123 UTF-8 bytes. */
    private static String closeReason(String reason) {
        String text = reason;
        while (text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 123) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
