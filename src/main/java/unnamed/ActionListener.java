package unnamed;

import android.view.View;

/**
 * The action buttons: 7 checks for an update; 8 restart, 0 Wi-Fi settings, 1 Android settings,
 * 2 home screen and 3 exit go through the PIN.
 */
public final class ActionListener implements Action {
    public final BoxInfoOverlay overlay;
    public final int kind;

    public ActionListener(BoxInfoOverlay overlay, int kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object view) {
        if (kind == 7) {
            BoxInfoOverlay.onCheckUpdateClick(overlay, (View) view);
        } else {
            overlay.requestPinUnlock(new WorkHandle(overlay, kind, view));
        }
        return kotlin.Unit.INSTANCE;
    }
}
