// Stand-in for media3 MimeTypes.normalizeMimeType.
package unnamed;

import java.util.Locale;

public final class MimeUtils {
    private MimeUtils() {}

    /** The canonical form of a MIME type: lower case, with known aliases mapped; null stays null. */
    public static String getMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String lower = mimeType.toLowerCase(Locale.US);
        switch (lower) {
            case "audio/x-flac":
                return "audio/flac";
            case "audio/mp3":
                return "audio/mpeg";
            case "audio/x-wav":
                return "audio/wav";
            default:
                return lower;
        }
    }
}
