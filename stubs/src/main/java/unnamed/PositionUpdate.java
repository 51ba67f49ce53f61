// Stand-in for media3 ExoPlayerImplInternal.PlaybackInfoUpdate: only the members MultiTaskRunnable kind 11 touches.
package unnamed;

public class PositionUpdate {
    public int delta;
    public boolean hasSeek;
    public int seekIndex;
    /** a PlaybackInfo */
    public Object info;
}
