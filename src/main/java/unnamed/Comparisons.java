package unnamed;

/**
 * An open base class of the Kotlin-style helpers: TextMargins extends it, as Kotlin's file classes
 * of one facade extend one another. It declares nothing of its own (null-safe equality is
 * Compare.areEqual).
 */
public class Comparisons {
    protected Comparisons() {
    }
}
