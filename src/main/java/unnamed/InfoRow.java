package unnamed;

import java.util.Objects;

/** A pair of two values (Kotlin's Pair): a label and its value, or a page key and its items. */
public final class InfoRow {
    public final Object first;
    public final Object second;

    public InfoRow(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InfoRow)) {
            return false;
        }
        InfoRow row = (InfoRow) other;
        return Objects.equals(first, row.first) && Objects.equals(second, row.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
