/*
 * Wraps a plain string as a ParserException, passing the fixed values null, false and 1 for the other
 * constructor arguments.
 */
package unnamed;

import androidx.media3.common.ParserException;

public final class PlainTextWrapper extends ParserException {
    public PlainTextWrapper(String text) {
        super(text, null, false, 1);
    }
}
