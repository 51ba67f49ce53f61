/*
 * Immutable value grouping a version, player settings, item and prefetch lists, optional update,
 * turn-off and pin settings, a timeline, timezone, screen, workspace and a required raw string.
 * Only raw is checked at construction. equals and hashCode compare and hash all twelve fields in
 * declaration order, so two manifests with equal parts behave the same as map keys.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Manifest {

  public final String version;

  public final PlayerSettings settings;

  public final ArrayList items;

  public final UpdateInfo update;

  public final String raw;

  public final ArrayList prefetch;

  public final TurnOffConfig turnOff;

  public final List timeline;

  public final String timezone;

  public final PinConfig pin;

  public final String screen;

  public final String workspace;

  public Manifest(
          String version,
          PlayerSettings settings,
          ArrayList items,
          UpdateInfo update,
          String raw,
          ArrayList prefetch,
          TurnOffConfig turnOff,
          List timeline,
          String timezone,
          PinConfig pin,
          String screen,
          String workspace
  ) {
    // Fails fast with a NullPointerException when raw is null; no other argument is checked, and
    // the lists are stored as passed rather than copied.
    raw.getClass();
    this.version = version;
    this.settings = settings;
    this.items = items;
    this.update = update;
    this.raw = raw;
    this.prefetch = prefetch;
    this.turnOff = turnOff;
    this.timeline = timeline;
    this.timezone = timezone;
    this.pin = pin;
    this.screen = screen;
    this.workspace = workspace;
  }

  /** ISO-8601 date-time: date, T or space, HH:mm[:ss[.fraction]], then Z, ±HH[:]mm or nothing. */
  private static final Pattern ISO_TIME = Pattern.compile(
          "(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?");

  /**
   * Reads the manifest of /api/device/manifest (also what current.json holds):
   * {"version", "settings", "items", "prefetch", "timeline": [{"start", "items"}], "update"?,
   * "turnOff"?, "timezone", "pin"?, "screen", "workspace"}. Missing lists and strings give
   * empty ones, missing settings the defaults; update, turnOff and pin stay null when absent.
   * raw is the JSON text, so that it can be written to current.json and read back.
   */
  public static Manifest fromJson(JSONObject json) throws JSONException {
    String timezone = text(json, "timezone", "");
    TimeZone zone = timezone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
    JSONObject settingsJson = json.optJSONObject("settings");
    JSONObject updateJson = json.optJSONObject("update");
    JSONObject turnOffJson = json.optJSONObject("turnOff");
    JSONObject pinJson = json.optJSONObject("pin");
    ArrayList<TimedPlaylist> timeline = new ArrayList<>();
    JSONArray slots = json.optJSONArray("timeline");
    if (slots != null) {
      for (int i = 0; i < slots.length(); i++) {
        JSONObject slot = slots.getJSONObject(i);
        timeline.add(new TimedPlaylist(parseTime(slot.get("start"), zone),
                MediaItem2.listFromJson(slot.optJSONArray("items"))));
      }
    }
    // Ascending by start: the player walks it from the end for the latest slot that has begun.
    Collections.sort(timeline, (a, b) -> Long.compare(a.start, b.start));
    return new Manifest(
            text(json, "version", ""),
            settingsJson != null ? PlayerSettings.fromJson(settingsJson) : new PlayerSettings(),
            MediaItem2.listFromJson(json.optJSONArray("items")),
            updateJson != null ? UpdateInfo.fromJson(updateJson) : null,
            json.toString(),
            MediaItem2.listFromJson(json.optJSONArray("prefetch")),
            turnOffJson != null ? TurnOffConfig.fromJson(turnOffJson, timezone) : null,
            timeline,
            timezone,
            pinJson != null && pinJson.has("hash") ? PinConfig.fromJson(pinJson) : null,
            text(json, "screen", ""),
            text(json, "workspace", ""));
  }

  /** The string under key; fallback when the key is missing or JSON null. */
  static String text(JSONObject json, String key, String fallback) {
    Object value = json.opt(key);
    if (value == null || value == JSONObject.NULL) {
      return fallback;
    }
    return value.toString();
  }

  /**
   * A point in time as epoch ms: a number is taken as epoch ms, a string as ISO-8601. A string
   * without an offset is a local time in zone (the manifest's timezone).
   */
  static long parseTime(Object value, TimeZone zone) throws JSONException {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    String text = String.valueOf(value).trim();
    Matcher m = ISO_TIME.matcher(text);
    if (!m.matches()) {
      try {
        return Long.parseLong(text);
      } catch (NumberFormatException e) {
        throw new JSONException("bad time: " + text);
      }
    }
    TimeZone tz = zone;
    String offset = m.group(8);
    if (offset != null) {
      tz = TimeZone.getTimeZone(offset.equalsIgnoreCase("z") ? "UTC"
              : "GMT" + offset.substring(0, 3) + ":" + (offset.length() > 3 ? offset.substring(offset.length() - 2) : "00"));
    }
    Calendar c = Calendar.getInstance(tz);
    c.clear();
    c.setLenient(false);
    c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
            Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
            m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
    String fraction = m.group(7);
    int millis = 0;
    if (fraction != null) {
      millis = Integer.parseInt((fraction + "00").substring(0, 3));
    }
    c.set(Calendar.MILLISECOND, millis);
    try {
      return c.getTimeInMillis();
    } catch (IllegalArgumentException e) {
      throw new JSONException("bad time: " + text);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Manifest)) return false;
    Manifest that = (Manifest) o;
    // version, settings, items, prefetch, timeline, timezone, screen and workspace are
    // dereferenced directly and must be non-null on the receiver; update, raw, turnOff and pin go
    // through Objects.equals.
    return version.equals(that.version) &&
            settings.equals(that.settings) &&
            items.equals(that.items) &&
             Objects.equals(update, that.update) &&
             Objects.equals(raw, that.raw) &&
            prefetch.equals(that.prefetch) &&
             Objects.equals(turnOff, that.turnOff) &&
            timeline.equals(that.timeline) &&
            timezone.equals(that.timezone) &&
             Objects.equals(pin, that.pin) &&
            screen.equals(that.screen) &&
            workspace.equals(that.workspace);
  }

  @Override
  public int hashCode() {
    // Mirrors equals field by field with a multiplier of 31; update, turnOff and pin add 0 when
    // null, while the other fields must be non-null here.
    int result = version.hashCode() * 31;
    result = (settings.hashCode() + result) * 31;
    result = (items.hashCode() + result) * 31;
    result = (result + (update != null ? update.hashCode() : 0)) * 31;
    result = (raw.hashCode() + result) * 31;
    result = (prefetch.hashCode() + result) * 31;
    result = (result + (turnOff != null ? turnOff.hashCode() : 0)) * 31;
    result = (timeline.hashCode() + result) * 31;
    result = (timezone.hashCode() + result) * 31;
    result = (result + (pin != null ? pin.hashCode() : 0)) * 31;
    result = (screen.hashCode() + result) * 31;
    return workspace.hashCode() + result;
  }

  @Override
  public String toString() {
    return "Manifest(" +
            "version=" + version + ", " +
            "settings=" + settings + ", " +
            "items=" + items + ", " +
            "update=" + update + ", " +
            "raw=" + raw + ", " +
            "prefetch=" + prefetch + ", " +
            "turnOff=" + turnOff + ", " +
            "timeline=" + timeline + ", " +
            "timezone=" + timezone + ", " +
            "pin=" + pin + ", " +
            "screen=" + screen + ", " +
            "workspace=" + workspace + ")";
  }
}
