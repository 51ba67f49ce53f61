/*
 * Read-only list view over every other slot of a shared array, exposing one half of an alternating
 * key/value layout without copying it.
 */
package unnamed;

import java.util.Objects;

public final class EntryList extends lo {

    public final transient Object[] alternatingKeysAndValues;
    public final transient int offset;
    public final transient int length;

    public EntryList(Object[] alternatingKeysAndValues, int offset, int length) {
        this.alternatingKeysAndValues = alternatingKeysAndValues;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final boolean h() {
        return true;
    }

    // Elements sit in every other slot of the backing array, starting at offset.
    @Override
    public final Object get(int i) {
        Checks.checkIndex(i, this.length);
        Object obj = this.alternatingKeysAndValues[this.offset + (i << 1)];
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    public final int size() {
        return this.length;
    }
}
