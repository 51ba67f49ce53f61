// Stand-in for the list of DefaultTrackSelector.TrackInfo that TrackInfo.Factory.create returns; a
// return type in TrackFactory only.
package unnamed;

public final class TrackResult {
}
