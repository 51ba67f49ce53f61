/*
 * App-wide accessor: the shared BoxController made in App.onCreate, plus the small file and
 * network helpers the screens use.
 */
package unnamed;

import android.content.Context;

import com.ixtanix.box.App;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public final class ServiceLocator {

    private ServiceLocator() {
    }

    /** The one BoxController; fails like a Kotlin lateinit when App.onCreate has not run yet. */
    public static BoxController get() {
        BoxController box = App.boxState;
        if (box == null) {
            ObjectUtils.throwUninitialized("boxState");
        }
        return box;
    }

    /** The whole file as UTF-8 text (Kotlin readText: an IOException passes unchecked). */
    public static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw ServiceLocator.<RuntimeException>sneaky(e);
        }
    }

    /** Replaces the file's content with the text in UTF-8 (Kotlin writeText). */
    public static void writeText(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw ServiceLocator.<RuntimeException>sneaky(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** The active network as {type, ssid, signal, ip}; see Connectivity.networkState. */
    public static JSONObject networkState(Context context) {
        return Connectivity.networkState(context);
    }
}
