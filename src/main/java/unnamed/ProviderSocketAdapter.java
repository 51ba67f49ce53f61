/*
 * Never matches any socket, since matches always returns false, yet createProvider returns a new
 * provider on each call.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

public final class ProviderSocketAdapter implements SocketAdapter {

    @Override
    public final boolean matches(SSLSocket socket) {
        boolean available = SocketProviderImpl.available;
        return false;
    }

    @Override
    public final SocketProvider createProvider(SSLSocket socket) {
        return new SocketProviderImpl();
    }
}
