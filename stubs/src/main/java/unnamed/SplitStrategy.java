// Stand-in for Guava Splitter.Strategy built by Splitter.on(CharMatcher) (an R8-merged lambda, kind
// 22): separators are the single characters the matcher accepts.
package unnamed;

public final class SplitStrategy {
    public final int kind;
    public final CharSplitter matcher;

    public SplitStrategy(int kind, CharSplitter matcher) {
        this.kind = kind;
        this.matcher = matcher;
    }

    /** Index of the next separator at or after start, or -1. */
    public int separatorStart(CharSequence text, int start) {
        for (int i = start; i < text.length(); i++) {
            if (matcher.matches(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
