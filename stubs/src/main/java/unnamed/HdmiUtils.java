// Stand-in for media3 AudioCapabilities statics: only the members MultiTaskRunnable kind 4 touches.
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;

import java.util.List;

public class HdmiUtils {
    public static HdmiSink sink;

    /** getCapabilitiesInternal */
    public static HdmiState fromPlugIntent(Context context, Intent plug, RouteListener listener, AudioDeviceInfo device, List routes) {
        throw new UnsupportedOperationException("stand-in");
    }
}
