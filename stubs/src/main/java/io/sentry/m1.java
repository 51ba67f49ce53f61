// Stand-in for a Sentry client/transport (R8 name io.sentry.m1): only the flush call of MultiTaskRunnable kind 28.
package io.sentry;

public class m1 {
    /** flush(timeoutMillis) */
    public void a(long timeoutMillis) {
        throw new UnsupportedOperationException("stand-in");
    }
}
