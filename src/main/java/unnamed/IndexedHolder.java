/*
 * A value source chosen by kind, over one captured object. Kind 4: the free bytes (a Long) of the
 * captured directory, which DownloadManager.ensureSpace compares with what the downloads need.
 */
package unnamed;

import java.io.File;

public final class IndexedHolder implements Holder {
    public final int kind;
    public final Object captured;

    public IndexedHolder(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 4: {
                File dir = (File) captured;
                // The space this app may still use; 0 when the directory cannot be examined.
                return dir.getUsableSpace();
            }
            default:
                throw new IllegalStateException("IndexedHolder kind " + kind);
        }
    }
}
