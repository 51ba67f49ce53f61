/*
 * Finishes a transition of a MediaLayerView (kind 0): the outgoing views are stopped and taken
 * off the stage, the outgoing surfaces leave the surface layer, and the incoming view is reset to
 * full opacity and no offset. It may run early and more than once.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public final class ViewTaskRunnable implements Runnable {
    public final MediaLayerView owner;
    public final View incoming;
    public final List outgoing;
    public final List outgoingSurfaces;
    public final int kind;

    public ViewTaskRunnable(MediaLayerView owner, View incoming, List outgoing, List outgoingSurfaces, int kind) {
        this.owner = owner;
        this.incoming = incoming;
        this.outgoing = outgoing;
        this.outgoingSurfaces = outgoingSurfaces;
        this.kind = kind;
    }

    @Override
    public void run() {
        MediaLayerView owner = this.owner;
        if (owner.pendingTransition == this) {
            owner.pendingTransition = null;
        }
        for (Object entry : outgoing) {
            View view = (View) entry;
            view.animate().cancel();
            if (view instanceof LayerView) {
                LayerView layerView = (LayerView) view;
                layerView.release();
                owner.removeView(layerView);
                continue;
            }
            if (view instanceof WidgetView) {
                WidgetView widget = (WidgetView) view;
                // The stage no longer points at a widget that is leaving.
                if (owner.htmlOverlay == widget) {
                    owner.htmlOverlay = null;
                }
                widget.releaseWebView();
                widget.removeAllViews();
            }
            if (view instanceof ImageView) {
                // Lets the bitmap go with the view.
                ((ImageView) view).setImageDrawable(null);
            }
            if (owner.textureView == view) {
                owner.textureView = null;
            }
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent == owner.imageLayer) {
                owner.imageLayer.removeView(view);
            }
        }
        for (Object entry : outgoingSurfaces) {
            View surface = (View) entry;
            if (owner.surfaceView == surface) {
                owner.surfaceView = null;
            }
            if (surface.getParent() == owner.surfaceLayer) {
                owner.surfaceLayer.removeView(surface);
            }
        }
        View incoming = this.incoming;
        incoming.animate().cancel();
        incoming.setAlpha(1.0f);
        incoming.setTranslationX(0.0f);
        incoming.setTranslationY(0.0f);
    }
}
