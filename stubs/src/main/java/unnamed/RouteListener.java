// Stand-in for the media3 AudioCapabilitiesReceiver listener; type only.
package unnamed;

public class RouteListener {
}
