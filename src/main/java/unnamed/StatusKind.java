/*
 * The brand screen states without data: IDLE is the landing before a pair code exists, EMPTY a
 * paired screen whose schedule has nothing to play.
 */
package unnamed;

public enum StatusKind implements ScreenStatus {
    IDLE,
    EMPTY
}
