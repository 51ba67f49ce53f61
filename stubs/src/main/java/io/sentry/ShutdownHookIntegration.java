// Stand-in for io.sentry.ShutdownHookIntegration: only its runtime (e) and hook thread (f), used by
// MultiTaskRunnable's default case.
package io.sentry;

public class ShutdownHookIntegration {
    public Runtime e;
    public Thread f;
}
