// Stand-in for media3 AudioCapabilities; type only.
package unnamed;

public class HdmiState {
}
