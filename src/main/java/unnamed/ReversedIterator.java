package unnamed;

import java.util.Iterator;
import java.util.ListIterator;

/** Iterates a list backwards through delegate, a ListIterator that starts at the list's end. */
public final class ReversedIterator implements Iterator<Object> {
    public final ListIterator<?> delegate;

    public ReversedIterator(ListIterator<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasPrevious();
    }

    @Override
    public Object next() {
        return delegate.previous();
    }
}
