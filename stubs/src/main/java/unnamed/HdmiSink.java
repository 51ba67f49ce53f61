// Stand-in for media3 AudioAttributes as AudioCapabilities caches it; type only.
package unnamed;

public class HdmiSink {
}
