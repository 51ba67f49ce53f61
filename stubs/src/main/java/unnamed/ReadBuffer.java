// Stand-in for media3 LoadingInfo; passed through by ExcludingStream.
package unnamed;

public final class ReadBuffer {
}
