package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** One problem the box met, kept (last 100) for the heartbeat's "errors". */
public final class ErrorRecord {
    /** Box time (epoch ms) of the problem. */
    public final long time;
    /** The media the problem concerns, or null. */
    public final String source;
    public final String message;

    public ErrorRecord(long time, String source, String message) {
        this.time = time;
        this.source = source;
        this.message = message;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("at", time).put("mediaId", source != null ? source : JSONObject.NULL)
                    .put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads back a record saved by {@link #toJson} (prefs "pendingErrors"). */
    public static ErrorRecord fromJson(JSONObject json) {
        return new ErrorRecord(json.optLong("at"), json.isNull("mediaId") ? null : json.optString("mediaId"),
                json.optString("message"));
    }

    @Override
    public String toString() {
        return time + " " + (source != null ? source + ": " : "") + message;
    }
}
