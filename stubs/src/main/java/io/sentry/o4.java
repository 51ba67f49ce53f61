// Stand-in for the Sentry facade (R8 name io.sentry.o4). Sentry is not part of this build, so as
// with an uninitialised Sentry, capturing does nothing.
package io.sentry;

public final class o4 {
    /** classCreationTimestamp */
    public static long f = System.currentTimeMillis();

    /** captureEvent: a no-op, no Sentry is configured. */
    public static void i(Object event) {
    }
}
