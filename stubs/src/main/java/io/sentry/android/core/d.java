// Stand-in for Sentry ActivityFramesTracker (R8 name io.sentry.android.core.d): only its aggregator holder.
package io.sentry.android.core;

public class d {
    public Holder a;

    public static class Holder {
        /** the androidx.core.app.FrameMetricsAggregator */
        public Object a() {
            throw new UnsupportedOperationException("stand-in");
        }
    }
}
