package unnamed;

import java.util.Iterator;

/** Gives a fresh iterator on each call (kind 3: over the captured Iterable). */
public final class IteratorSource implements Holder {
    public final int kind;
    public final Object captured;

    public IteratorSource(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 3:
                return ((Iterable) captured).iterator();
            default:
                throw new IllegalStateException("no iterator source of kind " + kind);
        }
    }

    /** The iterator, typed. */
    public Iterator iterator() {
        return (Iterator) invoke();
    }
}
