// Stand-in for the media3 audio sink object read by MultiTaskRunnable kind 4: only its device field.
package unnamed;

public class AudioSinkHolder {
    /** an HdmiDeviceHolder */
    public Object device;
}
