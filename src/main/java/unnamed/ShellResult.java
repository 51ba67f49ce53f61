package unnamed;

/** The outcome of a shell command: its exit code and its output (stdout and stderr merged). */
public final class ShellResult {
    public final int exitCode;
    public final String output;

    public ShellResult(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    @Override
    public String toString() {
        return "exit " + exitCode + ": " + output;
    }
}
