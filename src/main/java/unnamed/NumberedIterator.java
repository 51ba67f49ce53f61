package unnamed;

import java.util.Iterator;

/** Walks {@link #source} and gives each element with its position, from 0 or a given start. */
public final class NumberedIterator implements Iterator<NumberedItem> {
    public final Iterator source;
    private int next;

    public NumberedIterator(Iterator source) {
        this(source, 0);
    }

    public NumberedIterator(Iterator source, int start) {
        this.source = source;
        this.next = start;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public NumberedItem next() {
        Object item = source.next();
        return new NumberedItem(next++, item);
    }
}
