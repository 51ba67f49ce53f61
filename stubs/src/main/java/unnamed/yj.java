// Stand-in for the frame-metrics listener of androidx FrameMetricsApi24Impl (R8 name yj).
package unnamed;

import android.view.FrameMetrics;
import android.view.Window;

public class yj implements Window.OnFrameMetricsAvailableListener {
    @Override
    public void onFrameMetricsAvailable(Window window, FrameMetrics frameMetrics, int dropCount) {
        throw new UnsupportedOperationException("stand-in");
    }
}
