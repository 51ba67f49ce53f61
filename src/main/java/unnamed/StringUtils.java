package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The string helpers (Kotlin's kotlin.text functions) under one name. It extends StringFunctionsKt
 * (repeat, startsWith, startsWithAt, replace, ...) and StringsBase (toIntOrNull), so those are
 * reached as StringUtils.X too. Blank means Character.isWhitespace or isSpaceChar, as in Kotlin.
 */
public abstract class StringUtils extends StringFunctionsKt {
    private StringUtils() {
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static boolean isBlank(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** s without its leading and trailing blank characters. */
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length() - 1;
        while (start <= end && isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end >= start && isWhitespace(s.charAt(end))) {
            end--;
        }
        return s.subSequence(start, end + 1);
    }

    /** The lines of s, split at "\r\n", "\n" or "\r"; a trailing line break gives a last "". */
    public static List<String> lines(CharSequence s) {
        ArrayList<String> lines = new ArrayList<>();
        int start = 0;
        int i = 0;
        int length = s.length();
        while (i < length) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r') {
                lines.add(s.subSequence(start, i).toString());
                if (c == '\r' && i + 1 < length && s.charAt(i + 1) == '\n') {
                    i++;
                }
                start = i + 1;
            }
            i++;
        }
        lines.add(s.subSequence(start, length).toString());
        return lines;
    }

    /**
     * s split at every one of the delimiter chars. With no delimiters the whole of s is the one
     * part; "a,,b" split at ',' gives "a", "" and "b".
     */
    public static List<String> split(CharSequence s, char[] delimiters) {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            for (char delimiter : delimiters) {
                if (c == delimiter) {
                    parts.add(s.subSequence(start, i).toString());
                    start = i + 1;
                    break;
                }
            }
        }
        parts.add(s.subSequence(start, s.length()).toString());
        return parts;
    }

    /** s cut into pieces of size chars; the last piece may be shorter. */
    public static List<String> chunked(int size, String s) {
        if (size <= 0) {
            throw new IllegalArgumentException("size " + size + " must be greater than zero.");
        }
        ArrayList<String> chunks = new ArrayList<>((s.length() + size - 1) / size);
        for (int i = 0; i < s.length(); i += size) {
            chunks.add(s.substring(i, Math.min(s.length(), i + size)));
        }
        return chunks;
    }

    public static boolean contains(CharSequence s, CharSequence other) {
        return indexOf(s, other.toString(), 0, false) >= 0;
    }

    /** Whether s contains the char c. */
    public static boolean contains(CharSequence s, char c) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first index at or after startIndex where other occurs in s, or -1. ignoreCase compares
     * char by char as String.regionMatches(true, ...) does.
     */
    public static int indexOf(CharSequence s, String other, int startIndex, boolean ignoreCase) {
        if (!ignoreCase && s instanceof String) {
            return ((String) s).indexOf(other, startIndex);
        }
        String text = s.toString();
        int from = Math.max(startIndex, 0);
        for (int index = from; index <= text.length() - other.length(); index++) {
            if (text.regionMatches(ignoreCase, index, other, 0, other.length())) {
                return index;
            }
        }
        return -1;
    }

    /** The first n chars of s (all of s when shorter). */
    public static String take(int n, String s) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        return s.substring(0, Math.min(n, s.length()));
    }

    /** The same as take: the first n chars of s. */
    public static String truncate(int n, String s) {
        return take(n, s);
    }

    /** The last n chars of s (all of s when shorter). */
    public static String takeLast(int n, String s) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        int length = s.length();
        return s.substring(length - Math.min(n, length));
    }

    /** s without its last char; "" stays "". */
    public static String dropLastChar(String s) {
        return s.substring(0, Math.max(s.length() - 1, 0));
    }

    /** The part of s before the first delimiter, or all of s when there is none. */
    public static String substringBefore(String s, char delimiter) {
        int index = s.indexOf(delimiter);
        return index == -1 ? s : s.substring(0, index);
    }

    /** The part of s before the last delimiter, or all of s when there is none. */
    public static String substringBeforeLast(String s, char delimiter) {
        int index = s.lastIndexOf(delimiter);
        return index == -1 ? s : s.substring(0, index);
    }

    /** a + b + c. */
    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    /** a + b + c. */
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** prefix followed by the decimal value, e.g. "download HTTP 404". */
    public static String concatPrefix(int value, String prefix) {
        return prefix + value;
    }
}
