// Stand-in for a media3 event value (e.g. VideoSize); type only.
package unnamed;

public class Event {
}
