/*
 * Holds the offset bounds and speed bounds of a stream between startTime and endTime, plus offsets
 * derived from them. updateTargetOffset folds targetOffset, minOffset, maxOffset and
 * liveEdgeOffset into currentOffset. Every offset starts as the unset marker, and speed starts at
 * 1 within the bounds 0.97 to 1.03.
 */
package unnamed;

/**
 * Offsets and playback speed bounds of a stream; -9223372036854775807L marks an unset offset.
 */
public final class TimelineState {

    public final long startTime, endTime;

    public long targetOffset;

    public long minOffset, maxOffset;

    public long liveEdgeOffset;

    public float minSpeed;
    public float maxSpeed;

    public float speed;

    public TimelineState(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        targetOffset = minOffset = maxOffset = liveEdgeOffset = -9223372036854775807L;
        minSpeed = 0.97f;
        maxSpeed = 1.03f;
        speed = 1f;
        lastSyncTime = currentOffset = pendingOffset = offsetSnapshot = seekTarget = -9223372036854775807L;
    }

    public long lastSyncTime;

    public long currentOffset;

    public long pendingOffset;

    public long offsetSnapshot;

    public long seekTarget;

    /**
     * Recomputes currentOffset: unset without a targetOffset, minOffset when that is set,
     * else targetOffset raised to maxOffset and capped at liveEdgeOffset. A change resets
     * the offsets that depend on it.
     */
    public void updateTargetOffset() {
        long clockOffset = targetOffset;
        long next;
        if (clockOffset == -9223372036854775807L)
            next = -9223372036854775807L;
        else if (minOffset != -9223372036854775807L)
            next = minOffset;
        else {
            if (maxOffset != -9223372036854775807L && clockOffset < maxOffset)
                clockOffset = maxOffset;
            long live = liveEdgeOffset;
            // For example, with targetOffset 5000, maxOffset 8000 and liveEdgeOffset 7000, the
            // value is raised to 8000 and then capped at 7000.
            next = live == -9223372036854775807L || clockOffset <= live ? clockOffset : live;
        }

        // An unchanged result keeps pendingOffset, offsetSnapshot, seekTarget and lastSyncTime as
        // they are.
        if (currentOffset == next) return;
        currentOffset = next;
        // A new value is copied to pendingOffset, and the snapshot, seek target and sync time go
        // back to unset.
        pendingOffset = next;
        offsetSnapshot = seekTarget = lastSyncTime = -9223372036854775807L;
    }
}
