// Stand-in for media3 StuckPlayerException: the player made no progress for timeoutMs.
package unnamed;

public final class PollCallback extends IllegalStateException {
    /** 2 = stuck playing (position unchanged while playing). */
    public final int stuckType;
    public final int timeoutMs;

    public PollCallback(int stuckType, int timeoutMs) {
        super("Player stuck (type " + stuckType + ") for " + timeoutMs + " ms");
        this.stuckType = stuckType;
        this.timeoutMs = timeoutMs;
    }
}
