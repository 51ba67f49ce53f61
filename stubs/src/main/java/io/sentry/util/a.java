// Stand-in for Sentry AutoClosableReentrantLock (R8 name io.sentry.util.a): acquire f() and close().
package io.sentry.util;

public class a {
    public void f() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void close() {
        throw new UnsupportedOperationException("stand-in");
    }
}
