/*
 * A snapshot of what the status dots and the brand screen show (BoxController.buildStatus):
 * network, server contact times (elapsedRealtime), a running save, clock and timezone offsets.
 * Compared by value so the dots redraw only on a change.
 */
package unnamed;

public final class BoxStatus {

    /** The active network offers internet access. */
    public final boolean online;
    /** Last good heartbeat (elapsedRealtime ms, 0 = never). */
    public final long stateSince;
    /** Last failed heartbeat (elapsedRealtime ms, 0 = never). */
    public final long lastUpdate;
    public final boolean hasActiveDownload;
    /** Server time minus box time, in ms. */
    public final long clockOffset;
    /** This box's timezone offset now, in ms. */
    public final int tzOffset;
    /** The schedule's timezone offset now, in ms; null when the manifest names none. */
    public final Integer scheduleTzOffset;
    /** When the snapshot was taken (elapsedRealtime ms). */
    public final long elapsedRealtime;

    public BoxStatus(boolean online, long stateSince, long lastUpdate, boolean hasActiveDownload, long clockOffset,
            int tzOffset, Integer scheduleTzOffset, long elapsedRealtime) {
        this.online = online;
        this.stateSince = stateSince;
        this.lastUpdate = lastUpdate;
        this.hasActiveDownload = hasActiveDownload;
        this.clockOffset = clockOffset;
        this.tzOffset = tzOffset;
        this.scheduleTzOffset = scheduleTzOffset;
        this.elapsedRealtime = elapsedRealtime;
    }

    /** Server contact within the last 75 s, and no failed heartbeat since. */
    public boolean serverReached() {
        return stateSince > 0L && elapsedRealtime - stateSince < 75_000L && lastUpdate <= stateSince;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BoxStatus)) return false;
        BoxStatus o = (BoxStatus) other;
        return online == o.online && stateSince == o.stateSince && lastUpdate == o.lastUpdate
                && hasActiveDownload == o.hasActiveDownload && clockOffset == o.clockOffset
                && tzOffset == o.tzOffset && ObjectUtils.areEqual(scheduleTzOffset, o.scheduleTzOffset)
                && elapsedRealtime == o.elapsedRealtime;
    }

    @Override
    public int hashCode() {
        int h = online ? 1 : 0;
        h = h * 31 + Long.hashCode(stateSince);
        h = h * 31 + Long.hashCode(lastUpdate);
        h = h * 31 + (hasActiveDownload ? 1 : 0);
        h = h * 31 + Long.hashCode(clockOffset);
        h = h * 31 + tzOffset;
        h = h * 31 + (scheduleTzOffset == null ? 0 : scheduleTzOffset.hashCode());
        return h * 31 + Long.hashCode(elapsedRealtime);
    }

    @Override
    public String toString() {
        return "BoxStatus(online=" + online + ", stateSince=" + stateSince + ", lastUpdate=" + lastUpdate
                + ", hasActiveDownload=" + hasActiveDownload + ", clockOffset=" + clockOffset + ", tzOffset=" + tzOffset
                + ", scheduleTzOffset=" + scheduleTzOffset + ", elapsedRealtime=" + elapsedRealtime + ")";
    }
}
