/*
 * Turns a button press into a clamped volume change that reaches the sink only when the value
 * moves.
 */
package unnamed;

/** The volume "−" (0) and "+" (1) buttons: one step of 5 within 0..100, handed to the PageSink. */
public final class VolumeStep implements Action {
    public static final int STEP = 5;

    public final PageSink sink;
    public final BoxInfoOverlay overlay;
    public final int direction;

    public VolumeStep(PageSink sink, BoxInfoOverlay overlay, int direction) {
        this.sink = sink;
        this.overlay = overlay;
        this.direction = direction;
    }

    @Override
    public Object invoke(Object view) {
        int current = overlay.volume;
        // Any direction other than 0 steps up; at 97, "+" gives 102, clamped to 100.
        int next = Math.max(0, Math.min(100, current + (direction == 0 ? -STEP : STEP)));
        // At a limit, 100 stays 100 and no call is made.
        if (next != current) {
            sink.invoke(next);
        }
        return kotlin.Unit.INSTANCE;
    }
}
