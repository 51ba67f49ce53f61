// Stand-in for the media3 WakeLockManager owner: only its Engine (MultiTaskRunnable kind 26).
package unnamed;

public class EngineHolder {
    public Engine engine;
}
