// Stand-in for media3 internals used by MultiTaskRunnable kinds 2, 10, 25-27 (WakeLockManager and
// an event forwarder): only the members touched.
package unnamed;

public class Engine {
    /** a Pipeline or a PowerManager.WakeLock */
    public Object holder;

    public static void forward(Object listener, StringMap value) {
        throw new UnsupportedOperationException("stand-in");
    }
}
