// Stand-in for media3 StuckPlayerDetector (the owner PositionPoller checks for): its handler, player,
// scratch period and error callback.
package unnamed;

public final class PlaybackHost {
    /** Handler whose message 2 re-runs the check. */
    public final i70 scheduler;
    public final PlayerClock player;
    /** Scratch period for Timeline.getPeriodByUid. */
    public final Period period;
    public final CommandQueue commandQueue;

    public PlaybackHost(i70 scheduler, PlayerClock player, Period period, CommandQueue commandQueue) {
        this.scheduler = scheduler;
        this.player = player;
        this.period = period;
        this.commandQueue = commandQueue;
    }
}
