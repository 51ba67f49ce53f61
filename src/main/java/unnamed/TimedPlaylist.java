/*
 * A timeline slot of a manifest: from start (server-time epoch ms) on, its items play instead of
 * the main playlist, until the next slot starts.
 */
package unnamed;

import java.util.ArrayList;

public final class TimedPlaylist {
    public final long start;
    public final ArrayList<MediaItem2> items;

    public TimedPlaylist(long start, ArrayList<MediaItem2> items) {
        this.start = start;
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimedPlaylist)) return false;
        TimedPlaylist that = (TimedPlaylist) o;
        return start == that.start && items.equals(that.items);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(start) * 31 + items.hashCode();
    }

    @Override
    public String toString() {
        return "Slot(start=" + start + ", items=" + items + ")";
    }
}
