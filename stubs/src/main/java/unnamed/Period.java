// Stand-in for media3 Timeline.Period: only the offset MultiTaskRunnable kind 11 and PositionPoller read.
package unnamed;

public class Period {
    public long positionInWindowUs;
}
