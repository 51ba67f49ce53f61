/*
 * Tags a view with an int[] of width and height, then has the media layer apply a transform to a
 * TextureView or a layout to any other view, which must then be a SurfaceView or the cast fails.
 */
package unnamed;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

public final class ViewTagRunnable implements Runnable {
    public final View view;
    public final int tagWidth;
    public final int tagHeight;
    public final MediaLayerView listener;

    public ViewTagRunnable(View view, int tagWidth, int tagHeight, MediaLayerView listener) {
        this.view = view;
        this.tagWidth = tagWidth;
        this.tagHeight = tagHeight;
        this.listener = listener;
    }

    @Override
    public final void run() {
        int[] tagSize = new int[]{this.tagWidth, this.tagHeight};
        View view = this.view;
        view.setTag(tagSize);
        MediaLayerView layer = this.listener;
        if (view instanceof TextureView) {
            layer.applyTransform((TextureView) view);
        } else {
            layer.applyLayout((SurfaceView) view);
        }
    }
}
