package unnamed;

import java.io.File;
import java.util.Comparator;

/** Orders the media files by name (kind 2), so the files list and its signature are stable. */
public final class FileOrder implements Comparator<File> {
    public final int kind;

    public FileOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(File a, File b) {
        return a.getName().compareTo(b.getName());
    }
}
