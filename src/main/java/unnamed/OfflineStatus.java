/*
 * The server cannot be reached; hasCache tells whether saved content can play meanwhile.
 */
package unnamed;

public final class OfflineStatus implements ScreenStatus {

    public final boolean hasCache;

    public OfflineStatus(boolean hasCache) {
        this.hasCache = hasCache;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflineStatus && hasCache == ((OfflineStatus) other).hasCache;
    }

    @Override
    public int hashCode() {
        return hasCache ? 1231 : 1237;
    }

    @Override
    public String toString() {
        return "OfflineStatus(hasCache=" + hasCache + ")";
    }
}
