/*
 * A value key that names an item and holds upstream and downstream codec data plus start and end
 * values. The constructor rejects an empty name, null codec data, and a start and end that are
 * both non-zero. equals and hashCode use the same five fields, so equal keys hash the same.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Objects;

/** A named item with two codec data; at most one of start and end is non-zero. */
public final class ItemKey {

    public final String name;
    public final CodecData upstream;
    public final CodecData downstream;
    public final int start, end;

    public ItemKey(String name, CodecData upstream, CodecData downstream,
                   int start, int end) {
        Checks.check(start == 0 || end == 0);
        Checks.check(!TextUtils.isEmpty(name));
        this.name = name;
        this.upstream = Objects.requireNonNull(upstream);
        this.downstream = Objects.requireNonNull(downstream);
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Requires the exact same class, not a subclass, so equality stays symmetric.
        if (other == null || getClass() != other.getClass()) return false;

        ItemKey itemKey = (ItemKey) other;

        if (start != itemKey.start) return false;
        if (end != itemKey.end) return false;
        if (!name.equals(itemKey.name)) return false;
        if (!upstream.equals(itemKey.upstream)) return false;
        return this.downstream.equals(itemKey.downstream);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + start;
        result = 31 * result + end;
        // Mixes the name into the running hash; upstream and downstream are added on the next
        // line.
        result = HashHelper.combine(name, 31 * result, 31);
        result = 31 * (result + upstream.hashCode()) + downstream.hashCode();
        return result;
    }

}
