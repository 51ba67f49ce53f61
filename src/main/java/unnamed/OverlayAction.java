package unnamed;

import android.view.View;

/** A PIN keypad key, or an "Allow" button for a missing permission ("overlay" or "install"), which goes through the PIN. */
public final class OverlayAction implements Action {
    public final BoxInfoOverlay overlay;
    /** The key's text; null for an Allow button. */
    public final String pinKey;
    /** The permission to ask for; null for a key. */
    public final String permission;

    public OverlayAction(String pinKey, BoxInfoOverlay overlay) {
        this.overlay = overlay;
        this.pinKey = pinKey;
        this.permission = null;
    }

    public OverlayAction(BoxInfoOverlay overlay, String permission) {
        this.overlay = overlay;
        this.pinKey = null;
        this.permission = permission;
    }

    @Override
    public Object invoke(Object view) {
        if (pinKey != null) {
            BoxInfoOverlay.onPinKey(pinKey, overlay, (View) view);
        } else {
            overlay.requestPinUnlock(new WorkHandle(overlay, "overlay".equals(permission) ? 4 : 5, view));
        }
        return kotlin.Unit.INSTANCE;
    }
}
