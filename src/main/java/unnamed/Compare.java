package unnamed;

/**
 * Null-safe equality and int comparison (Kotlin's Intrinsics.areEqual / Intrinsics.compare).
 * The one equality helper of the app: c, equal and isEqual are the names other callers use for
 * areEqual.
 */
public final class Compare {
    private Compare() {
    }

    /** True when both are null, or when a.equals(b). */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equal(Object a, Object b) {
        return areEqual(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return areEqual(a, b);
    }

    /** -1, 0 or 1 as a is less than, equal to or greater than b. */
    public static int compare(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
