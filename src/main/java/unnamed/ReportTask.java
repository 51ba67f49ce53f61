/*
 * The "screenshot" command. Kind 0 runs on the UI thread: it draws the activity's views into a
 * bitmap and lets MainActivity.captureFrame copy the video surfaces under it. The finished frame
 * comes back through PageSink kind 4, which runs kind 1 on the worker: JPEG-encode and upload.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ixtanix.box.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public final class ReportTask implements Runnable {
    public final BoxController controller;
    public final String deviceToken;
    public final int kind;
    /** The finished frame (kind 1). */
    public final Bitmap frame;

    public ReportTask(BoxController controller, String deviceToken, int kind) {
        this.controller = controller;
        this.deviceToken = deviceToken;
        this.kind = kind;
        this.frame = null;
    }

    /** Kind 1: upload this frame. */
    public ReportTask(BoxController controller, String deviceToken, Bitmap frame) {
        this.controller = controller;
        this.deviceToken = deviceToken;
        this.kind = 1;
        this.frame = frame;
    }

    @Override
    public void run() {
        if (kind == 0) {
            capture();
        } else {
            upload();
        }
    }

    private void capture() {
        MainActivity activity = controller.activity;
        if (activity == null) {
            controller.logProblem(null, "screenshot: the player is not on screen");
            return;
        }
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth();
        int height = root.getHeight();
        if (width <= 0 || height <= 0) {
            controller.logProblem(null, "screenshot: the screen has no size yet");
            return;
        }
        Bitmap views = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(views));
        ArrayList<SurfaceView> surfaces = new ArrayList<>();
        findSurfaces(root, surfaces);
        activity.captureFrame(surfaces, views, new PageSink(controller, deviceToken, 4));
    }

    private static void findSurfaces(View view, ArrayList<SurfaceView> out) {
        if (view instanceof SurfaceView) {
            out.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findSurfaces(group.getChildAt(i), out);
            }
        }
    }

    private void upload() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        } finally {
            frame.recycle();
        }
        try {
            ApiClient api = controller.api;
            okhttp3.RequestBody body = okhttp3.RequestBody.create(jpeg.toByteArray(), api.jpegType);
            ApiClient.sendRequest(api, "/api/device/screenshot", deviceToken, body, null, null, 24);
        } catch (Exception e) {
            String message = e.getMessage();
            controller.logProblem(null, "screenshot: " + (message != null ? message : e.getClass().getSimpleName()));
        }
    }
}
