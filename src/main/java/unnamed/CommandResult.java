package unnamed;

/** The outcome of one server command, reported in the next heartbeat ("commandResults"). */
public final class CommandResult {
    public final String id;
    public final boolean ok;
    public final String message;
    /** Megabytes freed (clear-cache only), else null. */
    public final Number freedMb;

    public CommandResult(String id, boolean ok, String message, Number freedMb) {
        this.id = id;
        this.ok = ok;
        this.message = message;
        this.freedMb = freedMb;
    }

    @Override
    public String toString() {
        return "CommandResult(" + id + ", " + ok + ", " + message + ")";
    }
}
