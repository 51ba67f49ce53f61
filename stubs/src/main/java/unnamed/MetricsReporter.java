// Stand-in for media3 MediaMetricsListener: only its PlaybackSession (MultiTaskRunnable kinds 13-17).
package unnamed;

import android.media.metrics.PlaybackSession;

public class MetricsReporter {
    public PlaybackSession metrics;
}
