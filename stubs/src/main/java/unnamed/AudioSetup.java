// Stand-in for media3 ConditionVariable as AudioManagerCompat uses it: only start() (open), called by MultiTaskRunnable kind 0.
package unnamed;

public class AudioSetup {
    public void start() {
        throw new UnsupportedOperationException("stand-in");
    }
}
