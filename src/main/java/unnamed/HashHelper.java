package unnamed;

/** One step of a data-class hashCode: (value.hashCode() + acc) * mult. value must not be null. */
public final class HashHelper {
    private HashHelper() {
    }

    public static int combine(Object value, int acc, int mult) {
        return (value.hashCode() + acc) * mult;
    }
}
