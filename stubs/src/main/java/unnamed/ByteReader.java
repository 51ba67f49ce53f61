// Stand-in for media3 androidx.media3.common.util.ParsableByteArray: a read cursor over a byte array.
package unnamed;

import java.nio.charset.Charset;

public final class ByteReader {
    public final byte[] data;
    public int position;
    public final int limit;

    public ByteReader(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int readUnsignedByte() {
        if (position >= limit) {
            throw new IndexOutOfBoundsException("position " + position + ", limit " + limit);
        }
        return data[position++] & 0xFF;
    }

    /** Decodes the next length bytes with the given charset and moves past them. */
    public String readString(int length, Charset charset) {
        if (length < 0 || length > bytesLeft()) {
            throw new IndexOutOfBoundsException("length " + length + ", bytes left " + bytesLeft());
        }
        String text = new String(data, position, length, charset);
        position += length;
        return text;
    }

    public void skipBytes(int count) {
        setPosition(position + count);
    }

    /** Moves the cursor; 0 <= newPosition <= limit. */
    public void setPosition(int newPosition) {
        if (newPosition < 0 || newPosition > limit) {
            throw new IllegalArgumentException("position " + newPosition + " outside 0.." + limit);
        }
        position = newPosition;
    }
}
