// Stand-in for media3 ParserException: an IOException for malformed or unsupported media data.
package unnamed;

import java.io.IOException;

public class TextSource extends IOException {
    public final boolean contentIsMalformed;
    /** C.DataType of the data being parsed (1 = media). */
    public final int dataType;

    protected TextSource(String message, Throwable cause, boolean contentIsMalformed, int dataType) {
        super(message, cause);
        this.contentIsMalformed = contentIsMalformed;
        this.dataType = dataType;
    }
}
