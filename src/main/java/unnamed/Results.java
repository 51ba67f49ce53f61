package unnamed;

/** Helpers for outcomes that are either a value or a {@link ResultFailure}. */
public final class Results {
    private Results() {
    }

    /** The exception of a failed outcome, or null for a value. */
    public static Throwable exceptionOrNull(Object outcome) {
        return outcome instanceof ResultFailure ? ((ResultFailure) outcome).exception : null;
    }
}
