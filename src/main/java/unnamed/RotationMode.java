package unnamed;

/** How the picture follows the display orientation; the value goes out in the heartbeat. */
public enum RotationMode {
    /** No root: the app turns the picture itself. */
    APP("app"),
    /** The display itself was turned (root, user_rotation). */
    SYSTEM("system"),
    /** Turning the display failed; the app turns the picture. */
    FAILED("failed");

    public final String value;

    RotationMode(String value) {
        this.value = value;
    }
}
