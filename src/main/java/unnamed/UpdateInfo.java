/*
 * An APK update: where to get it, its version code (newer than this app when above 26) and the
 * lowercase hex SHA-256 the download must match.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public final class UpdateInfo {
    public final String url;
    public final int versionCode;
    public final String sha256;

    public UpdateInfo(String url, int versionCode, String sha256) {
        this.url = url;
        this.versionCode = versionCode;
        this.sha256 = sha256;
    }

    /** Reads {"versionCode": 27, "url": "…", "sha256": "…"}, the keys of the "update" command too. */
    public static UpdateInfo fromJson(JSONObject json) throws JSONException {
        return new UpdateInfo(json.getString("url"), json.optInt("versionCode"),
                json.getString("sha256").toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UpdateInfo)) return false;
        UpdateInfo that = (UpdateInfo) o;
        return url.equals(that.url) && versionCode == that.versionCode && sha256.equals(that.sha256);
    }

    @Override
    public int hashCode() {
        return (url.hashCode() * 31 + versionCode) * 31 + sha256.hashCode();
    }

    @Override
    public String toString() {
        return "Update(url=" + url + ", versionCode=" + versionCode + ", sha256=" + sha256 + ")";
    }
}
