/*
 * Immutable media entry holding identity, source, checksum, size, duration and display options,
 * with optional nested zones. The constructor uses a defaults bitmask to decide which optional
 * values are kept. flatten recursively turns nested zones into one list of entries. equals,
 * hashCode and toString cover every field, so two entries built from the same values compare
 * equal.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class MediaItem2 {

  public final String mediaId;
  public final String type;
  public final String url;
  public final String sha256;
  public final long bytes;
  public final long durationMs;

  public final PageSpec widget;

  public final String transition;
  public final int rotation;
  public final String fit;

  public final List zones;        // null for a single item. When non-null, flatten()
                                  // expands every zone into the items it holds.

  /** The URL a "stream" item plays directly; null for every other type. Derived, no file. */
  public final String streamUrl;
  /** The page a widget or "web" item shows in a WebView; null for file-backed items. Derived. */
  public final String webUrl;

  // Bits of defaults pick the default value for widget (0x40), rotation (0x100),
  // fit (0x200) and zones (0x400) instead of the passed one.
  public MediaItem2(
          String mediaId,
          String type,
          String url,
          String sha256,
          long bytes,
          long durationMs,
          PageSpec widget,
          String transition,
          int rotation,
          String fit,
          ArrayList zones,
          int defaults
  ) {
    // Each bit replaces only its own field. For example, defaults 0x500 sets rotation to 0 and
    // zones to null while widget and fit keep the passed values, and defaults 0 keeps everything.
    PageSpec widgetValue = (defaults & 0x40) != 0 ? null : widget;
    int rotationValue = (defaults & 0x100) != 0 ? 0 : rotation;
    String fitValue = (defaults & 0x200) != 0 ? "" : fit;
    // The zones test is written the other way round from the three above but means the same thing:
    // with the bit set, zones becomes null.
    ArrayList zonesValue = (defaults & 0x400) == 0 ? zones : null;
    this.mediaId = mediaId;
    this.type = type;
    this.url = url;
    this.sha256 = sha256;
    this.bytes = bytes;
    this.durationMs = durationMs;
    this.widget = widgetValue;
    this.transition = transition;
    this.rotation = rotationValue;
    this.fit = fitValue;
    this.zones = zonesValue;
    this.streamUrl = "stream".equals(type) ? url : null;
    this.webUrl = widgetValue != null ? widgetValue.url : ("web".equals(type) ? url : null);
  }

  /**
   * Whether this entry plays from a downloaded file named by its sha256. Streams, web pages,
   * widgets (some have no page URL at all), zone parents and entries without a hash need none.
   */
  public boolean needsFile() {
    return zones == null && streamUrl == null && webUrl == null && widget == null && sha256.length() > 0;
  }

  /**
   * Reads one item of the manifest: {"mediaId", "type", "url", "sha256", "bytes", "durationMs",
   * "widget"?, "transition", "rotation"?, "fit"?, "zones"?}. Missing strings give "" (type null).
   */
  public static MediaItem2 fromJson(JSONObject json) throws JSONException {
    JSONObject widgetJson = json.optJSONObject("widget");
    JSONArray zonesJson = json.optJSONArray("zones");
    ArrayList<Zone> zoneList = null;
    if (zonesJson != null) {
      zoneList = new ArrayList<>();
      for (int i = 0; i < zonesJson.length(); i++) {
        zoneList.add(Zone.fromJson(zonesJson.getJSONObject(i)));
      }
    }
    return new MediaItem2(
            Manifest.text(json, "mediaId", ""),
            Manifest.text(json, "type", null),
            Manifest.text(json, "url", ""),
            Manifest.text(json, "sha256", "").toLowerCase(Locale.ROOT),
            json.optLong("bytes", 0L),
            json.optLong("durationMs", 0L),
            widgetJson != null ? PageSpec.fromJson(widgetJson) : null,
            Manifest.text(json, "transition", ""),
            json.optInt("rotation", 0),
            Manifest.text(json, "fit", ""),
            zoneList,
            0);
  }

  /** The items of a JSON array; null gives an empty list. */
  public static ArrayList<MediaItem2> listFromJson(JSONArray array) throws JSONException {
    ArrayList<MediaItem2> out = new ArrayList<>();
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        out.add(fromJson(array.getJSONObject(i)));
      }
    }
    return out;
  }

  /**
   * Recursion ends at entries whose zones is null, which give a one-element list; an entry with an empty
   * zones list returns an empty list.
   */
  public List flatten() {
    List zones = this.zones;
    if (zones == null) {
      return Collections.singletonList(this);
    }
    List out = new ArrayList();
    for (Zone z : (Iterable<Zone>) zones) {
      // Each zone's results are gathered in c first, then added to out.
      List c = new ArrayList();
      for (MediaItem2 w : (Iterable<MediaItem2>) z.items) {
        c.addAll(w.flatten());
      }
      out.addAll(c);
    }
    return out;
  }

  public boolean isVideo() {
    return Objects.equals(type, "video");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof MediaItem2)) return false;
    MediaItem2 that = (MediaItem2) o;
    // mediaId, url, sha256, transition and fit are dereferenced directly, so they must be non-null
    // on the receiver or a NullPointerException is thrown; type, widget and zones go through Objects.equals.
    return  mediaId.equals(that.mediaId) &&
             Objects.equals(type, that.type) &&
             url.equals(that.url) &&
             sha256.equals(that.sha256) &&
            bytes == that.bytes &&
            durationMs == that.durationMs &&
             Objects.equals(widget, that.widget) &&
             transition.equals(that.transition) &&
            rotation == that.rotation &&
             fit.equals(that.fit) &&
             Objects.equals(zones, that.zones);
  }

  @Override
  public int hashCode() {
    // Folds the fields in the same order as equals with a multiplier of 31; a null widget or zones
    // contributes 0.
    int result = mediaId.hashCode() * 31;
    result = (Objects.hashCode(type) + result) * 31;
    result = (Objects.hashCode(url) + result) * 31;
    result = (Objects.hashCode(sha256) + result) * 31;
    result = (Long.hashCode(bytes) + result) * 31;
    result = (Long.hashCode(durationMs) + result) * 31;
    result = (result + (widget != null ? widget.hashCode() : 0)) * 31;
    result = (Objects.hashCode(transition) + result) * 31;
    result = (Integer.hashCode(rotation) + result) * 31;
    result = (Objects.hashCode(fit) + result) * 31;
    return result + (zones != null ? zones.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "Item(" +
            "mediaId=" + mediaId + ", " +
            "type=" + type + ", " +
            "url=" + url + ", " +
            "sha256=" + sha256 + ", " +
            "bytes=" + bytes + ", " +
            "durationMs=" + durationMs + ", " +
            "widget=" + widget + ", " +
            "transition=" + transition + ", " +
            "rotation=" + rotation + ", " +
            "fit=" + fit + ", " +
            "zones=" + zones + ")";
  }
}
