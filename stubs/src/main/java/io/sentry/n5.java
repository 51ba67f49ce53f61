// Stand-in for Sentry SentryLevel (R8 name io.sentry.n5): only the level MultiTaskRunnable logs at.
package io.sentry;

public enum n5 {
    DEBUG
}
