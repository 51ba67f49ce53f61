/*
 * One mutable long: the last playback position a PlaybackPositionTicker saw, and the running
 * byte counts of DownloadManager. Starts at 0.
 */
package unnamed;

public final class PositionState {
    public long value;

    public PositionState() {
    }
}
