package unnamed;

/** Kotlin's `from until to`: the ints from `from` up to, but not including, `to`. */
public final class LangUtils {
    private LangUtils() {
    }

    public static IndexRange until(int from, int to) {
        if (to <= Integer.MIN_VALUE) {
            // Nothing lies below Int.MIN_VALUE: an empty range.
            return new IndexRange(0, -1);
        }
        return new IndexRange(from, to - 1);
    }
}
