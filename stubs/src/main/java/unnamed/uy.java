// Stand-in for media3 PlaylistTimeline (R8 name uy): the static EventRelay reads (left by an inlined
// getConcatenatedUid); its value is unused.
package unnamed;

public final class uy {
    public static int k;

    private uy() {}
}
