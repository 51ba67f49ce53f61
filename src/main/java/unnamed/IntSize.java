/*
 * Immutable pair of int width and height, each either non-negative or exactly -1, with value
 * equality and a string form such as 1920x1080.
 */
package unnamed;

public final class IntSize {
    public static final IntSize UNSET = new IntSize(-1, -1);
    public final int width;
    public final int height;

    public IntSize(int width, int height) {
        boolean valid;
        // -1 is the only negative value allowed, so (-2, 5) fails checkArgument.
        if ((width < 0 && width != -1) || (height < 0 && height != -1)) valid = false;
        else valid = true;
        Checks.checkArgument(valid);
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (other instanceof IntSize) {
            IntSize that = (IntSize) other;
            if (this.width == that.width && this.height == that.height) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Swaps the 16-bit halves of width and XORs in height: 1920 and 1080 give 0x07800000 ^
        // 0x438 = 0x07800438.
        return this.height ^ (this.width << 16 | this.width >>> 16);
    }

    @Override
    public final String toString() {
        return this.width + "x" + this.height;
    }

    static {
        new IntSize(0, 0);
        Constants.ensureField(0);
        Constants.ensureField(1);
    }
}
