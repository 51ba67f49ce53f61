// Stand-in for a media3 analytics ListenerSet.Event lambda (audio disabled, MultiTaskRunnable kind 1); ctor only.
package unnamed;

public class AnalyticsEvent {
    public AnalyticsEvent(int kind) {
    }
}
