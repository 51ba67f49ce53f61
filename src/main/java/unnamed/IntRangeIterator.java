package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates first..last upwards without boxing through nextInt() (Kotlin's IntProgressionIterator).
 * The field hasNext mirrors hasNext(), as some callers read it directly.
 */
public final class IntRangeIterator implements Iterator<Integer> {
    private final int last;
    public boolean hasNext;
    private int next;

    public IntRangeIterator(int first, int last) {
        this.last = last;
        this.hasNext = first <= last;
        this.next = hasNext ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    public int nextInt() {
        int value = next;
        if (value == last) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        } else {
            next++;
        }
        return value;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
