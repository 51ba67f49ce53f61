package unnamed;

import java.util.List;

/**
 * The server's answer to a heartbeat: its clock (0 when absent), the current manifest version
 * (null when absent) and the commands to run.
 */
public final class HeartbeatResponse {
    public final long serverTime;
    public final String version;
    public final List<ServerCommand> commands;

    public HeartbeatResponse(long serverTime, String version, List<ServerCommand> commands) {
        this.serverTime = serverTime;
        this.version = version;
        this.commands = commands;
    }
}
