// Stand-in for an unidentified library record; an array element type in TrackState only.
package unnamed;

public final class FrameInfo {
}
