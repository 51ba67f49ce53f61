package unnamed;

/**
 * Base of the string helpers (Kotlin's StringNumberConversions part of StringsKt): StringFunctionsKt
 * extends it, and StringUtils, the one class callers use, extends StringFunctionsKt.
 */
public abstract class StringsBase {
    protected StringsBase() {
    }

    /** The decimal int in s, or null when s is null, not a number or out of int range. */
    public static Integer toIntOrNull(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
