// Stand-in for media3 StuckPlayerDetector.Callback: delivers a stuck-player error to the player.
package unnamed;

public final class CommandQueue {
    public final PlayerClock target;

    public CommandQueue(PlayerClock target) {
        this.target = target;
    }
}
