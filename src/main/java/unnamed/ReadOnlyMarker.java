package unnamed;

/** Marks collections and entries that must not be changed (Kotlin's read-only marker). */
public interface ReadOnlyMarker {
}
