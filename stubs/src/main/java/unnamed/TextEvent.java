// Stand-in for a bundled Sentry internal: the small callback (kind 0) that carries a problem text to
// io.sentry.o4.i, Sentry's capture call. Sentry is not rebuilt; this only keeps the text.
package unnamed;

public final class TextEvent {
    public final String message;
    public final int kind;

    public TextEvent(String message, int kind) {
        this.message = message;
        this.kind = kind;
    }
}
