/*
 * The status dots over the player: small coloured dots in the bottom corner for the network,
 * server contact, a running save and the clock. The state comes from a Holder that returns a
 * BoxStatus (BoxController.buildStatus), polled every 2 s while shown. Mode (manifest
 * settings.dotsMode): "always" shows every dot, "problems" only dots that are not fine, "off"
 * none. The dots are turned like the content and hidden while the screen is off.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

public final class Registry extends View {

    /** The dots in drawing order, left to right. */
    public static final ArrayList<String> entries = new ArrayList<>(Arrays.asList("network", "server", "download", "clock"));

    private static final int OK = 0xFF2FB463;
    private static final int WARN = 0xFFF5A524;
    private static final int BAD = 0xFFE5484D;
    private static final int BUSY = 0xFFA5B8FF;
    private static final int UNKNOWN = 0xFF8A857C;
    /** A clock more than a minute away from the server's counts as wrong. */
    private static final long CLOCK_TOLERANCE_MS = 60_000L;
    private static final long POLL_MS = 2_000L;

    public final Holder stateSource;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int rotation;
    public String mode = "always";
    public boolean screenOff;
    /** Colour per entry (0 = not drawn), from the last poll. */
    public int[] colors = new int[entries.size()];

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (isAttachedToWindow() && getVisibility() == VISIBLE) handler.postDelayed(this, POLL_MS);
        }
    };

    public Registry(Context context, Holder stateSource) {
        super(context);
        this.stateSource = stateSource;
        setWillNotDraw(false);
    }

    /** Sets the turn, the mode and the screen-off state, and shows or hides the dots. */
    public final void update(int rotation, String mode, boolean screenOff) {
        int degrees = (rotation % 360 + 360) % 360;
        boolean changed = degrees != this.rotation || !ObjectUtils.areEqual(mode, this.mode) || screenOff != this.screenOff;
        this.rotation = degrees;
        this.mode = mode;
        this.screenOff = screenOff;
        boolean shown = !screenOff && !"off".equals(mode);
        int visibility = shown ? VISIBLE : GONE;
        if (getVisibility() != visibility) {
            setVisibility(visibility);
            handler.removeCallbacks(poll);
            if (shown && isAttachedToWindow()) handler.post(poll);
        } else if (changed) {
            refresh();
            invalidate();
        }
    }

    /** Reads the state and redraws when a dot changed. */
    public final void refresh() {
        Object state;
        try {
            state = stateSource.invoke();
        } catch (RuntimeException e) {
            return;
        }
        if (!(state instanceof BoxStatus)) return;
        int[] next = colorsFor((BoxStatus) state, mode);
        if (!Arrays.equals(next, colors)) {
            colors = next;
            invalidate();
        }
    }

    /** The colour of each entry for this state; 0 where a dot is not drawn in this mode. */
    public static int[] colorsFor(BoxStatus status, String mode) {
        int[] out = new int[entries.size()];
        for (int i = 0; i < out.length; i++) {
            int color;
            switch (entries.get(i)) {
                case "network":
                    color = status.online ? OK : BAD;
                    break;
                case "server":
                    if (status.serverReached()) {
                        color = OK;
                    } else if (status.lastUpdate > status.stateSince) {
                        color = BAD;
                    } else {
                        color = status.stateSince == 0L ? UNKNOWN : WARN;
                    }
                    break;
                case "download":
                    color = status.hasActiveDownload ? BUSY : 0;
                    break;
                default: // clock
                    boolean clockOff = Math.abs(status.clockOffset) > CLOCK_TOLERANCE_MS;
                    boolean zoneOff = status.scheduleTzOffset != null && status.scheduleTzOffset != status.tzOffset;
                    color = clockOff || zoneOff ? WARN : OK;
                    break;
            }
            // "problems" leaves out what is fine.
            if ("problems".equals(mode) && color == OK) color = 0;
            out[i] = color;
        }
        return out;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(poll);
        if (getVisibility() == VISIBLE) handler.post(poll);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(poll);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean turned = rotation == 90 || rotation == 270;
        float width = turned ? getHeight() : getWidth();
        float height = turned ? getWidth() : getHeight();
        if (width <= 0 || height <= 0) return;
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.rotate(rotation);
        canvas.translate(-width / 2f, -height / 2f);
        float min = Math.min(width, height);
        float radius = Math.max(3f, min / 160f);
        float step = radius * 3.2f;
        float margin = radius * 4f;
        float y = height - margin;
        float x = width - margin;
        // Right to left, so the last entry sits in the corner.
        for (int i = colors.length - 1; i >= 0; i--) {
            if (colors[i] == 0) continue;
            paint.setColor(0x99000000);
            canvas.drawCircle(x, y, radius * 1.35f, paint);
            paint.setColor(colors[i]);
            canvas.drawCircle(x, y, radius, paint);
            x -= step;
        }
        canvas.restore();
    }
}
