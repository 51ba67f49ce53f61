// Stand-in for OkHttp okhttp3.internal.platform.android.SocketAdapter.
package unnamed;

public interface SocketProvider {
    boolean isSupported();
}
