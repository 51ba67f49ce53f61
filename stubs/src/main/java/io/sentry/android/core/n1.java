// Stand-in for a Sentry Android integration (R8 name io.sentry.android.core.n1): its lock and k(boolean), used by DispatchTask's default case.
package io.sentry.android.core;

public class n1 {
    public io.sentry.util.a r;

    public void k(boolean value) {
        throw new UnsupportedOperationException("stand-in");
    }
}
