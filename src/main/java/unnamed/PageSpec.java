/*
 * The widget of an item: its type ("clock", "qr", "text", "weather", "youtube", "web"), the
 * server path of its rendered page (weather and YouTube), and its property bag.
 */
package unnamed;

import android.graphics.Color;

import org.json.JSONObject;

public final class PageSpec {
    public final String type;
    /** Server path of the rendered widget page, or null. */
    public final String url;
    public final JSONObject properties;

    public PageSpec(String type, String url, JSONObject properties) {
        this.type = type != null ? type : "";
        this.url = url;
        this.properties = properties != null ? properties : new JSONObject();
    }

    /** Reads {"type": …, "url": …, "properties": {…}}; a missing url gives null. */
    public static PageSpec fromJson(JSONObject json) {
        String url = json.isNull("url") ? null : json.optString("url", null);
        if (url != null && url.isEmpty()) {
            url = null;
        }
        // A widget without "properties" gets an empty bag: the widget views read it unconditionally.
        JSONObject properties = json.optJSONObject("properties");
        return new PageSpec(json.optString("type", ""), url, properties != null ? properties : new JSONObject());
    }

    /**
     * The colour under key: "#RRGGBB", "#AARRGGBB", a colour name, or an ARGB number. A missing
     * or unreadable value gives fallback.
     */
    public int optColor(int fallback, String key) {
        Object value = properties.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (!(value instanceof String)) {
            return fallback;
        }
        String text = ((String) value).trim();
        if (text.isEmpty()) {
            return fallback;
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PageSpec)) return false;
        PageSpec that = (PageSpec) o;
        return type.equals(that.type)
                && (url == null ? that.url == null : url.equals(that.url))
                && properties.toString().equals(that.properties.toString());
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = result * 31 + (url != null ? url.hashCode() : 0);
        return result * 31 + properties.toString().hashCode();
    }

    @Override
    public String toString() {
        return "Widget(type=" + type + ", url=" + url + ", properties=" + properties + ")";
    }
}
