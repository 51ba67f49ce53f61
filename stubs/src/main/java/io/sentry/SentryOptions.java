// Stand-in for io.sentry.SentryOptions as the bundled (R8-renamed) copy is called: only the members
// DispatchTask and MultiTaskRunnable touch (the real ILogger has no e(), the real profiler no a()).
package io.sentry;

public class SentryOptions {
    public Logger getLogger() {
        throw new UnsupportedOperationException("stand-in");
    }

    public long getShutdownTimeoutMillis() {
        throw new UnsupportedOperationException("stand-in");
    }

    public Object getReplayController() {
        throw new UnsupportedOperationException("stand-in");
    }

    public Profiler getContinuousProfiler() {
        throw new UnsupportedOperationException("stand-in");
    }

    /** ILogger */
    public static class Logger {
        /** log(level, message) */
        public void e(n5 level, String message) {
            throw new UnsupportedOperationException("stand-in");
        }
    }

    /** IContinuousProfiler */
    public static class Profiler {
        /** close(isTerminating) */
        public void a(boolean terminating) {
            throw new UnsupportedOperationException("stand-in");
        }
    }
}
