// Stand-in for media3 AudioCapabilitiesReceiver: only the members MultiTaskRunnable kind 4 touches.
package unnamed;

import android.content.Context;
import android.media.AudioDeviceInfo;

import java.util.List;

public class HdmiRoute {
    public AudioDeviceInfo device;
    public Context context;
    public RouteListener listener;

    public List currentRoutes() {
        throw new UnsupportedOperationException("stand-in");
    }

    /** onNewAudioCapabilities */
    public void update(HdmiState capabilities) {
        throw new UnsupportedOperationException("stand-in");
    }
}
