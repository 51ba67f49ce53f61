/*
 * Thrown by DownloadManager.ensureSpace when the disk cannot hold the pending downloads. needed and
 * free are bytes; the heartbeat reports them as "storageFull".
 */
package unnamed;

import java.util.Locale;

public final class InsufficientSpaceException extends Exception {
    public final long needed;
    public final long free;

    public InsufficientSpaceException(long needed, long free) {
        super(String.format(Locale.ROOT, "not enough storage: need %d MB, %d MB free",
                needed / 1_048_576L, free / 1_048_576L));
        this.needed = needed;
        this.free = free;
    }
}
