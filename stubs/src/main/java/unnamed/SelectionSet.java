// Stand-in for media3 TsPayloadReader.TrackIdGenerator; a parameter type in PlayerListener only.
package unnamed;

public final class SelectionSet {
}
