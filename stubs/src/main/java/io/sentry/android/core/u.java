// Stand-in for a Sentry Android class (R8 name io.sentry.android.core.u): only a(boolean, Object), called by DispatchTask kind 26.
package io.sentry.android.core;

public class u {
    public void a(boolean value, Object hint) {
        throw new UnsupportedOperationException("stand-in");
    }
}
