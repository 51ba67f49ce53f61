/*
 * The callbacks MainActivity hands to its stage (MediaLayerView) and its Player, one class with a
 * kind each. As a Holder they take no argument, as an Action (or EventListener) one:
 *   3  EventListener problem from the player: (mediaId or null, message), logged with
 *                   BoxController.logProblem; as an Action a String, or InfoRow(mediaId, message)
 *   4  Holder       nothing on the page can play now: the brand (with its download progress)
 *                   comes up over the stage while the player keeps retrying; posted to the main
 *                   thread
 *   5  Holder       frame notice: a new picture was shown; refreshes the frame watchdog
 *   6  Action       MediaItem2 -> its File in the media store
 *   7  Holder       the server origin, the base for widget pages ("playerUrl")
 *   8  Holder       frame notice from the stage's position ticker (as 5)
 *   9  EventListener problem from the stage, as 3
 *   10 Action       an item (MediaItem2) is now on screen: the brand from 4 is put away, the
 *                   dots come back and the system bars are hidden again; posted to the main thread
 *   20 Holder       the clock: System.currentTimeMillis() (no activity needed)
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;

import com.ixtanix.box.MainActivity;

import kotlin.Unit;

public final class ActionHandler implements Holder, Action, EventListener {

    public final MainActivity activity;
    public final int kind;

    public ActionHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public ActionHandler(int kind) {
        this(null, kind);
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 4:
                activity.handler.post(this::showIdle);
                return Unit.INSTANCE;
            case 5:
            case 8: {
                ClockSync watch = ServiceLocator.get().clockSync;
                long now = SystemClock.elapsedRealtime();
                synchronized (watch) {
                    watch.lastFrame = now;
                }
                return Unit.INSTANCE;
            }
            case 7:
                return ServiceLocator.get().api.clientConfig.invoke();
            case 20:
                return System.currentTimeMillis();
            default:
                throw new IllegalStateException("ActionHandler kind " + kind + " takes an argument");
        }
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 3:
            case 9: {
                String source = null;
                String message;
                if (value instanceof InfoRow) {
                    InfoRow row = (InfoRow) value;
                    source = (String) row.first;
                    message = String.valueOf(row.second);
                } else {
                    message = String.valueOf(value);
                }
                ServiceLocator.get().logProblem(source, message);
                return Unit.INSTANCE;
            }
            case 6:
                return ServiceLocator.get().scheduleStore.fileFor((MediaItem2) value);
            case 10:
                activity.handler.post(this::showPlaying);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("ActionHandler kind " + kind + " takes no argument");
        }
    }

    @Override
    public Object invoke(Object mediaId, Object message) {
        switch (kind) {
            case 3:
            case 9:
                ServiceLocator.get().logProblem(mediaId != null ? String.valueOf(mediaId) : null, String.valueOf(message));
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("ActionHandler kind " + kind + " is not a problem sink");
        }
    }

    /** The display rotation of the current manifest, 0 without one. */
    private static int rotation(BoxController box) {
        Manifest manifest = box.scheduleStore.current;
        return manifest != null ? box.adjustRotation(manifest.settings).rotation : 0;
    }

    /** Kind 4 on the main thread: the brand over the stage, without stopping the player. */
    private void showIdle() {
        BoxController box = ServiceLocator.get();
        PairingStatusView brand = activity.brand;
        if (activity.isFinishing() || activity.isDestroyed() || brand == null || box.screenOff) return;
        int degrees = (rotation(box) % 360 + 360) % 360;
        if (degrees != brand.rotation) {
            brand.rotation = degrees;
            brand.layoutKey = 0;
            brand.invalidate();
        }
        brand.setVisibility(View.VISIBLE);
        brand.refreshState();
        if (activity.dots != null) activity.dots.update(degrees, "off", false);
    }

    /** Kind 10 on the main thread: an item is up, so the brand and the cover go and the dots return. */
    private void showPlaying() {
        BoxController box = ServiceLocator.get();
        if (activity.isFinishing() || activity.isDestroyed() || box.screenOff || activity.lastPage == null) return;
        if (activity.brand != null) activity.brand.setVisibility(View.GONE);
        if (activity.message != null) activity.message.setVisibility(View.GONE);
        Manifest manifest = box.scheduleStore.current;
        String mode = manifest != null && manifest.settings.dotsMode != null ? manifest.settings.dotsMode : "always";
        if (activity.dots != null) activity.dots.update(rotation(box), mode, false);
        activity.hideSystemUi();
    }
}
