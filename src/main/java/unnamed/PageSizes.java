package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The panel's orientation choices and its size and duration texts. */
public final class PageSizes {
    /** The orientation button cycles through these in order. */
    public static final List<OrientationOption> orientations = Collections.unmodifiableList(Arrays.asList(
            new OrientationOption("landscape", 0, "Landscape"),
            new OrientationOption("portrait", 90, "Portrait, turned right"),
            new OrientationOption("landscape", 180, "Landscape, upside down"),
            new OrientationOption("portrait", 270, "Portrait, turned left"),
            new OrientationOption("portrait", 0, "Portrait"),
            new OrientationOption("portrait", 180, "Portrait, upside down")));

    private PageSizes() {
    }

    /** 512 gives "512 MB", 1536 gives "1.5 GB", 2048 gives "2 GB". */
    public static String formatSize(long mb) {
        if (mb < 1024L) {
            return mb + " MB";
        }
        double gb = mb / 1024.0;
        if (gb >= 100.0 || Math.abs(gb - Math.rint(gb)) < 0.05) {
            return Math.round(gb) + " GB";
        }
        return String.format(Locale.ROOT, "%.1f GB", gb);
    }

    /** 45 gives "45 s", 125 gives "2 min", 11100 gives "3 h 5 min", 180000 gives "2 d 2 h". */
    public static String formatDuration(long seconds) {
        if (seconds < 60L) {
            return Math.max(0L, seconds) + " s";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + " min";
        }
        long hours = minutes / 60L;
        if (hours < 24L) {
            return hours + " h " + (minutes % 60L) + " min";
        }
        return (hours / 24L) + " d " + (hours % 24L) + " h";
    }
}
