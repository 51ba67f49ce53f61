// Stand-in for media3 androidx.media3.extractor.text.Subtitle (also seen as CueSource): a timed list of
// cues. Cea608Captions and OffsetSubtitleTimeline implement it.
package unnamed;

import java.util.List;

public interface SubtitleTimeline {
    /** Index of the first event whose time is after timeUs, or -1 when there is none. */
    int indexForTime(long timeUs);

    /** Time of the event at index, in microseconds. */
    long timeUsForIndex(int index);

    /** The cues shown at timeUs. */
    List cuesAt(long timeUs);

    /** Number of event times. */
    int eventTimeCount();
}
