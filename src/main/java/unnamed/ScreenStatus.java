/*
 * What the brand/pairing screen shows: one of StatusKind (IDLE, EMPTY), PairedStatus,
 * ContentStatus or OfflineStatus. Implementations compare by value, so a poll that builds an equal
 * state does not redraw.
 */
package unnamed;

public interface ScreenStatus {
}
