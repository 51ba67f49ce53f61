/*
 * Immutable media entry holding identity, source, checksum, size, duration and display options,
 * with optional nested zones. The constructor uses a defaults bitmask to decide which optional
 * values are kept. flatten recursively turns nested zones into one list of entries. equals,
 * hashCode and toString cover every field, so two entries built from the same values compare
 * equal.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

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
  }

  /**
   * Recursion ends at entries whose zones is null, which go through d3.G; an entry with an empty
   * zones list returns an empty list.
   */
  public List flatten() {
    List zones = this.zones;
    if (zones == null) {
      return d3.G(this);
    }
    List out = new ArrayList();
    for (Zone z : (Iterable<Zone>) zones) {
      // Each zone's results are gathered in c first, then passed to t9.h0 together with out.
      List c = new ArrayList();
      for (MediaItem2 w : (Iterable<MediaItem2>) z.items) {
        t9.h0(c, w.flatten());
      }
      t9.h0(out, c);
    }
    return out;
  }

  public boolean isVideo() {
    return kp.c(type, "video");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof MediaItem2)) return false;
    MediaItem2 that = (MediaItem2) o;
    // mediaId, url, sha256, transition and fit are dereferenced directly, so they must be non-null
    // on the receiver or a NullPointerException is thrown; type, widget and zones go through kp.c.
    return  mediaId.equals(that.mediaId) &&
             kp.c(type, that.type) &&
             url.equals(that.url) &&
             sha256.equals(that.sha256) &&
            bytes == that.bytes &&
            durationMs == that.durationMs &&
             kp.c(widget, that.widget) &&
             transition.equals(that.transition) &&
            rotation == that.rotation &&
             fit.equals(that.fit) &&
             kp.c(zones, that.zones);
  }

  @Override
  public int hashCode() {
    // Folds the fields in the same order as equals with a multiplier of 31; a null widget or zones
    // contributes 0.
    int result = mediaId.hashCode() * 31;
    result = j1.a(type, result, 31);
    result = j1.a(url, result, 31);
    result = j1.a(sha256, result, 31);
    result = (Long.hashCode(bytes) + result) * 31;
    result = (Long.hashCode(durationMs) + result) * 31;
    result = (result + (widget != null ? widget.hashCode() : 0)) * 31;
    result = j1.a(transition, result, 31);
    result = (Integer.hashCode(rotation) + result) * 31;
    result = j1.a(fit, result, 31);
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
