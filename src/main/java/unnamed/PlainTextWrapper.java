/*
 * Wraps a plain string as a TextSource, passing the fixed values null, false and 1 for the other
 * constructor arguments.
 */
package unnamed;

public final class PlainTextWrapper extends TextSource {
    public PlainTextWrapper(String text) {
        super(text, null, false, 1);
    }
}
