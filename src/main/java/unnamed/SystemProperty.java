/*
 * Reads Android system properties (android.os.SystemProperties is hidden API, so through
 * reflection); used for the debug.vmbox.* switches.
 */
package unnamed;

import java.lang.reflect.Method;

public final class SystemProperty {

    private SystemProperty() {
    }

    /** The property's value, or "" when it is unset or cannot be read. */
    public static String get(String key) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value != null ? (String) value : "";
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }
}
