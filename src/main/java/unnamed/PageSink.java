/*
 * Small jobs handed to other parts, chosen by kind:
 *   0 (BoxController, MediaItem2)  Holder: the player gave up on a file; check it and fetch it again if damaged
 *   3 (BoxController, SessionSpec) Holder: open a remote session when the poller is not active yet
 *   4 (BoxController, device token) Action: a finished screenshot frame, uploaded from the worker
 *   9 (BoxInfoOverlay, TextView)   Action: a new volume level from the panel's step buttons
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class PageSink implements Holder, Action {
    public final Object owner;
    public final Object target;
    public final int kind;

    public PageSink(Object owner, Object target, int kind) {
        this.owner = owner;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        BoxController controller = (BoxController) owner;
        switch (kind) {
            case 0:
                checkBadFile(controller, (MediaItem2) target);
                break;
            case 3:
                openSession(controller, (SessionSpec) target);
                break;
            default:
                throw new IllegalStateException("PageSink kind " + kind + " takes an argument");
        }
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 4: {
                BoxController controller = (BoxController) owner;
                controller.worker.execute(new ReportTask(controller, (String) target, (Bitmap) value));
                break;
            }
            case 9:
                BoxInfoOverlay.onVolumeChanged((BoxInfoOverlay) owner, ((Number) value).intValue(), (TextView) target);
                break;
            default:
                throw new IllegalStateException("PageSink kind " + kind + " takes no argument");
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * A file the player could not show: when its bytes no longer match the sha256 it was fetched
     * with, it is deleted and a sync fetches it again; an intact file stays (the player sets it aside).
     */
    private static void checkBadFile(BoxController controller, MediaItem2 item) {
        DownloadManager store = controller.scheduleStore;
        File file;
        try {
            file = store.fileFor(item);
        } catch (IllegalArgumentException e) {
            controller.logProblem(item.mediaId, "bad file: " + e.getMessage());
            return;
        }
        if (!file.isFile()) {
            controller.logProblem(item.mediaId, "bad file: missing, fetching it again");
            controller.requestSync();
            return;
        }
        String actual;
        try {
            actual = sha256(file);
        } catch (IOException e) {
            actual = null;
        }
        if (actual != null && actual.equalsIgnoreCase(item.sha256)) {
            controller.logProblem(item.mediaId, "bad file: the file is intact but cannot be shown on this box");
            return;
        }
        if (file.delete()) {
            controller.logProblem(item.mediaId, "bad file: damaged on disk, deleted to fetch it again");
            controller.requestSync();
        } else {
            controller.logProblem(item.mediaId, "bad file: damaged on disk and cannot be deleted");
        }
    }

    private static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    /**
     * Opens the session over adb's TCP port, read fresh from the adb report. When adbd does not
     * listen on TCP and the box has root, adb over TCP is turned on first (the usual port 5555, adbd
     * restarted) and the report read again; the poller reports a failed command when the box still
     * has no adb over TCP.
     */
    private static void openSession(BoxController controller, SessionSpec spec) {
        controller.reportAdbStatus();
        java.util.List<String> root = controller.tcpPort <= 0 && Compare.areEqual(controller.rootAllowed, Boolean.TRUE)
                ? RootShell.INSTANCE.command() : null;
        if (root != null) {
            try {
                ShellResult result = Commands.run(Lists.plus(root, "setprop service.adb.tcp.port 5555; stop adbd; start adbd"), 20L);
                if (result.exitCode != 0) {
                    AppLog.write('W', "remote session: adb over TCP could not be turned on: " + result.output, null);
                }
            } catch (Exception e) {
                AppLog.write('W', "remote session: adb over TCP could not be turned on", e);
            }
            controller.reportAdbStatus();
        }
        controller.poller.open(spec, controller.tcpPort);
    }
}
