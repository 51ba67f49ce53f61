// Stand-in for media3 DecoderOutputBuffer (a Buffer): the fields OffsetSubtitleTimeline clears, reset
// and release.
package unnamed;

public abstract class TimelineBase {
    /** Buffer flags / skipped-buffer count. */
    public int eventCount;
    /** timeUs */
    public long lastTimeUs;
    /** shouldBeSkipped / end of stream */
    public boolean hasEnded;

    /** Clears the buffer for reuse. */
    public void reset() {
        eventCount = 0;
        lastTimeUs = 0L;
        hasEnded = false;
    }

    /** Hands the buffer back to its owner. */
    public abstract void release();
}
