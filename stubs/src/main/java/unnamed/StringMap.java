// Stand-in for a media3 renderer event value forwarded by MultiTaskRunnable kinds 2 and 25; type only.
package unnamed;

public class StringMap {
}
