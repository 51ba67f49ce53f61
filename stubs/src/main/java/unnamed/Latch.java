// Stand-in for media3 BackgroundThreadStateHandler: a state computed on a background thread and
// published to the foreground thread once no update is pending (see ReleaseRunnable).
package unnamed;

public class Latch {
    /** Called on the foreground thread when the published state changes. */
    public interface StateListener {
        void onStateChanged(Object oldState, Object newState);
    }

    /** pendingOperations */
    public int count;
    /** backgroundState */
    public Object value;
    /** Foreground handler (a Dispatcher / i70) the release tasks are posted to. */
    public Object queue;
    /** Background handler (an i70) the updates are computed on. */
    public Object backgroundHandler;
    /** The state seen on the foreground thread. */
    public Object foregroundState;
    public StateListener listener;

    public Latch() {
    }

    public Latch(Object initialState, Object queue, StateListener listener) {
        this.value = initialState;
        this.foregroundState = initialState;
        this.queue = queue;
        this.listener = listener;
    }

    /** updateStateInForeground: publishes newState and tells the listener when it differs. */
    public void complete(Object newState) {
        Object oldState = foregroundState;
        foregroundState = newState;
        if (listener != null && (oldState == null ? newState != null : !oldState.equals(newState))) {
            listener.onStateChanged(oldState, newState);
        }
    }
}
