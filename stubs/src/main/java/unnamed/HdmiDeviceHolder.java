// Stand-in for the media3 AudioCapabilitiesReceiver holder: only its route (MultiTaskRunnable kind 4).
package unnamed;

public class HdmiDeviceHolder {
    public HdmiRoute route;
}
