/*
 * An HTTP answer whose status is not a success, as ApiClient.sendRequest and downloadFile throw
 * it. code is the status, for example 401 when the device token was revoked.
 */
package unnamed;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int code;

    public HttpStatusException(int code, String message) {
        super(message);
        this.code = code;
    }
}
