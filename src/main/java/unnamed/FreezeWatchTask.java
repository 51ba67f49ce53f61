/*
 * State of the main-thread freeze watchdog. A daemon thread runs MultiTaskRunnable kind 12: every
 * second it posts DispatchTask kind 12 to the main thread, which stamps startedAt; when startedAt
 * is 5 s or more behind, the main thread is frozen and the report (with its top 20 stack frames)
 * goes to sink once per freeze.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class FreezeWatchTask {
    /** Where freeze reports go. */
    public interface Sink {
        void log(String text);
    }

    /** uptimeMillis when the main thread last ran the ping; written there, read by the watchdog. */
    public volatile long startedAt = SystemClock.uptimeMillis();
    public final Sink sink;

    public FreezeWatchTask(Sink sink) {
        this.sink = sink;
    }

    /** Starts the watchdog thread; its reports go to the controller's problem log (and so to the heartbeat). */
    public static FreezeWatchTask start(BoxController controller) {
        FreezeWatchTask watch = new FreezeWatchTask(text -> controller.logProblem(null, text));
        Thread thread = new Thread(new MultiTaskRunnable(new Handler(Looper.getMainLooper()), watch, 12), "freeze-watch");
        thread.setDaemon(true);
        thread.start();
        return watch;
    }
}
