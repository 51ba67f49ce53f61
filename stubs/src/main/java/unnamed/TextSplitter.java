// Stand-in for Guava com.google.common.base.Splitter (no trimming, empty strings kept).
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TextSplitter {
    public final SplitStrategy strategy;

    public TextSplitter(SplitStrategy strategy) {
        this.strategy = strategy;
    }

    public List<String> split(CharSequence text) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int separator;
        while ((separator = strategy.separatorStart(text, start)) != -1) {
            parts.add(text.subSequence(start, separator).toString());
            start = separator + 1;
        }
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }
}
