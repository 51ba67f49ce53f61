// Stand-in for a media3 analytics ListenerSet.Event lambda (video disabled, MultiTaskRunnable kind 24); ctor only.
package unnamed;

public class Callback {
    public Callback(PeriodToken eventTime, SyncLock counters, int kind) {
    }
}
