/*
 * An IOException that keeps its cause together with an int error code.
 */
package unnamed;

import java.io.IOException;

public class CodedIOException extends IOException {

    public final int errorCode;

    public CodedIOException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }
}
