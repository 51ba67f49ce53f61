/*
 * Hosts one slot of media playback: a surface layer holding SurfaceViews sits under an image layer
 * holding images, TextureViews and an HTML overlay, and nested LayerView children carry further
 * MediaLayerView instances. The shared BatteryStatus config supplies rotation, the default scale
 * mode and mute/volume; setConfig pushes it into scale types, the image layer's rotation, the
 * texture transform and surface layouts. Each video view carries its native size as an int[] tag
 * {width, height}, which applyTransform and applyLayout read. transitionTo swaps the visible view
 * with an optional fade or slide and hands the leftovers to a finishing task. stopPlayback tears
 * down the player, surface, ticker and overlay; release does that recursively through nested
 * layers and also ends the executor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaLayerView extends FrameLayout {
    public final Holder itemProvider;
    public final Action sizeProvider;
    public final Action layoutProvider;
    public final Holder stateProvider;
    public final EventListener onError;
    public final boolean isController;
    public final Holder durationProvider;
    public final boolean transitionsEnabled;
    public final Action speedProvider;
    public final boolean loopEnabled;

    public final FrameLayout imageLayer; // rotated with the config
    /**
     * Never rotated by updateRotation; each SurfaceView here is instead sized and centred by
     * applyLayout against this view's own width and height.
     */
    public final FrameLayout surfaceLayer;

    /**
     * Bound to the main looper; the pending transition and the progress ticker are posted here,
     * and both are removed from it again on teardown.
     */
    public final Handler handler;
    /**
     * Ends with shutdownNow in release, after which the executor rejects any further task, so the
     * view cannot be reused after release.
     */
    public final ExecutorService executor;

    public PlayerSettings config;
    /**
     * Holds per-view scale-mode overrides; a missing or empty entry falls back to
     * config.scaleMode, and weak keys let detached views drop out of the map on their own.
     */
    public final WeakHashMap scaleModes; // View -> String
    public TextureView textureView;
    public Surface surface;
    public PlayerHolder player;
    public SurfaceView surfaceView;
    public PlaybackPositionTicker progressTicker;
    /**
     * Holds the finishing task of an animation still running; the next transitionTo runs it early,
     * and release cancels it without running it.
     */
    public ViewTaskRunnable pendingTransition;
    public WidgetView htmlOverlay;
    /**
     * Incremented by every stopPlayback, so a value read before a stop no longer matches
     * afterwards.
     */
    public int playbackGeneration;

    public MediaLayerView(Context context, Action sizeProvider, Holder itemProvider, Action layoutProvider, Holder stateProvider, EventListener onError, boolean isController, Holder durationProvider, boolean transitionsEnabled, Action speedProvider, boolean loopEnabled) {
        super(context);
        this.itemProvider = itemProvider;
        this.sizeProvider = sizeProvider;
        this.layoutProvider = layoutProvider;
        this.stateProvider = stateProvider;
        this.onError = onError;
        this.isController = isController;
        this.durationProvider = durationProvider;
        this.transitionsEnabled = transitionsEnabled;
        this.speedProvider = speedProvider;
        this.loopEnabled = loopEnabled;
        this.surfaceLayer = new FrameLayout(context);
        this.imageLayer = new FrameLayout(context);
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.config = new PlayerSettings();
        this.scaleModes = new WeakHashMap();
        // Black shows wherever scaled content leaves gaps.
        setBackgroundColor(Color.BLACK);
        // Both layers fill this view; the surface layer is added first so the
        // image layer draws above it.
        addView(this.surfaceLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(this.imageLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the player for one engine name and stores it in the player field; on failure nothing
     * is stored and errorCallback receives a message instead.
     */
    public static final void startPlayer(MediaLayerView mediaLayerView, String engine, ErrorCallback errorCallback, File file, Surface surface, PlaybackCallback callback) {
        PlayerSettings config = mediaLayerView.config;
        // Audio stays off when the config is muted or its volume is zero; only the non-"android"
        // constructors receive this flag.
        boolean audioEnabled = !config.muted && config.volume != 0;
        // Debug switch: when the property lists this engine, the error path is taken before any
        // player is built.
        if (Connectivity.propertyValues("debug.vmbox.fail_engine").contains(engine)) {
            errorCallback.onError("forced failure (debug.vmbox.fail_engine)");
            return;
        }
        // Debug switch: returns with no player and no error, so the caller waits for a callback
        // that never arrives.
        if (Connectivity.propertyValues("debug.vmbox.noframe_engine").contains(engine)) {
            return;
        }
        try {
            // "android" uses the four-argument constructor without context; "exo" passes false as
            // the seventh argument and any other name passes true. Each speed is read from
            // speedProvider with the current config and must be a Number.
            mediaLayerView.player = engine.equals("android") ? new PlayerHolder(file, surface, ((Number) mediaLayerView.speedProvider.invoke(mediaLayerView.config)).floatValue(), callback) : engine.equals("exo") ? new PlayerHolder(Objects.requireNonNull(mediaLayerView.getContext()), file, surface, ((Number) mediaLayerView.speedProvider.invoke(mediaLayerView.config)).floatValue(), callback, mediaLayerView.isController, false, audioEnabled) : new PlayerHolder(Objects.requireNonNull(mediaLayerView.getContext()), file, surface, ((Number) mediaLayerView.speedProvider.invoke(mediaLayerView.config)).floatValue(), callback, mediaLayerView.isController, true, audioEnabled);
        } catch (Exception e) {
            // A throwing constructor never reaches the assignment, so the player field keeps
            // whatever value it had before this call.
            errorCallback.onError("player start: " + e);
        }
    }

    // Largest power-of-two sample size that keeps the bitmap at least reqWidth x reqHeight
    public static Bitmap decodeSampled(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels; on a decode
        // error BitmapFactory sets both to -1, which makes the loop stop at a sample size of 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        // Doubles while both halved sides stay at least the requested size: a 4000x3000 file with
        // req 1000x700 passes at 2 (2000x1500) and 4 (1000x750), fails at 8 (500 < 1000), and
        // decodes at 4.
        while (true) {
            int next = sampleSize * 2;
            if (options.outWidth / next < reqWidth || options.outHeight / next < reqHeight) {
                break;
            }
            sampleSize = next;
        }
        String path = file.getPath();
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        // RGB_565 stores two bytes per pixel and drops alpha, so transparent images lose their
        // transparency.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // Returns null when BitmapFactory cannot decode the file.
        return BitmapFactory.decodeFile(path, decodeOptions);
    }

    /**
     * The config must be stored first, because scaleModeFor, updateRotation and applyLayout all
     * read this.config.
     */
    public final void setConfig(PlayerSettings batteryStatus) {
        this.config = batteryStatus;
        FrameLayout frameLayout = this.imageLayer;
        int childCount = frameLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childAt = frameLayout.getChildAt(index);
            ImageView imageView = childAt instanceof ImageView ? (ImageView) childAt : null;
            if (imageView != null) {
                String mode = scaleModeFor(imageView);
                // "cover" maps to CENTER_CROP and "stretch" to FIT_XY; every other mode, including
                // an unknown string, becomes FIT_CENTER.
                imageView.setScaleType(Compare.areEqual(mode, "cover") ? ImageView.ScaleType.CENTER_CROP : Compare.areEqual(mode, "stretch") ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
            }
        }
        updateRotation();
        TextureView textureView = this.textureView;
        if (textureView != null) {
            applyTransform(textureView);
        }
        int surfaceCount = surfaceLayer.getChildCount();
        for (int index = 0; index < surfaceCount; index++) {
            View childAt = surfaceLayer.getChildAt(index);
            // Every child is cast unchecked, so the surface layer may hold only SurfaceViews or
            // this throws ClassCastException.
            applyLayout((SurfaceView) childAt);
        }
    }

    /**
     * Walks both layers from the last index down, so removing a child never shifts the indexes
     * still to visit.
     */
    public final void removeOtherViews(TextureView textureView, SurfaceView surfaceView) {
        FrameLayout frameLayout = this.imageLayer;
        for (int index = frameLayout.getChildCount() - 1; -1 < index; index--) {
            View childAt = frameLayout.getChildAt(index);
            // In the image layer only other TextureViews go; images and the overlay stay.
            if ((childAt instanceof TextureView) && childAt != textureView) {
                frameLayout.removeViewAt(index);
            }
        }
        for (int index = surfaceLayer.getChildCount() - 1; -1 < index; index--) {
            // In the surface layer every child but the kept one goes; a null surfaceView clears
            // the layer entirely.
            if (surfaceLayer.getChildAt(index) != surfaceView) {
                surfaceLayer.removeViewAt(index);
            }
        }
    }

    /**
     * The order is pending transition, nested layers, own playback, executor, then the layers'
     * children.
     */
    public final void release() {
        ViewTaskRunnable viewTaskRunnable = this.pendingTransition;
        if (viewTaskRunnable != null) {
            // Removed without running, unlike in transitionTo, so its finishing work is skipped.
            this.handler.removeCallbacks(viewTaskRunnable);
        }
        this.pendingTransition = null;
        // Each nested media view is released before its LayerView is emptied and detached from
        // this view.
        for (LayerView layerView : layerViews()) {
            Iterator it = layerView.mediaViews.iterator();
            while (it.hasNext()) {
                ((MediaLayerView) it.next()).release();
            }
            layerView.removeAllViews();
            removeView(layerView);
        }
        stopPlayback();
        this.executor.shutdownNow();
        this.imageLayer.removeAllViews();
        this.surfaceLayer.removeAllViews();
    }

    /**
     * Copies video frames onto a caller's canvas: nested media first, then this view's own
     * TextureView on top; images, surfaces and the overlay are not drawn.
     */
    public final void drawTo(Canvas canvas) {
        for (LayerView layerView : layerViews()) {
            Iterator it = layerView.mediaViews.iterator();
            while (it.hasNext()) {
                ((MediaLayerView) it.next()).drawTo(canvas);
            }
        }
        TextureView textureView = this.textureView;
        if (textureView != null) {
            // getBitmap creates a fresh copy on each call, so it is recycled once drawn; a null
            // result (nothing rendered yet) draws nothing.
            Bitmap bitmap = textureView.getBitmap();
            if (bitmap == null) {
                return;
            }
            int[] location = new int[2];
            getLocationInWindow(location);
            canvas.save();
            // The canvas moves to this view's window centre, rotates by config.rotation, then
            // moves back by half the texture size. For a view at (100,50) sized 800x600 with
            // rotation 0 and an 800x600 texture, the origin lands at (500,350) − (400,300) =
            // (100,50).
            canvas.translate(location[0] + (getWidth() / 2.0f), location[1] + (getHeight() / 2.0f));
            canvas.rotate(this.config.rotation);
            canvas.translate((-textureView.getWidth()) / 2.0f, (-textureView.getHeight()) / 2.0f);
            // Applies the same matrix applyTransform set, so the copy matches on-screen scaling.
            canvas.concat(textureView.getTransform(null));
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            canvas.restore();
            bitmap.recycle();
        }
    }

    /**
     * Does nothing without an int[] size tag or before the view has a nonzero size. "stretch"
     * leaves the identity matrix, so the frame fills the view.
     */
    public final void applyTransform(TextureView textureView) {
        Object tag = textureView.getTag();
        int[] videoSize = tag instanceof int[] ? (int[]) tag : null;
        if (videoSize == null) {
            return;
        }
        int videoWidth = videoSize[0];
        int videoHeight = videoSize[1];
        float width = textureView.getWidth();
        float height = textureView.getHeight();
        if (width != 0.0f && height != 0.0f) {
            Matrix matrix = new Matrix();
            String mode = scaleModeFor(textureView);
            if (!Compare.areEqual(mode, "stretch")) {
                // Contain uses the smaller ratio and cover the larger. A 1000x500 view with
                // 1920x1080 video gives min(0.521, 0.463) = 0.463, so the scale is (0.889, 1.0)
                // about the centre and bars appear left and right.
                float max = Compare.areEqual(mode, "cover") ? Math.max(width / videoWidth, height / videoHeight) : Math.min(width / videoWidth, height / videoHeight);
                matrix.setScale((videoWidth * max) / width, (videoHeight * max) / height, width / 2.0f, height / 2.0f);
            }
            textureView.setTransform(matrix);
        }
    }

    /**
     * Lists this view's own SurfaceView first, then, depth-first in layer order, every SurfaceView
     * of the nested media views.
     */
    public final List<SurfaceView> getSurfacesOnScreen() {
        SurfaceView surfaceView = this.surfaceView;
        List surfaces = surfaceView != null ? Lists.listOf(surfaceView) : DefaultPlays.EMPTY;
        List<LayerView> layers = layerViews();
        ArrayList nestedSurfaces = new ArrayList();
        for (LayerView layerView : layers) {
            ArrayList layerSurfaces = new ArrayList();
            for (Object mediaView : layerView.mediaViews) {
                Lists.addAll(layerSurfaces, ((MediaLayerView) mediaView).getSurfacesOnScreen());
            }
            Lists.addAll(nestedSurfaces, layerSurfaces);
        }
        return Lists.plus(surfaces, nestedSurfaces);
    }

    public final String scaleModeFor(View view) {
        String mode = (String) this.scaleModes.get(view);
        if (mode == null) {
            mode = "";
        }
        // A stored empty string counts as no override, the same as a missing entry.
        if (mode.length() == 0) {
            return this.config.scaleMode;
        }
        return mode;
    }

    /**
     * Sizes the surface against this view's width and height, not the surface's own; it does
     * nothing without a size tag or before layout.
     */
    public final void applyLayout(SurfaceView view) {
        Object tag = view.getTag();
        int[] videoSize = tag instanceof int[] ? (int[]) tag : null;
        if (videoSize != null) {
            int videoWidth = videoSize[0];
            int videoHeight = videoSize[1];
            float width = getWidth();
            float height = getHeight();
            if (width != 0.0f && height != 0.0f) {
                String mode = scaleModeFor(view);
                FrameLayout.LayoutParams layoutParams;
                if (Compare.areEqual(mode, "stretch")) {
                    // Fills the parent, centred (gravity 17), so the video is stretched.
                    layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                } else {
                    float scale = Compare.areEqual(mode, "cover") ? Math.max(width / videoWidth, height / videoHeight) : Math.min(width / videoWidth, height / videoHeight);
                    // A 1000x500 view with 1920x1080 video under "cover" uses scale 0.521 and gets
                    // 1000x563 centred, overflowing top and bottom; under contain it gets 889x500.
                    layoutParams = new FrameLayout.LayoutParams(Math.round(videoWidth * scale), Math.round(videoHeight * scale), Gravity.CENTER);
                }
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Returns the direct LayerView children in child order; surfaceLayer and imageLayer are plain
     * FrameLayouts and are never included.
     */
    public final ArrayList<LayerView> layerViews() {
        IndexRange range = LangUtils.until(0, getChildCount());
        ArrayList<LayerView> layerViews = new ArrayList<>();
        Iterator it = range.iterator();
        while (true) {
            IntRangeIterator rangeIterator = (IntRangeIterator) it;
            if (!rangeIterator.hasNext()) {
                return layerViews;
            }
            View childAt = getChildAt(rangeIterator.nextInt());
            LayerView layerView = childAt instanceof LayerView ? (LayerView) childAt : null;
            if (layerView != null) {
                layerViews.add(layerView);
            }
        }
    }

    public final void updateRotation() {
        // Skipped before the first layout, when both sizes are still zero; onSizeChanged runs it
        // again later.
        if (getWidth() != 0 && getHeight() != 0) {
            int rotation = this.config.rotation;
            // For 90 or 270 the layer takes swapped sides so that, once rotated about its centre,
            // it covers the view: a 1080x1920 view gets a 1920x1080 layer.
            boolean sideways = rotation == 90 || rotation == 270;
            this.imageLayer.setLayoutParams(new FrameLayout.LayoutParams(sideways ? getHeight() : getWidth(), sideways ? getWidth() : getHeight(), Gravity.CENTER));
            this.imageLayer.setRotation(rotation);
            for (LayerView layerView : layerViews()) {
                // Nested layers receive the config and this view's unrotated size.
                layerView.applyConfig(this.config, getWidth(), getHeight());
            }
        }
    }

    public final void stopPlayback() {
        // Incremented before anything is torn down.
        this.playbackGeneration++;
        PlaybackPositionTicker playbackPositionTicker = this.progressTicker;
        if (playbackPositionTicker != null) {
            this.handler.removeCallbacks(playbackPositionTicker);
        }
        this.progressTicker = null;
        WidgetView widgetView = this.htmlOverlay;
        if (widgetView != null) {
            widgetView.releaseWebView();
            widgetView.removeAllViews();
            this.imageLayer.removeView(widgetView);
        }
        this.htmlOverlay = null;
        PlayerHolder playerHolder = this.player;
        if (playerHolder != null) {
            // Any Throwable from the player's release is swallowed so that the surface below is
            // still released.
            try {
                playerHolder.release();
            } catch (Throwable ignored) {
            }
        }
        this.player = null;
        Surface surface = this.surface;
        // The surface is released only after the player has been released.
        if (surface != null) {
            surface.release();
        }
        this.surface = null;
    }

    // Shows the given view; when transitions are enabled the other views are animated out first.
    public final void transitionTo(View view, String transition) {
        // A transition still running is cancelled and its finishing task run at once, so the
        // earlier swap is complete before the outgoing views are collected.
        ViewTaskRunnable viewTaskRunnable = this.pendingTransition;
        Handler handler = this.handler;
        if (viewTaskRunnable != null) {
            handler.removeCallbacks(viewTaskRunnable);
            viewTaskRunnable.run();
        }
        FrameLayout frameLayout = this.imageLayer;
        IndexRange imageRange = LangUtils.until(0, frameLayout.getChildCount());
        ArrayList imageChildren = new ArrayList(Lists.sizeOrDefault(imageRange));
        Iterator it = imageRange.iterator();
        while (it.hasNext()) {
            imageChildren.add(frameLayout.getChildAt(((IntRangeIterator) it).nextInt()));
        }
        // Every image-layer child except the new view is outgoing, including ones already faded or
        // moved.
        ArrayList outgoingImages = new ArrayList();
        Iterator it2 = imageChildren.iterator();
        while (it2.hasNext()) {
            View child = (View) it2.next();
            if (child != view) {
                outgoingImages.add(child);
            }
        }
        List<LayerView> layers = layerViews();
        ArrayList outgoingLayers = new ArrayList();
        for (LayerView layerView : layers) {
            if (layerView != view) {
                outgoingLayers.add(layerView);
            }
        }
        // LayerViews are appended after the image children; surfaces are gathered separately and
        // never animated.
        List outgoing = Lists.plus(outgoingImages, outgoingLayers);
        IndexRange surfaceRange = LangUtils.until(0, surfaceLayer.getChildCount());
        ArrayList surfaceChildren = new ArrayList(Lists.sizeOrDefault(surfaceRange));
        Iterator it3 = surfaceRange.iterator();
        while (it3.hasNext()) {
            surfaceChildren.add(surfaceLayer.getChildAt(((IntRangeIterator) it3).nextInt()));
        }
        ArrayList outgoingSurfaces = new ArrayList();
        Iterator it4 = surfaceChildren.iterator();
        while (it4.hasNext()) {
            View child = (View) it4.next();
            if (child != view) {
                outgoingSurfaces.add(child);
            }
        }
        ViewTaskRunnable finishTransition = new ViewTaskRunnable(this, view, outgoing, outgoingSurfaces, 0);
        float width = frameLayout.getWidth();
        float height = frameLayout.getHeight();
        // The offset is where outgoing views move: "slide-up" moves them by −height while the new
        // view starts at +height below. Any other name yields (0, 0).
        InfoRow offset = transition.equals("slide-up") ? new InfoRow(Float.valueOf(0.0f), Float.valueOf(-height)) : transition.equals("slide-down") ? new InfoRow(Float.valueOf(0.0f), Float.valueOf(height)) : transition.equals("slide-left") ? new InfoRow(Float.valueOf(-width), Float.valueOf(0.0f)) : transition.equals("slide-right") ? new InfoRow(Float.valueOf(width), Float.valueOf(0.0f)) : new InfoRow(Float.valueOf(0.0f), Float.valueOf(0.0f));
        float offsetX = ((Number) offset.first).floatValue();
        float offsetY = ((Number) offset.second).floatValue();
        // Slides only apply when neither the new view nor any outgoing view is a surface or layer
        boolean canSlide = !(view instanceof SurfaceView) && !(view instanceof LayerView);
        if (canSlide) {
            for (Object other : outgoing) {
                if (other instanceof LayerView) {
                    canSlide = false;
                    break;
                }
            }
        }
        // Animates only when enabled, something is leaving, the layer has a width, and the name is
        // "fade" or a slide allowed with a nonzero offset; "slide-up" on a zero-height layer
        // therefore swaps instantly.
        if (this.transitionsEnabled && !outgoing.isEmpty() && width != 0.0f && (transition.equals("fade") || (canSlide && (offsetX != 0.0f || offsetY != 0.0f)))) {
            long duration = transition.equals("fade") ? 500L : 450L;
            // A LayerView fades in from alpha 0 while the outgoing views stay opaque; any other
            // new view stays as is while the outgoing views fade out.
            if (transition.equals("fade") && (view instanceof LayerView)) {
                LayerView layerView = (LayerView) view;
                layerView.setAlpha(0.0f);
                layerView.animate().alpha(1.0f).setDuration(duration);
            } else if (transition.equals("fade")) {
                for (Object other : outgoing) {
                    ((View) other).animate().alpha(0.0f).setDuration(duration);
                }
            } else {
                view.setTranslationX(-offsetX);
                view.setTranslationY(-offsetY);
                view.animate().translationX(0.0f).translationY(0.0f).setDuration(duration);
                for (Object other : outgoing) {
                    ((View) other).animate().translationXBy(offsetX).translationYBy(offsetY).setDuration(duration);
                }
            }
            this.pendingTransition = finishTransition;
            // Runs the finishing task 20 ms after the 500 ms fade or 450 ms slide should have
            // ended.
            handler.postDelayed(finishTransition, duration + 20);
            return;
        }
        finishTransition.run();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Posted rather than called, so the DispatchTask runs after this size-change callback has
        // returned.
        post(new DispatchTask(20, this));
    }
}
