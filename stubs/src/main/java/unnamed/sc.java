// Stand-in for media3 DefaultBandwidthMeter (R8 name sc): only the members DispatchTask kind 16 touches.
package unnamed;

import android.content.Context;

public class sc {
    public Context a;
    public boolean e;
    public e40 f;
    public int g;
    public long h;
    public long i;
    public long j;
    public long k;
    public long l;
    public int n;
    public String o;

    /** getInitialBitrateEstimateForNetworkType */
    public long b(int networkType) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** maybeNotifyBandwidthSample */
    public void c(int elapsedMs, long bytes, long bitrate) {
        throw new UnsupportedOperationException("stand-in");
    }
}
