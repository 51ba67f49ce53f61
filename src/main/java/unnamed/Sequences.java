package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Lazy sequences as in kotlin.sequences: generate, take and toList. Nothing is computed before
 * it is iterated, and take(n) never asks its source for more than n elements (important when the
 * source polls a queue).
 */
public final class Sequences {
    private Sequences() {
    }

    /** The values next.invoke() returns, one call per element, up to the first null. */
    public static Iterable<Object> generate(final Holder next) {
        return new Iterable<Object>() {
            private boolean iterated;

            @Override
            public Iterator<Object> iterator() {
                // Like Kotlin's generateSequence(next), it can be iterated only once.
                if (iterated) {
                    throw new IllegalStateException("This sequence can be consumed only once.");
                }
                iterated = true;
                return new Iterator<Object>() {
                    private Object pending;
                    private int state = -1; // -1 unknown, 0 done, 1 pending holds the next value

                    @Override
                    public boolean hasNext() {
                        if (state == -1) {
                            pending = next.invoke();
                            state = pending == null ? 0 : 1;
                        }
                        return state == 1;
                    }

                    @Override
                    public Object next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        Object value = pending;
                        pending = null;
                        state = -1;
                        return value;
                    }
                };
            }
        };
    }

    /** At most the first n elements of source. */
    public static <T> Iterable<T> take(final Iterable<T> source, final int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                final Iterator<T> it = source.iterator();
                return new Iterator<T>() {
                    private int left = n;

                    @Override
                    public boolean hasNext() {
                        return left > 0 && it.hasNext();
                    }

                    @Override
                    public T next() {
                        if (left == 0) {
                            throw new NoSuchElementException();
                        }
                        left--;
                        return it.next();
                    }
                };
            }
        };
    }

    /** The elements of source, computed now, in order. */
    public static <T> List<T> toList(Iterable<T> source) {
        ArrayList<T> list = new ArrayList<>();
        for (T item : source) {
            list.add(item);
        }
        return list;
    }
}
