// Stand-in for media3 FlagSet.Builder (R8 name kj).
package unnamed;

import java.util.BitSet;

public final class kj {
    private final BitSet flags = new BitSet();
    private boolean built;

    public kj add(int flag) {
        if (built) {
            throw new IllegalStateException("already built");
        }
        flags.set(flag);
        return this;
    }

    /** build */
    public lj b() {
        // Unlike media3, calling build twice here succeeds.
        built = true;
        return new lj((BitSet) flags.clone());
    }
}
