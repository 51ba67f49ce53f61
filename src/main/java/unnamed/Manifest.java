/*
 * Immutable value grouping a version, player settings, item and prefetch lists, optional update,
 * turn-off and pin settings, a timeline, timezone, screen, workspace and a required raw string.
 * Only raw is checked at construction. equals and hashCode compare and hash all twelve fields in
 * declaration order, so two manifests with equal parts behave the same as map keys.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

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

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Manifest)) return false;
    Manifest that = (Manifest) o;
    // version, settings, items, prefetch, timeline, timezone, screen and workspace are
    // dereferenced directly and must be non-null on the receiver; update, raw, turnOff and pin go
    // through kp.c.
    return version.equals(that.version) &&
            settings.equals(that.settings) &&
            items.equals(that.items) &&
             kp.c(update, that.update) &&
             kp.c(raw, that.raw) &&
            prefetch.equals(that.prefetch) &&
             kp.c(turnOff, that.turnOff) &&
            timeline.equals(that.timeline) &&
            timezone.equals(that.timezone) &&
             kp.c(pin, that.pin) &&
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
    result = j1.a(raw, result, 31);
    result = (prefetch.hashCode() + result) * 31;
    result = (result + (turnOff != null ? turnOff.hashCode() : 0)) * 31;
    result = (timeline.hashCode() + result) * 31;
    result = j1.a(timezone, result, 31);
    result = (result + (pin != null ? pin.hashCode() : 0)) * 31;
    result = j1.a(screen, result, 31);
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
