package unnamed;

import android.provider.Settings;

import com.ixtanix.box.App;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Capture-free callbacks chosen by kind:
 * 15: connects to the box's own adbd TCP port (argument: the port) and gives the Socket;
 * 16: reads a system property (argument: the name), "" when unset;
 * 17: reads a global setting (argument: the name), null when unset or unreadable.
 */
public final class StaticCallback implements Action {
    public final int kind;

    public StaticCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object argument) {
        switch (kind) {
            case 15:
                return connect(((Number) argument).intValue());
            case 16:
                return systemProperty((String) argument);
            case 17:
                return globalSetting((String) argument);
            default:
                throw new IllegalStateException("no callback of kind " + kind);
        }
    }

    private static Socket connect(int port) {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            return socket;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // not connected
            }
            throw new IllegalStateException("adb connection failed: " + e.getMessage(), e);
        }
    }

    private static String systemProperty(String name) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            Object value = get.invoke(null, name);
            if (value != null && !value.toString().isEmpty()) {
                return value.toString();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // fall back to getprop below
        }
        try {
            ShellResult result = Commands.run(Arrays.asList("getprop", name), 5L);
            return result.exitCode == 0 ? result.output.trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String globalSetting(String name) {
        BoxController box = App.boxState;
        if (box == null) {
            return null;
        }
        try {
            return Settings.Global.getString(box.app.getContentResolver(), name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
