// Stand-in for media3 ExoplayerCuesDecoder: the free output-buffer list kind-0
// OffsetSubtitleTimeline buffers go back to.
package unnamed;

import java.util.ArrayDeque;

public class SimpleDecoder {
    public final ArrayDeque<OffsetSubtitleTimeline> availableOutputBuffers = new ArrayDeque<>();
}
