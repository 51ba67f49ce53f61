// Stand-in for media3 PlaylistTimeline: only its windows (MultiTaskRunnable kind 11).
package unnamed;

public class TimelineImpl extends Timeline {
    public Timeline[] windowArray;
}
