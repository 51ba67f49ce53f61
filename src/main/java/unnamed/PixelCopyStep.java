/*
 * One step of MainActivity.captureFrame: draws the copy of one SurfaceView into the frame at the
 * view's place in the window, then goes on with the next surface.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.PixelCopy;
import android.view.SurfaceView;

import com.ixtanix.box.MainActivity;

import java.util.ArrayList;

public final class PixelCopyStep implements PixelCopy.OnPixelCopyFinishedListener {

    public final Canvas canvas;
    public final Bitmap copy;
    public final int index;
    public final SurfaceView view;
    public final ArrayList<SurfaceView> valid;
    public final Bitmap fallback;
    public final Action consumer;
    public final Bitmap frame;
    public final MainActivity activity;

    public PixelCopyStep(Canvas canvas, Bitmap copy, int index, SurfaceView view, ArrayList<SurfaceView> valid,
            Bitmap fallback, Action consumer, Bitmap frame, MainActivity activity) {
        this.canvas = canvas;
        this.copy = copy;
        this.index = index;
        this.view = view;
        this.valid = valid;
        this.fallback = fallback;
        this.consumer = consumer;
        this.frame = frame;
        this.activity = activity;
    }

    @Override
    public void onPixelCopyFinished(int result) {
        // A failed copy leaves the surface's area black.
        if (result == PixelCopy.SUCCESS) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            canvas.drawBitmap(copy, location[0], location[1], null);
        }
        copy.recycle();
        MainActivity.captureViews(valid, canvas, fallback, consumer, frame, activity, index + 1);
    }
}
