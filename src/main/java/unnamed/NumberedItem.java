package unnamed;

/** A value with its position in a sequence (Kotlin's IndexedValue). */
public final class NumberedItem {
    public final int position;
    public final Object item;

    public NumberedItem(int position, Object item) {
        this.position = position;
        this.item = item;
    }

    @Override
    public String toString() {
        return "NumberedItem(" + position + ", " + item + ")";
    }
}
