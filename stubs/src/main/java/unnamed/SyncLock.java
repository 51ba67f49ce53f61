// Stand-in for media3 DecoderCounters; used only as a monitor and a value.
package unnamed;

public class SyncLock {
}
