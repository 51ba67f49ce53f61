/*
 * String helpers over java.lang.String: region and prefix matching with optional case folding, a
 * suffix test, repeating a string a given number of times, and replacing every occurrence of a
 * substring. The getClass() calls on arguments make a null argument fail at once with
 * NullPointerException. equalsIgnoreCase instead returns false for a null receiver. The
 * case-insensitive paths of startsWith and startsWithAt both go through regionMatches.
 */
package unnamed;

public abstract class StringFunctionsKt extends StringsBase {
    public static boolean equalsIgnoreCase(String text, String other) {
        // A null text gives false, and so does a null other, since String.equalsIgnoreCase(null)
        // is false.
        return text == null ? false : text.equalsIgnoreCase(other);
    }

    public static boolean regionMatches(String text, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        text.getClass();

        other.getClass();
        // Both branches call String.regionMatches; the case-sensitive one uses the overload
        // without the flag.
        if (!ignoreCase) {
            return text.regionMatches(thisOffset, other, otherOffset, length);
        } else {
            return text.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
        }
    }

    public static String repeat(int i, String n) {
        String str;
        if (i < 0) {
            // A negative count is handed to Checks.checkArgument with the count; if that
            // call returns, the result is null.
            Checks.checkArgument("Count 'n' must be non-negative, but was ", i, 46);
            str = null;
        } else {
            switch (i) {
                case 0:
                    str = "";
                    break;
                case 1:
                    str = n.toString();
                    break;
                default:
                    int length;
                    // For counts of 2 or more, the work depends on the length of n: an empty n
                    // gives "", one character fills a char array, and longer strings are appended
                    // count times.
                    switch (n.length()) {
                        case 0:
                            str = "";
                            break;
                        case 1:
                            char c = n.charAt(0);
                            length = i;
                            char[] chars = new char[length];

                            for (int index = 0; index < length; ++index) {
                                chars[index] = c;
                            }

                            str = new String(chars);
                            break;
                        default:
                            // The capacity is exactly the result length; for example, "ab" with
                            // count 3 gives capacity 6 and "ababab".
                            StringBuilder builder = new StringBuilder(n.length() * i);

                            // Here length counts the appends made so far; the loop stops after the
                            // i-th append.
                            length = 1;
                            if (1 <= i) {
                                while (true) {
                                    builder.append((CharSequence) n);
                                    if (length == i) {
                                        break;
                                    }
                                    ++length;
                                }
                            }

                            str = builder.toString();
                    }
            }
        }

        return str;
    }

    public static String replace(String str, String oldValue, String newValue) {
        str.getClass();

        int index = StringUtils.indexOf(str, oldValue, 0, false);
        if (index < 0) {
            return str;
        } else {
            int oldValueLength = oldValue.length();
            // The step is at least 1, so an empty oldValue, whose length would give a step of
            // zero, still moves the search forward.
            int searchStep = oldValueLength >= 1 ? oldValueLength : 1;

            int newLengthHint = str.length() - oldValueLength + newValue.length();
            // The capacity hint allows for a single replacement; a negative hint means int
            // overflow and is reported as OutOfMemoryError.
            if (newLengthHint < 0) {
                throw new OutOfMemoryError();
            } else {
                StringBuilder buf;
                int copyFrom = 0;
                // Example: replace("a-b-c", "-", "+") finds 1 and appends "a+" (copyFrom 2), finds
                // 3 and appends "b+" (copyFrom 4), finds no more, and the tail "c" gives "a+b+c".
                for (buf = new StringBuilder(newLengthHint); index >= 0; index = StringUtils.indexOf(str, oldValue, index + searchStep, false)) {
                    buf.append(str, copyFrom, index).append(newValue);
                    copyFrom = index + oldValueLength;
                    // A match at or past the end of str stops the loop, so the search never starts
                    // beyond str.length().
                    if (index >= str.length()) {
                        break;
                    }
                }

                buf.append(str, copyFrom, str.length());
                return buf.toString();
            }
        }
    }

    public static boolean startsWithAt(int startIndex, String str, String prefix, boolean ignoreCase) {
        str.getClass();

        if (!ignoreCase) {
            // The case-sensitive path tests the prefix at startIndex with
            // String.startsWith(prefix, offset). The other path compares the whole prefix from
            // that index.
            return str.startsWith(prefix, startIndex);
        } else {
            return regionMatches(str, startIndex, prefix, 0, prefix.length(), ignoreCase);
        }
    }

    public static boolean startsWith(String str, String prefix, boolean ignoreCase) {
        str.getClass();

        if (!ignoreCase) {
            return str.startsWith(prefix);
        } else {
            return regionMatches(str, 0, prefix, 0, prefix.length(), ignoreCase);
        }
    }

    /**
     * Null str fails with NullPointerException; a null suffix is left to String.endsWith.
     */
    public static boolean endsWith(String str, String suffix) {
        str.getClass();

        return str.endsWith(suffix);
    }
}
