package unnamed;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only view of a list in reverse order (Kotlin's asReversed()). kind is the merged-class
 * id the caller passes; 1, the read-only view, is the only one in use, so it selects nothing.
 */
public final class ReversedView extends AbstractList<Object> {
    private final List<?> delegate;

    public ReversedView(int kind, List<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object get(int index) {
        int size = delegate.size();
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Element index " + index + " must be in range [0.." + (size - 1) + "].");
        }
        return delegate.get(size - 1 - index);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    /** A ReversedIterator that walks the delegate from its end. */
    @Override
    public Iterator<Object> iterator() {
        return new ReversedIterator(delegate.listIterator(delegate.size()));
    }
}
