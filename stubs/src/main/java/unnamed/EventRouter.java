// Stand-in for media3 DefaultAnalyticsCollector (R8 name kc in DispatchTask): only the members
// DispatchTask and MultiTaskRunnable touch.
package unnamed;

public class EventRouter {
    public State state;
    /** the listener set */
    public Listeners f;

    /** generateCurrentPlayerMediaPeriodEventTime */
    public PeriodToken current() {
        throw new UnsupportedOperationException("stand-in");
    }

    /** generateEventTime for a period */
    public PeriodToken begin(PeriodKey period) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** sendEvent; the event is an Action, Callback or nb lambda */
    public void dispatch(PeriodToken eventTime, int eventId, Object event) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** MediaPeriodQueueTracker */
    public static class State {
        public Object periodKey;
    }

    /** ListenerSet */
    public static class Listeners {
        /** release */
        public void d() {
            throw new UnsupportedOperationException("stand-in");
        }
    }
}
