package unnamed;

import java.util.Collection;

/**
 * An immutable list over its own copy of the elements (Guava's RegularImmutableList, the list
 * ImmutableList.copyOf returns), typed as ExcludingStream keeps it. Null elements are rejected.
 */
public final class FixedList extends lo {
    private final Object[] array;

    private FixedList(Object[] array) {
        this.array = array;
    }

    /** An immutable copy of items, in order; NullPointerException for a null element. */
    public static FixedList copyOf(Collection<?> items) {
        if (items instanceof FixedList) {
            return (FixedList) items;
        }
        Object[] array = items.toArray();
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                throw new NullPointerException("at index " + i);
            }
        }
        return new FixedList(array);
    }

    @Override
    public Object get(int index) {
        Checks.checkIndex(index, array.length);
        return array[index];
    }

    @Override
    public int size() {
        return array.length;
    }

    /** The backing array; elements run from e() to d(). */
    @Override
    public Object[] c() {
        return array;
    }

    @Override
    public int e() {
        return 0;
    }

    @Override
    public int d() {
        return array.length;
    }

    /** Not a view of a larger list. */
    @Override
    public boolean h() {
        return false;
    }
}
