// Stand-in for media3 ExoPlaybackException: a playback error with a type and an error code.
package unnamed;

public final class Command extends Exception {
    /** 2 = TYPE_UNEXPECTED. */
    public final int type;
    /** e.g. 1003 = ERROR_CODE_TIMEOUT. */
    public final int errorCode;

    public Command(int type, Throwable cause, int errorCode) {
        super("playback error " + errorCode, cause);
        this.type = type;
        this.errorCode = errorCode;
    }
}
