// Stand-in for media3 TrackGroup; a parameter type in TrackFactory only.
package unnamed;

public final class TrackSpec {
}
