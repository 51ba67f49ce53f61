package unnamed;

/**
 * State of the frame watchdog: when the screen last showed a new frame (elapsedRealtime ms, -1 while
 * not started) and how often the screen was recreated for a stall. Callers lock on the object.
 */
public final class ClockSync {
    public long lastFrame = -1L;
    public int recreates;

    public ClockSync() {
    }
}
