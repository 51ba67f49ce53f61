// Stand-in for Sentry IScopes (R8 name io.sentry.j4): only the members DispatchTask kind 28 touches.
package io.sentry;

public class j4 {
    /** endSession */
    public void i() {
        throw new UnsupportedOperationException("stand-in");
    }

    /** getOptions */
    public SentryOptions k() {
        throw new UnsupportedOperationException("stand-in");
    }
}
