// Stand-in for media3 TsPayloadReader.EsInfo: the elementary-stream info whose descriptor bytes
// Cea608Captions.parseCaptions reads.
package unnamed;

public final class MediaChunk {
    /** The descriptor bytes (a byte[]). */
    public final Object data;

    public MediaChunk(byte[] data) {
        this.data = data;
    }
}
