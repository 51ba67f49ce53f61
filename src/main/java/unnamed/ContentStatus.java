/*
 * Paired and getting the content ready: index of count files done, position of duration bytes
 * done (all zero while the playlist itself is being fetched).
 */
package unnamed;

public final class ContentStatus implements ScreenStatus {

    /** Files done. */
    public final int index;
    /** Files in the running save. */
    public final int count;
    /** Bytes done. */
    public final long position;
    /** Bytes in the running save. */
    public final long duration;

    public ContentStatus(int index, int count, long position, long duration) {
        this.index = index;
        this.count = count;
        this.position = position;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ContentStatus)) return false;
        ContentStatus o = (ContentStatus) other;
        return index == o.index && count == o.count && position == o.position && duration == o.duration;
    }

    @Override
    public int hashCode() {
        int h = index;
        h = h * 31 + count;
        h = h * 31 + Long.hashCode(position);
        return h * 31 + Long.hashCode(duration);
    }

    @Override
    public String toString() {
        return "ContentStatus(index=" + index + ", count=" + count + ", position=" + position + ", duration=" + duration + ")";
    }
}
