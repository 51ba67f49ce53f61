package unnamed;

import java.io.IOException;
import java.net.Socket;

/**
 * Keeps the one remote session of the box: the server's WebSocket relayed to the box's own adbd on
 * 127.0.0.1 (adb over TCP). A new session ends the one before it.
 */
public final class Poller {
    /** Opens the server WebSocket for (SessionSpec, SessionCallback) (BoxTaskDispatcher kind 4). */
    public final Task opener;
    /** Connects to the local adbd port and gives the Socket (StaticCallback kind 15). */
    public final Action connector;
    /** Corrected box time in ms (BoxTaskDispatcher kind 5). */
    public final Holder clock;
    /** Takes each session's CommandResult (BoxTaskDispatcher kind 6). */
    public final Action resultSink;
    /** The live or last session (an ActiveSession), null before the first. */
    public volatile Object session;
    /** True once adbd answered on its TCP port, so the next session can open at once. */
    public volatile boolean active;

    public Poller(Task opener, Action connector, Holder clock, Action resultSink) {
        this.opener = opener;
        this.connector = connector;
        this.clock = clock;
        this.resultSink = resultSink;
    }

    /**
     * Opens a session for {@code spec} over adbd's TCP port {@code adbPort}. A failure is reported
     * as a failed CommandResult for the command.
     */
    public synchronized void open(SessionSpec spec, int adbPort) {
        Object previous = session;
        if (previous instanceof ActiveSession && !((ActiveSession) previous).closed) {
            ((ActiveSession) previous).end("replaced by a new session", false);
        }
        if (adbPort <= 0) {
            active = false;
            fail(spec, "adb over TCP is not on for this box");
            return;
        }
        Socket adb;
        try {
            adb = (Socket) connector.invoke(adbPort);
        } catch (RuntimeException e) {
            active = false;
            fail(spec, e.getMessage() != null ? e.getMessage() : "adb connection failed");
            return;
        }
        active = true;
        ActiveSession created;
        try {
            created = new ActiveSession(spec, clock, resultSink, adb);
        } catch (IOException e) {
            try {
                adb.close();
            } catch (IOException ignored) {
                // not usable anyway
            }
            fail(spec, "adb connection failed: " + e.getMessage());
            return;
        }
        session = created;
        AppLog.write('I', "remote session " + spec.id + ": adb port " + adbPort + ", connecting to the server", null);
        try {
            opener.invoke(spec, created.server);
        } catch (RuntimeException e) {
            created.end("server link failed: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), false);
        }
    }

    private void fail(SessionSpec spec, String reason) {
        resultSink.invoke(new CommandResult(spec.commandId, false, "remote-session: " + reason, null));
    }
}
