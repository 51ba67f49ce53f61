// Stand-in for media3 Timeline: only the members MultiTaskRunnable kind 11 and PositionPoller touch.
package unnamed;

public class Timeline {
    public boolean isEmpty() {
        throw new UnsupportedOperationException("stand-in");
    }

    public Object getUidOfPeriod(int periodIndex) {
        throw new UnsupportedOperationException("stand-in");
    }

    public Period getPeriodByUid(Object uid, Period period) {
        throw new UnsupportedOperationException("stand-in");
    }
}
