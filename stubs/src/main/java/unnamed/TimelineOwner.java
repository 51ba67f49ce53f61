// Stand-in for media3 SimpleSubtitleDecoder (SimpleDecoder.releaseOutputBuffer): the pool that
// kind-1 OffsetSubtitleTimeline buffers go back to.
package unnamed;

import java.util.ArrayDeque;

public class TimelineOwner {
    /** Free output buffers, most recently released first. */
    public final ArrayDeque<OffsetSubtitleTimeline> availableOutputBuffers = new ArrayDeque<>();

    /** Resets the buffer, returns it to the pool and wakes a waiting decode loop. */
    public synchronized void recycle(OffsetSubtitleTimeline buffer) {
        buffer.reset();
        availableOutputBuffers.addFirst(buffer);
        notifyAll();
    }
}
