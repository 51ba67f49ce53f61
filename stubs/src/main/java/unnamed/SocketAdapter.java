// Stand-in for OkHttp DeferredSocketAdapter.Factory: picks a provider for a TLS socket.
package unnamed;

import javax.net.ssl.SSLSocket;

public interface SocketAdapter {
    boolean matches(SSLSocket socket);

    SocketProvider createProvider(SSLSocket socket);
}
