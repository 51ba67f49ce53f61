/*
 * A SubtitleTimeline that delegates to a base timeline shifted by offsetUs: lookups subtract the
 * offset from incoming times, and returned event times have it added back. Instances are reused:
 * release resets the object or hands it to the owner that made it. So base must be set before any
 * query, and reset clears it again.
 */
package unnamed;

import java.util.List;

public final class OffsetSubtitleTimeline extends TimelineBase implements SubtitleTimeline {
    public SubtitleTimeline base;
    public long offsetUs;
    public final int poolKind;
    public Object pool;

    public OffsetSubtitleTimeline() {
        // Kind 0 expects pool to be assigned later to a ValueHolder whose value is a
        // SimpleDecoder.
        this.poolKind = 0;
    }

    public OffsetSubtitleTimeline(TimelineOwner pool) {
        super();
        this.poolKind = 1;
        this.pool = pool;
    }

    @Override
    public final int indexForTime(long timeUs) {
        SubtitleTimeline subtitleTimeline = this.base;
        // Throws NullPointerException if called before base is assigned or after reset.
        subtitleTimeline.getClass();
        return subtitleTimeline.indexForTime(timeUs - this.offsetUs);
    }

    @Override
    public final long timeUsForIndex(int index) {
        SubtitleTimeline subtitleTimeline = this.base;
        subtitleTimeline.getClass();
        // Example: with offsetUs 1,000,000 and a base event time of 500,000, this returns
        // 1,500,000.
        return subtitleTimeline.timeUsForIndex(index) + this.offsetUs;
    }

    @Override
    public final List cuesAt(long timeUs) {
        SubtitleTimeline subtitleTimeline = this.base;
        subtitleTimeline.getClass();
        return subtitleTimeline.cuesAt(timeUs - this.offsetUs);
    }

    @Override
    public final void reset() {
        // Clears the inherited TimelineBase fields as well as base; offsetUs and pool keep their
        // values.
        this.eventCount = 0;
        this.lastTimeUs = 0L;
        this.hasEnded = false;
        this.base = null;
    }

    @Override
    public final int eventTimeCount() {
        SubtitleTimeline subtitleTimeline = this.base;
        subtitleTimeline.getClass();
        return subtitleTimeline.eventTimeCount();
    }

    @Override
    public final void release() {
        switch (this.poolKind) {
            case 0:
                // Kind 0 resets itself and goes back on the decoder's availableOutputBuffers list;
                // kind 1 lets the TimelineOwner recycle it.
                SimpleDecoder decoder = (SimpleDecoder) ((ValueHolder) this.pool).value;
                reset();
                decoder.availableOutputBuffers.add(this);
                return;
            default:
                ((TimelineOwner) this.pool).recycle(this);
                return;
        }
    }
}
