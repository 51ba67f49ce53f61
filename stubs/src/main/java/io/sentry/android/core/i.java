// Stand-in for a Sentry Android integration (R8 name io.sentry.android.core.i): only j(boolean), called by DispatchTask kind 25.
package io.sentry.android.core;

public class i {
    public void j(boolean value) {
        throw new UnsupportedOperationException("stand-in");
    }
}
