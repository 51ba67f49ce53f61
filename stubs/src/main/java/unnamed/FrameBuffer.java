// Stand-in for an unidentified library buffer; a field type in TrackState only.
package unnamed;

public final class FrameBuffer {
}
