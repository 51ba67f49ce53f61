/*
 * Detects a stall: while the player is playing, it records the period, ad indexes and position,
 * then keeps scheduler message 2 queued for intervalMs. If a later call finds all of these
 * unchanged and the interval has passed, it submits command 2 with a PollCallback to the command
 * queue. pending marks that a baseline is recorded and message 2 is queued.
 */
package unnamed;

import android.os.SystemClock;

import java.util.Objects;

public final class PositionPoller {
    public boolean pending;
    public long lastCheckTime;
    public Object lastMediaItem;
    public int lastWindowIndex;
    public int lastPeriod;
    public long lastPosition;

    public final int intervalMs;
    public final PlaybackHost owner;

    public PositionPoller(PlaybackHost owner, int intervalMs) {
        this.owner = owner;
        this.intervalMs = intervalMs;
    }

    // Reports a timeout when the position stays unchanged for a whole interval while playing.
    public final void pollPosition() {
        PlaybackHost controller = this.owner;
        i70 scheduler = controller.scheduler;
        PlayerClock playerClock = controller.player;
        // Any state but 3, or a paused play-when-ready, drops the queued message and the baseline.
        if (playerClock.getPlaybackState() != 3 || !playerClock.getPlayWhenReady()) {
            if (this.pending) {
                scheduler.removeMessages(2);
            }
            this.pending = false;
            return;
        }
        // Called before reading playbackInfo directly.
        playerClock.checkThread();
        if (playerClock.lastInfo.suppressionReason != 0) {
            if (this.pending) {
                scheduler.removeMessages(2);
            }
            this.pending = false;
            return;
        }
        Timeline timeline = playerClock.getTimeline();
        Object mediaItem = timeline.isEmpty() ? null : timeline.getUidOfPeriod(playerClock.getPeriodIndex());
        int adGroupIndex = playerClock.getAdGroupIndex();
        int adIndex = playerClock.getAdIndexInAdGroup();
        long position = playerClock.getPosition();
        // Outside ads the position becomes period-relative by subtracting the period's window
        // offset, converted from microseconds to milliseconds.
        if (mediaItem != null && adGroupIndex == -1) {
            position -= Constants.usToMs(timeline.getPeriodByUid(mediaItem, controller.period).positionInWindowUs);
        }
        long now = SystemClock.elapsedRealtime();
        int interval = this.intervalMs;
        // lastWindowIndex holds the ad group index and lastPeriod the ad index; any change starts
        // a new baseline and requeues message 2.
        if (!this.pending || !Objects.equals(mediaItem, this.lastMediaItem) || adGroupIndex != this.lastWindowIndex || adIndex != this.lastPeriod || position != this.lastPosition) {
            this.pending = true;
            this.lastCheckTime = now;
            this.lastMediaItem = mediaItem;
            this.lastWindowIndex = adGroupIndex;
            this.lastPeriod = adIndex;
            this.lastPosition = position;
            scheduler.removeMessages(2);
            scheduler.a.sendEmptyMessageDelayed(2, interval);
            return;
        }
        // With a 1000 ms interval and a baseline taken at 5000 ms, an unchanged call at 6000 ms
        // submits; at 5999 ms it does not.
        if (now - this.lastCheckTime >= interval) {
            CommandQueue commandQueue = controller.commandQueue;
            PollCallback pollCallback = new PollCallback(2, interval);
            commandQueue.target.submit(new Command(2, pollCallback, 1003));
        }
    }

}
