package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Reads the log file's text for the upload (kind 0). The older generation (NAME.1), when there is
 * one, comes first, so a fresh rotation does not hide the recent past.
 */
public final class LogReader implements Callable<String> {
    public final int kind;
    public final File file;

    public LogReader(int kind, File file) {
        this.kind = kind;
        this.file = file;
    }

    @Override
    public String call() throws IOException {
        StringBuilder text = new StringBuilder();
        File older = new File(file.getPath() + ".1");
        if (older.isFile()) {
            text.append(new String(Files.readAllBytes(older.toPath()), StandardCharsets.UTF_8));
        }
        if (file.isFile()) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }
}
