package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's file log (files/logs/app.log, with one older generation app.log.1). Every line also goes
 * to logcat under the app's tag. Writes happen in order on {@link #executor}; the "logs" command
 * reads the file on the same executor and uploads it.
 */
public final class AppLog {
    /** Logcat tag of the app (the crash report tells the app's own lines by it). */
    public static final String TAG = "IxtaNixBox";
    /** A file larger than this is moved to app.log.1 before the next line. */
    public static final long MAX_BYTES = 512L * 1024;

    /** The log directory; null until {@link #init} ran. */
    public static volatile File dir;
    /** The current log file; null until {@link #init} ran. */
    public static volatile File logFile;
    /** The log's own thread: writes, rotation and the reads for the upload. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AppLog() {
    }

    /** Puts the log below the app's files directory. */
    public static void init(File filesDir) {
        File logs = new File(filesDir, "logs");
        logs.mkdirs();
        dir = logs;
        logFile = new File(logs, "app.log");
    }

    /** Writes one entry: level letter (V, D, I, W, E), message and an optional stack trace. */
    public static void write(char level, String message, Throwable error) {
        String text = String.valueOf(message);
        if (error != null) {
            text = text + "\n" + stackTrace(error);
        }
        try {
            Log.println(priority(level), TAG, text);
        } catch (RuntimeException ignored) {
            // logcat is best effort (plain JVM without Android).
        }
        final File file = logFile;
        if (file == null) {
            return;
        }
        final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date())
                + " " + level + " " + text + "\n";
        try {
            executor.execute(() -> append(file, line));
        } catch (RuntimeException ignored) {
            // The executor is gone only while the process ends.
        }
    }

    /** An error line without a stack trace. */
    public static void error(String message) {
        write('E', message, null);
    }

    private static void append(File file, String line) {
        try {
            if (file.length() > MAX_BYTES) {
                File old = new File(file.getPath() + ".1");
                old.delete();
                file.renameTo(old);
            }
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write the log file", e);
        }
    }

    private static String stackTrace(Throwable error) {
        StringWriter out = new StringWriter();
        error.printStackTrace(new PrintWriter(out));
        return out.toString().trim();
    }

    private static int priority(char level) {
        switch (level) {
            case 'V':
                return Log.VERBOSE;
            case 'D':
                return Log.DEBUG;
            case 'W':
                return Log.WARN;
            case 'E':
                return Log.ERROR;
            case 'F':
                return Log.ASSERT;
            default:
                return Log.INFO;
        }
    }
}
