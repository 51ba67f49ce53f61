package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rules for the crash and exit reports taken from crash.txt and logcat. */
public final class DefaultErrors {
    /** Log tags of the system's crash and process-death reports. */
    public static final List<String> tags = Collections.unmodifiableList(Arrays.asList(
            "AndroidRuntime", "DEBUG", "libc", "crash_dump", "tombstoned", "ActivityManager",
            "ActivityTaskManager", "lowmemorykiller", "lmkd", "Process", "System.err"));

    /** Parts of lines that are noise in a report and are dropped. */
    public static final List<String> ignored = Collections.unmodifiableList(Arrays.asList(
            "chatty", "Choreographer", "EGL_emulation", "OpenGLRenderer", "StrictMode",
            "hiddenapi", "ViewRootImpl", "InputMethodManager", "AudioTrack", "BufferQueueProducer"));

    /** Longest text of one problem record. */
    public static final int CHUNK = 1800;
    /** Most problem records one report gives. */
    public static final int MAX_CHUNKS = 4;

    private DefaultErrors() {
    }

    /**
     * Cuts a long report into problem records of at most {@link #CHUNK} characters, each starting
     * with {@code prefix} (and "[i/n] " when there are several), cut at line ends where possible.
     * When the text needs more than {@link #MAX_CHUNKS} records, the end is kept if
     * {@code keepEnd} (logcat: the last lines matter) and the start otherwise (a stack trace).
     */
    public static ArrayList<String> wrap(String prefix, String text, boolean keepEnd) {
        String body = text == null ? "" : text.trim();
        int room = Math.max(200, CHUNK - prefix.length() - 8);
        int limit = room * MAX_CHUNKS;
        if (body.length() > limit) {
            body = keepEnd ? "…" + body.substring(body.length() - limit + 1) : body.substring(0, limit - 1) + "…";
        }
        ArrayList<String> pieces = new ArrayList<>();
        int start = 0;
        while (start < body.length()) {
            int end = Math.min(body.length(), start + room);
            if (end < body.length()) {
                int lineEnd = body.lastIndexOf('\n', end);
                if (lineEnd > start + room / 2) {
                    end = lineEnd;
                }
            }
            pieces.add(body.substring(start, end).trim());
            start = end;
            while (start < body.length() && body.charAt(start) == '\n') {
                start++;
            }
        }
        if (pieces.isEmpty()) {
            pieces.add("");
        }
        // Cutting at line ends can give one piece more than the limit.
        while (pieces.size() > MAX_CHUNKS) {
            pieces.remove(keepEnd ? 0 : pieces.size() - 1);
        }
        ArrayList<String> records = new ArrayList<>(pieces.size());
        int count = pieces.size();
        for (int i = 0; i < count; i++) {
            records.add(count > 1 ? prefix + "[" + (i + 1) + "/" + count + "] " + pieces.get(i) : prefix + pieces.get(i));
        }
        return records;
    }
}
