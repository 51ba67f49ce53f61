package unnamed;

import android.view.View;

/** A panel button's click: restarts the 30 s auto-hide, then runs the button's action. */
public final class ButtonClickListener implements View.OnClickListener {
    public final BoxInfoOverlay overlay;
    public final Action onClick;

    public ButtonClickListener(BoxInfoOverlay overlay, Action onClick) {
        this.overlay = overlay;
        this.onClick = onClick;
    }

    @Override
    public void onClick(View view) {
        overlay.handler.removeCallbacks(overlay.hideTask);
        overlay.handler.postDelayed(overlay.hideTask, 30000L);
        onClick.invoke(view);
    }
}
