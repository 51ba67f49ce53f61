/*
 * Debug preview of the brand screen: the system property debug.vmbox.brand forces the state the
 * pairing view shows ("idle", "empty", "offline", "offline-cached", "download" or "pair:<code>").
 * While it is set, MainActivity shows only the brand.
 */
package unnamed;

public final class DebugMode {

    public static final String PROPERTY = "debug.vmbox.brand";

    private DebugMode() {
    }

    /** The forced screen state, or null when the property is unset or not understood. */
    public static ScreenStatus current() {
        String value = SystemProperty.get(PROPERTY);
        if (value == null) return null;
        value = value.trim();
        switch (value) {
            case "idle":
                return StatusKind.IDLE;
            case "empty":
                return StatusKind.EMPTY;
            case "offline":
                return new OfflineStatus(false);
            case "offline-cached":
                return new OfflineStatus(true);
            case "download":
                return new ContentStatus(0, 0, 0L, 0L);
            default:
                if (value.startsWith("pair:") && value.length() > 5) {
                    return new PairedStatus(value.substring(5));
                }
                return null;
        }
    }
}
