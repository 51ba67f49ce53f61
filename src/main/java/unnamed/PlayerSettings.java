/*
 * The player and panel settings of a manifest (its "settings" object): display orientation and
 * picture rotation, scale mode, volume and mute, presence scanning, the status-dots mode and
 * whether the box starts after power on. The no-argument constructor gives the defaults used while
 * no manifest is loaded.
 */
package unnamed;

import org.json.JSONObject;

import java.util.Objects;

public final class PlayerSettings {
    /** "normal", "opposite", "left", "right" (or a panel name); "" when none is set. */
    public final String orientation;
    /** Picture rotation in degrees. */
    public final int rotation;
    /** "cover", "stretch", anything else fits. */
    public final String scaleMode;
    /** 0..100. */
    public final int volume;
    public final boolean muted;
    /** Presence scanning on. */
    public final boolean enabled;
    /** Null means "always". */
    public final String dotsMode;
    public final boolean startOnPower;

    public PlayerSettings(String orientation, int rotation, String scaleMode, int volume, boolean muted,
                          boolean enabled, String dotsMode, boolean startOnPower) {
        this.orientation = orientation != null ? orientation : "";
        this.rotation = rotation;
        this.scaleMode = scaleMode != null ? scaleMode : "";
        this.volume = volume;
        this.muted = muted;
        this.enabled = enabled;
        this.dotsMode = dotsMode;
        this.startOnPower = startOnPower;
    }

    public PlayerSettings() {
        this("", 0, "", 100, false, false, null, false);
    }

    /**
     * A changed copy. A set bit of mask keeps the old value: bit 1 the rotation, bit 3 the volume,
     * bit 4 muted. For example 4071 takes the given volume and muted, 4093 the given rotation.
     */
    public static PlayerSettings copy(PlayerSettings s, int rotation, int volume, boolean muted, int mask) {
        return new PlayerSettings(s.orientation,
                (mask & 2) != 0 ? s.rotation : rotation,
                s.scaleMode,
                (mask & 8) != 0 ? s.volume : volume,
                (mask & 16) != 0 ? s.muted : muted,
                s.enabled, s.dotsMode, s.startOnPower);
    }

    /** Reads the manifest's "settings" object; missing keys give the defaults. */
    public static PlayerSettings fromJson(JSONObject json) {
        int volume = Math.max(0, Math.min(100, json.optInt("volume", 100)));
        int rotation = ((json.optInt("rotation", 0) % 360) + 360) % 360;
        return new PlayerSettings(Manifest.text(json, "orientation", ""), rotation, Manifest.text(json, "fit", ""),
                volume, json.optBoolean("muted", false), json.optBoolean("presence", false),
                Manifest.text(json, "dotsMode", null), json.optBoolean("startOnPower", false));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayerSettings)) return false;
        PlayerSettings that = (PlayerSettings) o;
        return orientation.equals(that.orientation) && rotation == that.rotation
                && scaleMode.equals(that.scaleMode) && volume == that.volume && muted == that.muted
                && enabled == that.enabled && Objects.equals(dotsMode, that.dotsMode)
                && startOnPower == that.startOnPower;
    }

    @Override
    public int hashCode() {
        return Objects.hash(orientation, rotation, scaleMode, volume, muted, enabled, dotsMode, startOnPower);
    }

    @Override
    public String toString() {
        return "Settings(orientation=" + orientation + ", rotation=" + rotation + ", scaleMode=" + scaleMode
                + ", volume=" + volume + ", muted=" + muted + ", presence=" + enabled + ", dotsMode=" + dotsMode
                + ", startOnPower=" + startOnPower + ")";
    }
}
