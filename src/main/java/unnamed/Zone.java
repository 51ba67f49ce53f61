/*
 * One region of a multi-zone item, with its own playlist. The region is given as fractions of the
 * item's area: x and y of the top-left corner, width and height (0..1; the whole area by default).
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Zone {
    public final List<MediaItem2> items;
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public Zone(List<MediaItem2> items, double x, double y, double width, double height) {
        this.items = items;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Reads {"items": [Item…], "x": 0, "y": 0, "w": 0.5, "h": 1}. */
    public static Zone fromJson(JSONObject json) throws JSONException {
        return new Zone(MediaItem2.listFromJson(json.optJSONArray("items")),
                clamp(json.optDouble("x", 0)), clamp(json.optDouble("y", 0)),
                clamp(json.optDouble("w", 1)), clamp(json.optDouble("h", 1)));
    }

    private static double clamp(double v) {
        return Double.isNaN(v) ? 0 : Math.max(0, Math.min(1, v));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Zone)) return false;
        Zone that = (Zone) o;
        return items.equals(that.items) && x == that.x && y == that.y && width == that.width
                && height == that.height;
    }

    @Override
    public int hashCode() {
        int result = items.hashCode();
        result = result * 31 + Double.hashCode(x);
        result = result * 31 + Double.hashCode(y);
        result = result * 31 + Double.hashCode(width);
        return result * 31 + Double.hashCode(height);
    }

    @Override
    public String toString() {
        return "Zone(x=" + x + ", y=" + y + ", w=" + width + ", h=" + height + ", items=" + items + ")";
    }
}
