/*
 * Kotlin intrinsics the activity and the pairing view use: null-safe equality, the lateinit
 * failure and a lower bound for floats.
 */
package unnamed;

import kotlin.UninitializedPropertyAccessException;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equals (Intrinsics.areEqual). */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Fails the way reading an unset Kotlin lateinit property does. */
    public static void throwUninitialized(String propertyName) {
        throw new UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
    }

    /** value, but at least minimum (coerceAtLeast). */
    public static float clamp(float value, float minimum) {
        return value < minimum ? minimum : value;
    }
}
