package unnamed;

import java.util.Iterator;

/** The elements of a source with their positions (Kotlin's withIndex), positions from {@code start}. */
public final class NumberedIterable implements Iterable<NumberedItem> {
    public final int start;
    public final IteratorSource source;

    public NumberedIterable(int start, IteratorSource source) {
        this.start = start;
        this.source = source;
    }

    @Override
    public Iterator<NumberedItem> iterator() {
        return new NumberedIterator(source.iterator(), start);
    }
}
