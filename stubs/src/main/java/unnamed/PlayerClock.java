// Stand-in for media3 ExoPlayerImpl: the playback state PositionPoller reads and the
// playback-info bookkeeping MultiTaskRunnable kind 11 does.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class PlayerClock {
    // Player state (PositionPoller).
    /** 1 idle, 2 buffering, 3 ready, 4 ended. */
    public int playbackState = 1;
    public boolean playWhenReady;
    public int periodIndex;
    /** -1 outside ads. */
    public int adGroupIndex = -1;
    public int adIndexInAdGroup = -1;
    public long positionMs;
    /** The thread the player must be used on; null allows any. */
    public Thread applicationThread;
    /** The error the player stopped with, if any. */
    public Command playerError;

    // Playback-info bookkeeping (MultiTaskRunnable kind 11).
    public PlaybackInfo lastInfo = new PlaybackInfo();
    public int pendingCount;
    public int pendingIndex;
    public boolean hasPendingSeek;
    /** Masking window index, used while the timeline is empty. */
    public int lastWindowIndex = -1;
    public long lastPositionMs;
    /** Media source holder snapshots (Window). */
    public final List windows = new ArrayList();
    public final Period period = new Period();
    /** Window index within a non-empty timeline. */
    public int windowIndex;
    public int playbackInfoUpdates;
    public boolean lastPositionDiscontinuity;

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** verifyApplicationThread */
    public void checkThread() {
        if (applicationThread != null && Thread.currentThread() != applicationThread) {
            throw new IllegalStateException("Player is accessed on the wrong thread");
        }
    }

    public Timeline getTimeline() {
        return lastInfo.timeline;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int getAdGroupIndex() {
        return adGroupIndex;
    }

    public int getAdIndexInAdGroup() {
        return adIndexInAdGroup;
    }

    /** Current position in ms. */
    public long getPosition() {
        return positionMs;
    }

    public int currentWindowIndex() {
        return lastInfo.timeline == null || lastInfo.timeline.isEmpty() ? lastWindowIndex : windowIndex;
    }

    /** updatePlaybackInfo: takes the new info as the current one. */
    public void notifyPlaybackInfo(PlaybackInfo info, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityWindowStartPositionUs, int oldMaskingWindowIndex) {
        lastInfo = info;
        lastPositionDiscontinuity = positionDiscontinuity;
        playbackInfoUpdates++;
    }

    /** Stops the player with the given error (state idle). */
    public void submit(Command error) {
        playerError = error;
        playbackState = 1;
    }
}
