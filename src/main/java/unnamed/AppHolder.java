/*
 * The same app-wide access as ServiceLocator for the panel and the tick (requireBox, the network
 * JSON), plus two collection helpers the heartbeat uses (Kotlin toList and mapCapacity).
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public final class AppHolder {

    private AppHolder() {
    }

    /** The shared BoxController (= ServiceLocator.get()). */
    public static BoxController requireBox() {
        return ServiceLocator.get();
    }

    /** The active network as {type, ssid, signal, ip}. */
    public static JSONObject networkState(Context context) {
        return Connectivity.networkState(context);
    }

    /** Same as networkState; the panel's name for it. */
    public static JSONObject networkInfo(Context context) {
        return Connectivity.networkState(context);
    }

    /** A new list of the elements of an array or an Iterable, in order. */
    public static List toList(Object source) {
        if (source == null) {
            return new ArrayList();
        }
        if (source instanceof Object[]) {
            return new ArrayList(Arrays.asList((Object[]) source));
        }
        if (source instanceof Collection) {
            return new ArrayList((Collection) source);
        }
        ArrayList list = new ArrayList();
        for (Object element : (Iterable) source) {
            list.add(element);
        }
        return list;
    }

    /** HashMap capacity that holds expectedSize entries without a rehash (Kotlin mapCapacity). */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) (expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }
}
