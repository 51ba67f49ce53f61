package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parsers for the server's answers. */
public final class Responses {
    private Responses() {
    }

    /** {serverTime?, version?, commands?: [{id?, type, payload?}]}; an empty answer has no commands. */
    public static HeartbeatResponse parseHeartbeat(String text) throws JSONException {
        JSONObject json = text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        long serverTime = json.optLong("serverTime", 0L);
        String version = json.isNull("version") ? null : json.optString("version", null);
        ArrayList<ServerCommand> commands = new ArrayList<>();
        JSONArray list = json.optJSONArray("commands");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject command = list.optJSONObject(i);
                if (command == null) {
                    continue;
                }
                JSONObject payload = command.optJSONObject("payload");
                commands.add(new ServerCommand(command.optString("id", ""), command.optString("type", ""),
                        payload != null ? payload : new JSONObject()));
            }
        }
        return new HeartbeatResponse(serverTime, version, commands);
    }
}
