package unnamed;

/** media3 Util helpers: time units, bundle field keys and the log tag. */
public final class Constants {
    /** C.TIME_UNSET: no time known. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** C.TIME_END_OF_SOURCE: the end of the media. */
    private static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;

    /** The log tag of the playback components. */
    public static final String tag = "ExoPlayerImpl";

    private Constants() {
    }

    /** Microseconds to milliseconds; TIME_UNSET and TIME_END_OF_SOURCE pass unchanged. */
    public static long usToMs(long timeUs) {
        return (timeUs == TIME_UNSET || timeUs == TIME_END_OF_SOURCE) ? timeUs : timeUs / 1000;
    }

    /** The bundle key for field number i: i in base 36. */
    public static String ensureField(int i) {
        return Integer.toString(i, Character.MAX_RADIX);
    }
}
