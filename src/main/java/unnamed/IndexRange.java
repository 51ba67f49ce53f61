package unnamed;

import java.util.Iterator;

/** A closed range of ints, first..last, stepping by one (Kotlin's IntRange). Empty when last < first. */
public final class IndexRange implements Iterable<Integer> {
    private final int first;
    private final int last;

    public IndexRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    /** An IntRangeIterator over first..last. */
    @Override
    public Iterator<Integer> iterator() {
        return new IntRangeIterator(first, last);
    }
}
