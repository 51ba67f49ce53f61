package unnamed;

/** A mutable int (a counter kept in a map). */
public final class IntCounter {
    public int count;

    public IntCounter() {
    }
}
