package unnamed;

/** What the frame watchdog does: nothing, recreate the screen, or restart the app. */
public enum WatchdogAction {
    NONE,
    RECREATE,
    RELAUNCH
}
