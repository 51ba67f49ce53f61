// Stand-in for media3 FlagSet (R8 name lj): an immutable set of int flags.
package unnamed;

import java.util.BitSet;

public final class lj {
    private final BitSet flags;

    lj(BitSet flags) {
        this.flags = flags;
    }

    public boolean contains(int flag) {
        return flag >= 0 && flags.get(flag);
    }

    public int size() {
        return flags.cardinality();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof lj && flags.equals(((lj) other).flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }
}
