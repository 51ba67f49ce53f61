package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Root access through su. {@link #command()} gives the prefix that runs one shell line as root
 * (the line is appended as the last argument), or null when the box has no working su.
 */
public final class RootShell {
    public static final RootShell INSTANCE = new RootShell();

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su",
            "/vendor/bin/su", "/debug_ramdisk/su"};

    /** The found su binary; "" once the check failed; null until checked. */
    private volatile String su;

    private RootShell() {
    }

    /** ["su", "-c"] (with the found su's path) when su works, else null. Checked once. */
    public List<String> command() {
        String path = su;
        if (path == null) {
            synchronized (this) {
                path = su;
                if (path == null) {
                    path = probe();
                    su = path;
                }
            }
        }
        return path.isEmpty() ? null : Arrays.asList(path, "-c");
    }

    /** Finds su and checks that it really gives uid 0. */
    private static String probe() {
        for (String candidate : SU_PATHS) {
            File file = new File(candidate);
            if (!file.isFile()) {
                continue;
            }
            try {
                ShellResult result = Commands.run(Arrays.asList(candidate, "-c", "id"), 15L);
                if (result.exitCode == 0 && result.output.contains("uid=0")) {
                    return candidate;
                }
            } catch (Exception e) {
                AppLog.write('I', "root: " + candidate + " does not work (" + e.getMessage() + ")", null);
            }
        }
        return "";
    }
}
