/*
 * Value key made of a set plus an optional ChainCleaner tag. Two keys are equal only when both
 * sets and both tags are equal, with a null tag matching only null, and the hash is consistent
 * with that. EMPTY holds an empty set and a null tag.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Set;

public final class ResultKey {
    public static final ResultKey EMPTY;
    public final Set items;
    public final ChainCleaner tag;

    static {
        ArrayList arrayList = new ArrayList();
        EMPTY = new ResultKey(Lists.toSet(arrayList), null);
    }

    public ResultKey(Set set, ChainCleaner connectivity) {
        this.items = set;
        this.tag = connectivity;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ResultKey)) {
            return false;
        }
        ResultKey identityItem = (ResultKey) obj;
        if (!identityItem.items.equals(this.items) || !Compare.areEqual(identityItem.tag, this.tag)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null tag adds nothing: an empty set hashes to 0, so EMPTY's hash is (0 + 1517) * 41 =
        // 62197.
        int hash = (this.items.hashCode() + 1517) * 41;
        ChainCleaner connectivity = this.tag;
        return connectivity != null ? hash + connectivity.hashCode() : hash;
    }
}
