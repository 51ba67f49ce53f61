/*
 * Creates a TrackResult for a renderer index from a spec and extra ints.
 */
package unnamed;

public interface TrackFactory {
    TrackResult createTrack(int rendererIndex,
                            TrackSpec bufferedRanges,
                            int[] extra);

}
