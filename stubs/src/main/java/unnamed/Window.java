// Stand-in for media3 MediaSourceHolderSnapshot: only its timeline (MultiTaskRunnable kind 11).
package unnamed;

public class Window {
    public Timeline timeline;
}
