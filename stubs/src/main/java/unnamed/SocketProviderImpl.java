// Stand-in for OkHttp ConscryptSocketAdapter, with its platform's isSupported flag: available only when
// the Conscrypt provider classes are on the class path.
package unnamed;

public final class SocketProviderImpl implements SocketProvider {
    public static final boolean available;

    static {
        boolean found;
        try {
            Class.forName("org.conscrypt.Conscrypt", false, SocketProviderImpl.class.getClassLoader());
            found = true;
        } catch (ClassNotFoundException | LinkageError e) {
            found = false;
        }
        available = found;
    }

    @Override
    public boolean isSupported() {
        return available;
    }
}
