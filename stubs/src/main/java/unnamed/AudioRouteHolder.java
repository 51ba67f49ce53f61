// Stand-in for media3 DefaultAudioSink's routing listener: only the members MultiTaskRunnable kinds 3 and 4 touch.
package unnamed;

public class AudioRouteHolder {
    /** a Handler */
    public Object handler;
    /** an HdmiState */
    public Object hdmi;
    /** an AudioSinkHolder */
    public Object playerHolder;
}
