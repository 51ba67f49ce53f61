package unnamed;

import android.view.View;
import android.widget.Button;

/** Shows the update check's outcome on the pressed button; called from the worker. */
public final class UpdateCheckCallback {
    public final BoxInfoOverlay overlay;
    public final View view;

    public UpdateCheckCallback(BoxInfoOverlay overlay, View view) {
        this.overlay = overlay;
        this.view = view;
    }

    public void report(String text) {
        overlay.handler.post(() -> {
            // Kept in the field, so a relayout shows the outcome too.
            overlay.checkingLabel = text;
            ((Button) view).setText(text);
        });
    }
}
