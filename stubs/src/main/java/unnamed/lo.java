// Stand-in for Guava com.google.common.collect.ImmutableList (R8 name lo): a read-only
// random-access list. FixedList (array-backed), EntryList and FixedRange extend it.
package unnamed;

import java.util.AbstractList;
import java.util.RandomAccess;

public abstract class lo extends AbstractList implements RandomAccess {

    /** internalArray: the backing array when there is one, else null. */
    public Object[] c() {
        return null;
    }

    /** internalArrayStart */
    public int e() {
        throw new UnsupportedOperationException();
    }

    /** internalArrayEnd */
    public int d() {
        throw new UnsupportedOperationException();
    }

    /** isPartialView */
    public abstract boolean h();

    @Override
    public lo subList(int fromIndex, int toIndex) {
        if (fromIndex < 0 || toIndex < fromIndex || toIndex > size()) {
            throw new IndexOutOfBoundsException(
                    "fromIndex " + fromIndex + ", toIndex " + toIndex + ", size " + size());
        }
        int length = toIndex - fromIndex;
        if (length == size()) {
            return this;
        }
        return new FixedRange(this, fromIndex, length);
    }
}
