package unnamed;

/**
 * One remote-session request from a "remote-session" server command: the command it answers, the
 * session id, the WebSocket url (absolute, or relative to the server), the session token and the
 * end time in server epoch milliseconds.
 */
public final class SessionSpec {
    public final String commandId;
    public final String id;
    public final String url;
    public final String token;
    public final long expiresAt;

    public SessionSpec(String commandId, String id, String url, String token, long expiresAt) {
        this.commandId = commandId;
        this.id = id;
        this.url = url;
        this.token = token;
        this.expiresAt = expiresAt;
    }

    @Override
    public String toString() {
        return "SessionSpec(" + id + ", " + url + ", expires " + expiresAt + ")";
    }
}
