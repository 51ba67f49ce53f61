/*
 * Mutable per-track record with no behaviour of its own. It holds the frame size and rotation,
 * timing and length values, codec data, a frame table with its count, the current and next frame
 * buffers, an end-of-stream flag and flags.
 */
package unnamed;

public final class TrackState {
    public int width;
    public int height;
    public long startTime;
    public long duration;
    public long position;
    public long length;
    public CodecData codecData;
    public int rotation;
    public FrameInfo[] frames;
    public int frameCount;
    public FrameBuffer currentFrame;
    public FrameBuffer nextFrame;
    public boolean endOfStream;
    public int flags;
}
