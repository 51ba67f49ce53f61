// Stand-in for OkHttp HttpUrl (R8 name in): canonical host and port.
package unnamed;

import java.util.Objects;

public final class in {
    /** host */
    public final String d;
    /** port */
    public final int e;

    public in(String host, int port) {
        this.d = host;
        this.e = port;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof in && e == ((in) other).e && Objects.equals(d, ((in) other).d);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(d) + e;
    }

    @Override
    public String toString() {
        return d + ":" + e;
    }
}
