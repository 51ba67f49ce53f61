package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** One showing of a media item (proof of play), sent in batches to /api/device/plays. */
public final class LogEntry {
    public final String mediaId;
    /** Raw box time (epoch ms) when the showing started; the server corrects it with X-Box-Time. */
    public final long startedAt;
    /** How long the item was shown, in ms. */
    public final long durationMs;

    public LogEntry(String mediaId, long startedAt, long durationMs) {
        this.mediaId = mediaId;
        this.startedAt = startedAt;
        this.durationMs = durationMs;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("mediaId", mediaId).put("startedAt", startedAt).put("durationMs", durationMs);
    }

    /** Reads back an entry saved by {@link #toJson} (prefs "pendingPlays"). */
    public static LogEntry fromJson(JSONObject json) {
        return new LogEntry(json.optString("mediaId"), json.optLong("startedAt"), json.optLong("durationMs"));
    }

    @Override
    public String toString() {
        return "Play(" + mediaId + ", " + startedAt + ", " + durationMs + ")";
    }
}
