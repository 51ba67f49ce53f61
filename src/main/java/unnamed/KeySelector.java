package unnamed;

import java.util.regex.Pattern;

/** Gives the key of a value by kind. Kind 18: a logcat line without its time, pid and tid. */
public final class KeySelector {
    /** "MM-DD HH:MM:SS.mmm PID TID " at the start of a threadtime line. */
    private static final Pattern THREADTIME_HEAD = Pattern.compile("^\\s*\\S+\\s+\\S+\\s+\\d+\\s+\\d+\\s+");

    public final int kind;

    public KeySelector(int kind) {
        this.kind = kind;
    }

    public Object apply(Object value) {
        switch (kind) {
            case 18:
                return THREADTIME_HEAD.matcher(String.valueOf(value)).replaceFirst("");
            default:
                return value;
        }
    }
}
