// Stand-in for a Sentry scopes holder (R8 name io.sentry.i4): only getOptions, used by MultiTaskRunnable kind 28.
package io.sentry;

public class i4 {
    /** getOptions */
    public SentryOptions k() {
        throw new UnsupportedOperationException("stand-in");
    }
}
