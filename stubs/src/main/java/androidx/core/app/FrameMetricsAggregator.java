// Stand-in for androidx.core.app.FrameMetricsAggregator as the bundled (R8-renamed) copy has it: the
// implementation in field a. The real androidx.core class keeps it private as mInstance.
package androidx.core.app;

public class FrameMetricsAggregator {
    public unnamed.zj a;
}
