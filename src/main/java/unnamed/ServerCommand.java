package unnamed;

import org.json.JSONObject;

/** One command from a heartbeat answer: id ("" is never de-duplicated), type and payload (never null). */
public final class ServerCommand {
    public final String id;
    public final String type;
    public final JSONObject payload;

    public ServerCommand(String id, String type, JSONObject payload) {
        this.id = id;
        this.type = type;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "ServerCommand(" + id + ", " + type + ")";
    }
}
