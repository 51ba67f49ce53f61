package unnamed;

/**
 * The store of the update-attempt limiter: {@code loader} reads and {@code saver} writes the
 * "version:day:count:time" record (pref updateTries). Callers lock on the gate.
 */
public final class RestartGate {
    public final Holder loader;
    public final Action saver;

    public RestartGate(Holder loader, Action saver) {
        this.loader = loader;
        this.saver = saver;
    }
}
