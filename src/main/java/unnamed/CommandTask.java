/*
 * Runs a server command that takes a while, off the tick's thread: 1 reboots the box (own thread),
 * 0 clears the cached data (worker). Outcomes go out as CommandResults with the next heartbeat.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CommandTask implements Runnable {
    public final BoxController controller;
    public final ServerCommand command;
    public final int kind;

    public CommandTask(BoxController controller, ServerCommand command, int kind) {
        this.controller = controller;
        this.command = command;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 1) {
                reboot();
            } else {
                clearCache();
            }
        } catch (Exception e) {
            String message = e.getMessage();
            report(false, command.type + ": " + (message != null ? message : e.getClass().getSimpleName()), null);
        }
    }

    private void report(boolean ok, String message, Number freedMb) {
        new BoxTaskDispatcher(controller, 6).invoke(new CommandResult(command.id, ok, message, freedMb));
    }

    /** Reboots through root; plays and errors are saved first, since the process ends with the box. */
    private void reboot() throws Exception {
        List<String> root = RootShell.INSTANCE.command();
        if (root == null) {
            report(false, "reboot: no root on this box", null);
            return;
        }
        AppLog.write('I', "reboot command", null);
        controller.savePlays(true);
        controller.saveErrors();
        ArrayList<String> argv = new ArrayList<>(root);
        argv.add("reboot");
        ShellResult result = Commands.run(argv, 30L);
        // Still here: the reboot did not happen.
        String output = result.output == null ? "" : result.output.trim();
        report(false, "reboot: failed (exit " + result.exitCode + (output.isEmpty() ? "" : ", " + output) + ")", null);
    }

    /**
     * Deletes what can be fetched again: the cache directory (update APKs), the widget pages,
     * unfinished downloads and media files that neither the current nor the previous manifest names.
     */
    private void clearCache() {
        long freed = 0L;
        File cache = controller.app.getCacheDir();
        freed += deleteChildren(cache);
        freed += deleteChildren(controller.widgetDir);
        DownloadManager store = controller.scheduleStore;
        File[] media = store.dir.listFiles();
        if (media != null) {
            for (File file : media) {
                if (file.isFile() && file.getName().endsWith(".part")) {
                    long size = file.length();
                    if (file.delete()) {
                        freed += size;
                    }
                }
            }
        }
        long before = BoxController.sizeOf(store.dir);
        store.removeStaleFiles(Arrays.asList(store.current, store.activeManifest));
        freed += Math.max(0L, before - BoxController.sizeOf(store.dir));
        long freedMb = freed / 1_048_576L;
        AppLog.write('I', "clear-cache: freed " + freed + " bytes", null);
        report(true, "clear-cache: freed " + freedMb + " MB", freedMb);
    }

    /** Deletes everything below dir (dir itself stays) and gives the bytes freed. */
    private static long deleteChildren(File dir) {
        long freed = 0L;
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return 0L;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                freed += deleteChildren(child);
                child.delete();
            } else {
                long size = child.length();
                if (child.delete()) {
                    freed += size;
                }
            }
        }
        return freed;
    }
}
