/*
 * The PIN that guards the box panel: hash is the lowercase hex SHA-256 of salt + ":" + pin. A
 * manifest without one needs no PIN.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public final class PinConfig {
    public final String salt;
    public final String hash;

    public PinConfig(String salt, String hash) {
        this.salt = salt;
        this.hash = hash;
    }

    /** Reads {"salt": "…", "hash": "…"}. */
    public static PinConfig fromJson(JSONObject json) throws JSONException {
        return new PinConfig(Manifest.text(json, "salt", ""), json.getString("hash").toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PinConfig)) return false;
        PinConfig that = (PinConfig) o;
        return salt.equals(that.salt) && hash.equals(that.hash);
    }

    @Override
    public int hashCode() {
        return salt.hashCode() * 31 + hash.hashCode();
    }

    @Override
    public String toString() {
        // The hash stays out of logs.
        return "Pin(set)";
    }
}
