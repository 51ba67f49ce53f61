/*
 * The playlist loop: shows the items of a page on the stage one after another and starts over at
 * the end. Images are decoded off the main thread and shown with their fit and rotation; videos
 * run on the engines of the EngineConfig, the current engine first, falling back engine by engine
 * when one fails or shows no picture in time; widgets become WidgetViews and zones items a
 * LayerView with one nested Player per zone. Each item stays durationMs (a video until it ends)
 * and hands over with its transition. Every showing is reported through played as a LogEntry.
 * All stage work happens on the main looper; a token drops late results of a replaced item.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public final class Player {
    /** How long an engine may take to show the first frame once its surface is ready. */
    public static final long FIRST_FRAME_TIMEOUT_MS = 15_000L;
    /** How long a SurfaceView may take to get its surface before TextureViews are used instead. */
    public static final long SURFACE_WAIT_MS = 3_000L;
    /** Slot length of an image, widget or zones item without a positive durationMs. */
    public static final long DEFAULT_DURATION_MS = 10_000L;
    /** Retry delay while nothing in the list can play. */
    public static final long IDLE_RETRY_MS = 10_000L;
    /** A video that runs this much longer than its durationMs without ending is moved on. */
    public static final long VIDEO_OVERRUN_MS = 30_000L;

    public final MediaLayerView stage;
    public final ActivityHolder host;
    /** LogEntry of each showing. */
    public final Action played;
    /** An item is on screen (MediaItem2). */
    public final Action itemShown;
    public final EngineConfig engines;
    /** Playback problems: (mediaId, message). */
    public final EventListener problems;
    /** A file that cannot be shown (MediaItem2). */
    public final Action badFile;
    /** Nothing in the list can play now. */
    public final Holder idle;
    /** A new picture is on screen. */
    public final Holder frameShown;
    /** Different files showed no picture on any engine. */
    public final Holder wedged;
    /** A zone's player: it reports plays and problems but leaves the screen state to its parent. */
    public final boolean nested;
    /** The raw box clock, epoch ms. */
    public final Holder clock;
    /** File -> engines that failed on it (Set of String); shared with the zone players. */
    public final Map failures;
    /** Files that showed no picture on any engine; shared with the zone players. */
    public final Set setAside;

    public volatile MediaItem2 currentItem;
    public volatile boolean visible;
    public volatile long startedAt;

    public List<MediaItem2> items = Collections.emptyList();
    public int index;
    /** Changes with every item start and every stop; callbacks carrying an older one are dropped. */
    public int token;
    /** Items skipped in a row; a whole round of them means nothing can play. */
    public int skipped;
    public Runnable slotTimer;
    public VideoAttempt attempt;
    /** Images that failed to decode: file -> its length and time when it failed. */
    public final Map<File, String> undecodable = new HashMap<>();
    /** Items of a type this player cannot show, already reported. */
    public final Set<String> unsupported = new LinkedHashSet<>();
    /** Cleared once a SurfaceView never got its surface; TextureViews are used from then on. */
    public boolean surfaceViewsWork = true;

    public Player(MediaLayerView stage, ActivityHolder host, Action played, Action itemShown, EngineConfig engines, EventListener problems, Action badFile, Holder idle, Holder frameShown, Holder wedged, boolean nested, Holder clock, Map failures, Set setAside) {
        this.stage = stage;
        this.host = host;
        this.played = played;
        this.itemShown = itemShown;
        this.engines = engines;
        this.problems = problems;
        this.badFile = badFile;
        this.idle = idle;
        this.frameShown = frameShown;
        this.wedged = wedged;
        this.nested = nested;
        this.clock = clock;
        this.failures = failures;
        this.setAside = setAside;
        // onSizeChanged only re-runs updateRotation, so the video fit is redone here.
        stage.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                stage.handler.post(this::refitVideo);
            }
        });
    }

    /** A player for one zone of a zones item, sharing this player's callbacks and state. */
    public Player nestedFor(MediaLayerView zoneStage) {
        Player nested = new Player(zoneStage, host, played, itemShown, engines, problems, badFile, idle, frameShown, wedged, true, clock, failures, setAside);
        nested.surfaceViewsWork = surfaceViewsWork;
        return nested;
    }

    /** Plays the list from its first item, in a loop; the picture on screen stays until then. */
    public void play(List items) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            stage.handler.post(() -> play(items));
            return;
        }
        endShowing();
        cancelTimers();
        token++;
        ArrayList<MediaItem2> list = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                if (item != null) list.add((MediaItem2) item);
            }
        }
        this.items = list;
        this.index = 0;
        this.skipped = 0;
        if (list.isEmpty()) {
            clearStage();
            if (!nested) idle.invoke();
            return;
        }
        if (!nested) host.invoke();
        startItem();
    }

    /** Ends playback and clears the stage; safe to call repeatedly and before stage.release(). */
    public void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            stage.handler.post(this::stop);
            return;
        }
        endShowing();
        cancelTimers();
        token++;
        items = Collections.emptyList();
        index = 0;
        clearStage();
    }

    // ---- the loop ----

    public long now() {
        return ((Number) clock.invoke()).longValue();
    }

    public Context context() {
        return host.activity != null ? host.activity : stage.getContext();
    }

    /** Whether the stage can no longer be used. */
    public boolean gone() {
        return stage.executor.isShutdown() || (host.activity != null && host.activity.isDestroyed());
    }

    public void cancelTimers() {
        if (slotTimer != null) {
            stage.handler.removeCallbacks(slotTimer);
            slotTimer = null;
        }
        VideoAttempt current = attempt;
        if (current != null) {
            current.finish();
            attempt = null;
        }
    }

    /** Reports the showing on screen, if any, with the time it has been up. */
    public void endShowing() {
        MediaItem2 item = currentItem;
        if (item != null && visible) {
            long start = startedAt;
            played.invoke(new LogEntry(item.mediaId, start, Math.max(0L, now() - start)));
        }
        currentItem = null;
        visible = false;
        startedAt = 0L;
    }

    /** Runs action on the main looper after delayMs, unless the current item changes first. */
    public void schedule(long delayMs, Runnable action) {
        int expected = token;
        if (slotTimer != null) stage.handler.removeCallbacks(slotTimer);
        slotTimer = () -> {
            if (token == expected) {
                slotTimer = null;
                action.run();
            }
        };
        stage.handler.postDelayed(slotTimer, delayMs);
    }

    /**
     * Goes on with the next item, wrapping around. The showing on screen ends when the next
     * picture replaces it.
     */
    public void next() {
        advance();
    }

    public void advance() {
        cancelTimers();
        if (items.isEmpty() || gone()) return;
        index = (index + 1) % items.size();
        startItem();
    }

    /** Moves past an item that cannot be shown now. */
    public void skip() {
        skipped++;
        if (skipped >= items.size()) {
            // A whole round without anything to show.
            skipped = 0;
            endShowing();
            cancelTimers();
            token++;
            if (!nested) {
                clearStage();
                idle.invoke();
            }
            schedule(IDLE_RETRY_MS, this::advance);
            return;
        }
        advance();
    }

    public void startItem() {
        if (gone()) return;
        cancelTimers();
        token++;
        MediaItem2 item = items.get(index);
        String type = item.type != null ? item.type : "";
        if (item.zones != null) {
            showZones(item);
        } else if (item.widget != null) {
            showWidget(item, item.widget);
        } else if ("web".equals(type) && item.webUrl != null && !item.webUrl.isEmpty()) {
            // A web page item is a web widget on its url.
            showWidget(item, new PageSpec("web", null, webProperties(item.webUrl)));
        } else if (item.isVideo()) {
            showVideo(item);
        } else if ("image".equals(type)) {
            showImage(item);
        } else {
            // Reported once per item, not on every round.
            if (unsupported.add(item.mediaId)) {
                problems.invoke(item.mediaId, "player: cannot show items of type " + (item.type != null ? item.type : "(none)"));
            }
            skip();
        }
    }

    public static org.json.JSONObject webProperties(String url) {
        org.json.JSONObject properties = new org.json.JSONObject();
        try {
            properties.put("url", url);
        } catch (org.json.JSONException ignored) {
        }
        return properties;
    }

    /** The local file of an item, or null when it is not there (yet). */
    public File fileOf(MediaItem2 item) {
        try {
            Object value = stage.sizeProvider.invoke(item);
            File file = value instanceof File ? (File) value : null;
            return file != null && file.isFile() ? file : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The new item is up: count it as shown and start its slot. */
    public void shown(MediaItem2 item) {
        skipped = 0;
        currentItem = item;
        startedAt = now();
        visible = true;
        frameShown.invoke();
        if (!nested) itemShown.invoke(item);
    }

    public long slotMs(MediaItem2 item) {
        return item.durationMs > 0 ? item.durationMs : DEFAULT_DURATION_MS;
    }

    /** The same item again (a one-item list): keep it on screen and count a new showing. */
    public boolean stillShowing(MediaItem2 item) {
        if (currentItem == item && visible && !item.isVideo()) {
            endShowing();
            shown(item);
            schedule(slotMs(item), this::next);
            return true;
        }
        return false;
    }

    /** Takes the widget off stopPlayback's path, so it leaves with the transition instead. */
    public void keepOverlay() {
        stage.htmlOverlay = null;
    }

    /** Removes everything this player put on the stage. */
    public void clearStage() {
        ViewTaskRunnable pending = stage.pendingTransition;
        if (pending != null) {
            stage.handler.removeCallbacks(pending);
            pending.run();
        }
        for (LayerView layerView : stage.layerViews()) {
            layerView.release();
            stage.removeView(layerView);
        }
        stage.stopPlayback();
        FrameLayout imageLayer = stage.imageLayer;
        for (int i = imageLayer.getChildCount() - 1; i >= 0; i--) {
            View child = imageLayer.getChildAt(i);
            child.animate().cancel();
            if (child instanceof WidgetView) {
                ((WidgetView) child).releaseWebView();
            } else if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(null);
            }
        }
        imageLayer.removeAllViews();
        stage.surfaceLayer.removeAllViews();
        stage.textureView = null;
        stage.surfaceView = null;
    }

    // ---- placing an item's view ----

    /** Width and height of the image layer (the stage, sides swapped when rotated), at least 1. */
    public int[] layerSize() {
        int width = stage.imageLayer.getWidth();
        int height = stage.imageLayer.getHeight();
        if (width <= 0 || height <= 0) {
            width = stage.getWidth();
            height = stage.getHeight();
            int rotation = stage.config.rotation;
            if (rotation == 90 || rotation == 270) {
                int swap = width;
                width = height;
                height = swap;
            }
        }
        if (width <= 0 || height <= 0) {
            // Not laid out yet: the display size is an upper bound.
            DisplayMetrics metrics = stage.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new int[]{Math.max(1, width), Math.max(1, height)};
    }

    /** Layout params for an item view turned by rotation inside the image layer. */
    public FrameLayout.LayoutParams paramsFor(int rotation) {
        if (rotation % 180 != 0) {
            int[] size = layerSize();
            return new FrameLayout.LayoutParams(size[1], size[0], Gravity.CENTER);
        }
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }

    public static int normalized(int degrees) {
        return ((degrees % 360) + 360) % 360;
    }

    // ---- images ----

    public void showImage(MediaItem2 item) {
        if (stillShowing(item)) return;
        File file = fileOf(item);
        if (file == null) {
            skip();
            return;
        }
        String signature = file.length() + "@" + file.lastModified();
        if (signature.equals(undecodable.get(file))) {
            skip();
            return;
        }
        int rotation = normalized(item.rotation);
        int[] size = layerSize();
        int reqWidth = rotation % 180 != 0 ? size[1] : size[0];
        int reqHeight = rotation % 180 != 0 ? size[0] : size[1];
        int expected = token;
        try {
            stage.executor.execute(() -> {
                Bitmap bitmap;
                try {
                    bitmap = MediaLayerView.decodeSampled(file, reqWidth, reqHeight);
                } catch (Throwable e) {
                    // Out of memory or an unreadable file.
                    bitmap = null;
                }
                Bitmap decoded = bitmap;
                stage.handler.post(() -> imageDecoded(item, file, signature, decoded, expected, rotation));
            });
        } catch (RejectedExecutionException e) {
            // The stage was released.
        }
    }

    public void imageDecoded(MediaItem2 item, File file, String signature, Bitmap bitmap, int expected, int rotation) {
        if (expected != token || gone()) {
            if (bitmap != null) bitmap.recycle();
            return;
        }
        if (bitmap == null) {
            undecodable.put(file, signature);
            problems.invoke(item.mediaId, "image: cannot decode " + file.getName());
            badFile.invoke(item);
            skip();
            return;
        }
        undecodable.remove(file);
        ImageView view = new ImageView(context());
        stage.scaleModes.put(view, item.fit != null ? item.fit : "");
        String mode = stage.scaleModeFor(view);
        view.setScaleType("cover".equals(mode) ? ImageView.ScaleType.CENTER_CROP : "stretch".equals(mode) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(bitmap);
        view.setRotation(rotation);
        // Beneath the outgoing views, so their fade reveals it.
        stage.imageLayer.addView(view, 0, paramsFor(rotation));
        endShowing();
        keepOverlay();
        stage.stopPlayback();
        stage.transitionTo(view, transitionOf(item));
        shown(item);
        schedule(slotMs(item), this::next);
    }

    public static String transitionOf(MediaItem2 item) {
        return item.transition != null ? item.transition : "";
    }

    // ---- widgets ----

    public void showWidget(MediaItem2 item, PageSpec spec) {
        if (stillShowing(item)) return;
        int expected = token;
        boolean needsPage = spec.url != null;
        boolean web = "web".equals(spec.type) || "weather".equals(spec.type) || "youtube".equals(spec.type);
        try {
            stage.executor.execute(() -> {
                String html = null;
                if (needsPage) {
                    try {
                        Object page = stage.layoutProvider.invoke(item);
                        html = page instanceof String ? (String) page : null;
                    } catch (RuntimeException e) {
                        html = null;
                    }
                }
                boolean lowMemory = false;
                if (web) {
                    try {
                        lowMemory = Boolean.TRUE.equals(stage.durationProvider.invoke());
                    } catch (RuntimeException ignored) {
                    }
                }
                String page = html;
                boolean tooBig = lowMemory;
                stage.handler.post(() -> widgetReady(item, spec, page, tooBig, expected));
            });
        } catch (RejectedExecutionException e) {
            // The stage was released.
        }
    }

    public void widgetReady(MediaItem2 item, PageSpec spec, String html, boolean lowMemory, int expected) {
        if (expected != token || gone()) return;
        String playerUrl;
        try {
            Object base = stage.itemProvider.invoke();
            playerUrl = base != null ? String.valueOf(base) : "";
        } catch (RuntimeException e) {
            playerUrl = "";
        }
        if (playerUrl.endsWith("/")) {
            playerUrl = playerUrl.substring(0, playerUrl.length() - 1);
        }
        String mediaId = item.mediaId;
        EventListener sink = stage.onError;
        Action logger = message -> sink.invoke(mediaId, message);
        endShowing();
        keepOverlay();
        stage.stopPlayback();
        WidgetView view = new WidgetView(context(), spec, html, playerUrl, lowMemory, logger);
        int rotation = normalized(item.rotation);
        view.setRotation(rotation);
        stage.imageLayer.addView(view, 0, paramsFor(rotation));
        stage.htmlOverlay = view;
        stage.transitionTo(view, transitionOf(item));
        shown(item);
        schedule(slotMs(item), this::next);
    }

    // ---- zones ----

    public void showZones(MediaItem2 item) {
        if (stillShowing(item)) return;
        if (item.zones.isEmpty()) {
            skip();
            return;
        }
        LayerView layerView = new LayerView(context(), stage, item, this);
        stage.addView(layerView);
        layerView.applyConfig(stage.config, stage.getWidth(), stage.getHeight());
        endShowing();
        keepOverlay();
        stage.stopPlayback();
        // A zones item only fades in; slides are not applied to layers.
        stage.transitionTo(layerView, "fade");
        shown(item);
        layerView.start();
        schedule(slotMs(item), this::next);
    }

    // ---- videos ----

    public void showVideo(MediaItem2 item) {
        File file = fileOf(item);
        if (file == null || setAside.contains(file)) {
            skip();
            return;
        }
        List<String> order = engines.order(failedEngines(file));
        if (order.isEmpty()) {
            giveUp(item, file);
            return;
        }
        startAttempt(item, file, order.get(0));
    }

    public Set<String> failedEngines(File file) {
        Object failed = failures.get(file);
        return failed instanceof Set ? (Set<String>) failed : Collections.emptySet();
    }

    /** Whether this video needs a TextureView: turned pictures and slides cannot use a SurfaceView. */
    public boolean needsTexture(MediaItem2 item) {
        if (!surfaceViewsWork) return true;
        if (normalized(item.rotation) != 0 || normalized(stage.config.rotation) != 0) return true;
        return stage.transitionsEnabled && transitionOf(item).startsWith("slide-");
    }

    public void startAttempt(MediaItem2 item, File file, String engine) {
        VideoAttempt next = new VideoAttempt(item, file, engine, token);
        attempt = next;
        next.begin(needsTexture(item));
    }

    /** Called when one engine failed on the file: the next engine, or giving up on the file. */
    public void engineFailed(VideoAttempt failed, String message) {
        MediaItem2 item = failed.item;
        File file = failed.file;
        problems.invoke(item.mediaId, "video: " + failed.engine + ": " + message);
        Set<String> failedOn = (Set<String>) failures.get(file);
        if (failedOn == null) {
            failedOn = new LinkedHashSet<>();
            failures.put(file, failedOn);
        }
        failedOn.add(failed.engine);
        boolean wasShowing = visible && currentItem == item;
        if (wasShowing) {
            endShowing();
        }
        List<String> order = engines.order(failedOn);
        if (order.isEmpty()) {
            giveUp(item, file);
            return;
        }
        token++;
        startAttempt(item, file, order.get(0));
    }

    /** No engine shows this file: it is set aside, reported, and the list goes on without it. */
    public void giveUp(MediaItem2 item, File file) {
        failures.remove(file);
        setAside.add(file);
        problems.invoke(item.mediaId, "video: no picture on any engine, set aside: " + file.getName());
        badFile.invoke(item);
        if (setAside.size() >= 2) {
            wedged.invoke();
        }
        skip();
    }

    /** Re-fits the video picture after the stage changed size. */
    public void refitVideo() {
        TextureView textureView = stage.textureView;
        if (textureView != null) stage.applyTransform(textureView);
        SurfaceView surfaceView = stage.surfaceView;
        if (surfaceView != null) stage.applyLayout(surfaceView);
    }

    /**
     * One engine trying one video file on a fresh view. Its callbacks count only while it is the
     * player's current attempt and the token has not moved on.
     */
    public final class VideoAttempt implements PlaybackCallback, ErrorCallback, TextureView.SurfaceTextureListener, SurfaceHolder.Callback {
        public final MediaItem2 item;
        public final File file;
        public final String engine;
        public final int expected;
        public View view;
        public boolean started;
        public boolean firstFrame;
        public boolean finished;
        /** The surface went away while playing; play again once it is back. */
        public boolean surfaceLost;
        public final Runnable timeout = () -> fail("no picture within " + (FIRST_FRAME_TIMEOUT_MS / 1000) + " s");
        public final Runnable surfaceWait = this::noSurface;
        public final Runnable overrun = this::overrun;

        public VideoAttempt(MediaItem2 item, File file, String engine, int expected) {
            this.item = item;
            this.file = file;
            this.engine = engine;
            this.expected = expected;
        }

        public boolean current() {
            return !finished && attempt == this && token == expected && !gone();
        }

        /** Stops this attempt's timers; the views stay for the transition or teardown. */
        public void finish() {
            finished = true;
            stage.handler.removeCallbacks(timeout);
            stage.handler.removeCallbacks(surfaceWait);
            stage.handler.removeCallbacks(overrun);
        }

        public void begin(boolean texture) {
            Context context = context();
            int rotation = normalized(item.rotation);
            if (texture) {
                TextureView textureView = new TextureView(context);
                view = textureView;
                stage.scaleModes.put(textureView, item.fit != null ? item.fit : "");
                textureView.setRotation(rotation);
                textureView.setSurfaceTextureListener(this);
                stage.imageLayer.addView(textureView, 0, paramsFor(rotation));
                if (textureView.isAvailable()) {
                    surfaceReady(new Surface(textureView.getSurfaceTexture()), true);
                } else if (Build.VERSION.SDK_INT >= 26) {
                    // A detached texture of our own: the surface is there at once, before the
                    // view is first drawn.
                    SurfaceTexture texture2 = new SurfaceTexture(false);
                    textureView.setSurfaceTexture(texture2);
                    surfaceReady(new Surface(texture2), true);
                }
            } else {
                SurfaceView surfaceView = new SurfaceView(context);
                view = surfaceView;
                stage.scaleModes.put(surfaceView, item.fit != null ? item.fit : "");
                surfaceView.getHolder().addCallback(this);
                stage.surfaceLayer.addView(surfaceView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                stage.handler.postDelayed(surfaceWait, SURFACE_WAIT_MS);
            }
        }

        public void surfaceReady(Surface surface, boolean texture) {
            if (!current() || started) {
                if (texture && !started) surface.release();
                return;
            }
            stage.handler.removeCallbacks(surfaceWait);
            started = true;
            keepOverlay();
            // Ends the previous engine; its last picture stays until this one shows.
            stage.stopPlayback();
            if (texture) {
                stage.textureView = (TextureView) view;
                stage.surface = surface;
            } else {
                stage.surfaceView = (SurfaceView) view;
            }
            stage.handler.postDelayed(timeout, FIRST_FRAME_TIMEOUT_MS);
            MediaLayerView.startPlayer(stage, engine, this, file, surface, this);
        }

        /** The SurfaceView got no surface: use TextureViews from now on and start again. */
        public void noSurface() {
            if (!current() || started) return;
            surfaceViewsWork = false;
            dropView();
            finish();
            token++;
            startAttempt(item, file, engine);
        }

        /** Removes this attempt's view when it never made it on screen. */
        public void dropView() {
            View own = view;
            if (own == null || firstFrame) return;
            if (own instanceof SurfaceView) {
                ((SurfaceView) own).getHolder().removeCallback(this);
                if (stage.surfaceView == own) stage.surfaceView = null;
                stage.surfaceLayer.removeView(own);
            } else {
                if (stage.textureView == own) stage.textureView = null;
                stage.imageLayer.removeView(own);
            }
        }

        /** This engine failed on the file. */
        public void fail(String message) {
            if (!current()) return;
            finish();
            // Releases the engine and its surface.
            stage.stopPlayback();
            dropView();
            engineFailed(this, message);
        }

        @Override
        public void onError(String message) {
            // Also reached synchronously from startPlayer, so the failure is handled afterwards.
            stage.handler.post(() -> fail(message));
        }

        @Override
        public void onVideoSize(int width, int height) {
            if (!current()) return;
            stage.handler.post(new ViewTagRunnable(view, width, height, stage));
        }

        @Override
        public void onFirstFrame() {
            if (!current() || firstFrame) return;
            firstFrame = true;
            stage.handler.removeCallbacks(timeout);
            endShowing();
            stage.transitionTo(view, transitionOf(item));
            PlaybackPositionTicker ticker = new PlaybackPositionTicker(stage.playbackGeneration, stage, new PositionState());
            stage.progressTicker = ticker;
            stage.handler.post(ticker);
            engines.use(engine);
            failures.remove(file);
            shown(item);
            if (item.durationMs > 0) {
                stage.handler.postDelayed(overrun, item.durationMs + VIDEO_OVERRUN_MS);
            }
        }

        @Override
        public void onCompletion() {
            if (!current()) return;
            if (!firstFrame) {
                // Played to the end without a picture, e.g. no usable video decoder.
                fail("ended without a picture");
                return;
            }
            stage.handler.removeCallbacks(overrun);
            if (stage.loopEnabled && items.size() == 1 && stage.player != null && stage.player.rewind()) {
                // A lone video of a zone loops in place.
                endShowing();
                shown(item);
                if (item.durationMs > 0) {
                    stage.handler.postDelayed(overrun, item.durationMs + VIDEO_OVERRUN_MS);
                }
                return;
            }
            finish();
            next();
        }

        /** The video runs far past its duration without ending: move on. */
        public void overrun() {
            if (!current()) return;
            problems.invoke(item.mediaId, "video: " + engine + ": still playing " + (VIDEO_OVERRUN_MS / 1000) + " s after its duration; moving on");
            finish();
            next();
        }

        /** The surface went away under a running engine: stop it and play again on the new one. */
        public void surfaceGone() {
            if (!current() || !started) return;
            surfaceLost = true;
            stage.handler.removeCallbacks(timeout);
            stage.handler.removeCallbacks(overrun);
            stage.stopPlayback();
        }

        public void surfaceBack() {
            if (!current() || !surfaceLost) return;
            finish();
            if (visible && currentItem == item) endShowing();
            token++;
            startAttempt(item, file, engine);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            if (surfaceLost) {
                surfaceBack();
                return;
            }
            surfaceReady(new Surface(surfaceTexture), true);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            if (current() && view == stage.textureView) stage.applyTransform((TextureView) view);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            surfaceGone();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (surfaceLost) {
                surfaceBack();
                return;
            }
            surfaceReady(holder.getSurface(), false);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceGone();
        }
    }
}
