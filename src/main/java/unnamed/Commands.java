package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs shell commands for the controller (display rotation, sleep, logcat, root checks). */
public final class Commands {
    /** The "done" value of steps that give nothing back (Kotlin's Unit). */
    public static final Object UNIT = kotlin.Unit.INSTANCE;

    /** Output beyond this many bytes is dropped (logcat dumps stay bounded). */
    private static final int MAX_OUTPUT = 4 * 1024 * 1024;

    private Commands() {
    }

    /**
     * Runs {@code argv} with stderr merged into stdout, waits at most {@code timeoutSeconds} and
     * gives the exit code and output. Throws IOException when the command cannot start or times out
     * (it is then killed).
     */
    public static ShellResult run(List<String> argv, long timeoutSeconds) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(argv).redirectErrorStream(true).start();
        process.getOutputStream().close();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> drain(process.getInputStream(), buffer), "command-output");
        reader.setDaemon(true);
        reader.start();
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("timeout after " + timeoutSeconds + " s: " + argv);
        }
        reader.join(2000L);
        String output;
        synchronized (buffer) {
            output = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
        return new ShellResult(process.exitValue(), output);
    }

    private static void drain(InputStream in, ByteArrayOutputStream buffer) {
        byte[] chunk = new byte[8192];
        try {
            int read;
            while ((read = in.read(chunk)) >= 0) {
                synchronized (buffer) {
                    if (buffer.size() + read <= MAX_OUTPUT) {
                        buffer.write(chunk, 0, read);
                    }
                }
            }
        } catch (IOException ignored) {
            // The process ended or was killed.
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing left to read
            }
        }
    }
}
