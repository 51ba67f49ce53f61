// Stand-in for media3 MediaPeriodId: only the members MultiTaskRunnable kind 11 touches.
package unnamed;

public class PeriodKey {
    public Object uid;

    public boolean samePeriodAs(PeriodKey other) {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean isAd() {
        throw new UnsupportedOperationException("stand-in");
    }
}
