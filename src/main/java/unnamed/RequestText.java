/*
 * Text helpers around requests: request bodies, the plays JSON, and the text of update problems.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;

public final class RequestText {
    private RequestText() {
    }

    /** A request body with the given text and media type. */
    public static RequestBody toBody(String text, MediaType type) {
        return RequestBody.create(text, type);
    }

    /** The log text of an update problem. */
    public static String describe(String problem) {
        return "update: " + problem;
    }

    /** The plays (LogEntry) as a JSON array text, as stored in pref "pendingPlays". */
    public static String toJsonArray(List entries) {
        ArrayList json = new ArrayList<>(entries.size());
        try {
            for (Object entry : entries) {
                json.add(((LogEntry) entry).toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new JSONArray(json).toString();
    }

    /** Kotlin's cast failure: value is not the mutable type the code needs. */
    public static void castError(Object value, String typeName) {
        throw new ClassCastException((value == null ? "null" : value.getClass().getName()) + " cannot be cast to " + typeName);
    }
}
