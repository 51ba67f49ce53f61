// Stand-in for media3 PlaybackInfo: only the members MultiTaskRunnable kind 11 and PositionPoller touch.
package unnamed;

public class PlaybackInfo {
    public Timeline timeline;
    public PeriodKey periodId;
    public long positionMs;
    public long windowSequence;
    public int suppressionReason;
}
