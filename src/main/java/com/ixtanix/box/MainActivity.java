/*
 * Hosts the full-screen player: onCreate stacks the media stage, a message text, the brand mark,
 * status dots and an info panel in one layout, and wires a Player to the stage with callbacks into
 * the shared controller from ServiceLocator.get(). Each call to refreshState picks what is
 * visible, falling through debug mode, a missing device token, screen-off, an empty manifest and
 * no current page before it plays the current page's list. The lifecycle methods keep the
 * controller's activity, enabled and ready flags in step with the screen, and onStop schedules the
 * player's return. Back, Menu and a long Centre/Enter press open the panel, which then takes PIN
 * digits.
 */
package com.ixtanix.box;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.ActionHandler;
import unnamed.ActivityHolder;
import unnamed.AppLog;
import unnamed.BackgroundStepRunnable;
import unnamed.BoxController;
import unnamed.BoxInfoOverlay;
import unnamed.ClockSync;
import unnamed.Connectivity;
import unnamed.DebugMode;
import unnamed.InfoRow;
import unnamed.InsetsCompat;
import unnamed.Manifest;
import unnamed.MediaLayerView;
import unnamed.ObjectUtils;
import unnamed.Action;
import unnamed.PairingStatusView;
import unnamed.PixelCopyStep;
import unnamed.Player;
import unnamed.Registry;
import unnamed.ScanLog;
import unnamed.ServiceLocator;
import unnamed.StringsBase;
import unnamed.SystemProperty;
import unnamed.ValueSource;

public final class MainActivity extends Activity {

    public static final int NONE = 0;

    public MediaLayerView stage;
    public TextView message;
    public Registry dots;
    public PairingStatusView brand;
    public BoxInfoOverlay panel;
    public Player loop;
    /**
     * Page key last handed to the player; refreshState skips replaying while the current page
     * equals it, and it is set back to null whenever playback stops so that the next refresh plays
     * again.
     */
    public String lastPage;
    /**
     * Set when a request is made so that a session asks at most once; a permission found already
     * granted leaves it false.
     */
    public boolean permissionAsked;

    /**
     * Main-looper handler on which captureViews receives each PixelCopy result.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Request code matched in onRequestPermissionsResult; results that carry any other code are
     * ignored.
     */
    public final int rPermission = 42;
    public final ActivityHolder panelCallback = new ActivityHolder(this);

    // Asks once per session for the permission that presence scanning needs, and only
    // while the player is on screen. Resets when presence is turned off.
    public final void requestPresencePermission() {
        if (!ServiceLocator.get().isScheduleEnabled()) { permissionAsked = false; return; }
        // enabled is true only between onResume and onPause, so a call from refreshState while the
        // activity is paused does nothing.
        if (permissionAsked || !ServiceLocator.get().enabled) return;
        ScanLog scanLog = ServiceLocator.get().displayControl;
        String ask;
        // From API 31 scanning needs the scan permission; older releases tie it to fine location.
        if (Build.VERSION.SDK_INT >= 31) {
            ask = "android.permission.BLUETOOTH_SCAN";
        } else {
            ask = "android.permission.ACCESS_FINE_LOCATION";
        }
        // A granted permission nulls ask, so nothing is requested and permissionAsked stays false,
        // which lets a later revocation be asked again.
        if (scanLog.context.checkSelfPermission(ask) == PackageManager.PERMISSION_GRANTED) {
            ask = null;
        }
        if (ask != null) {
            permissionAsked = true;
            AppLog.write('I', "presence: asking for " + ask, (Throwable) null);
            requestPermissions(new String[]{ ask }, rPermission);
        }
    }

    // A denial is recorded as 'refused' while the system would still show a rationale,
    // and as 'blocked' once it would not.
    @Override
    public final void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // An empty permissions array is ignored, so permissions[0] is never read out of range.
        if (code != rPermission || permissions.length == 0) return;
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        boolean rationale = shouldShowRequestPermissionRationale(permissions[0]);
        ScanLog scanLog = ServiceLocator.get().displayControl;
        // A grant clears permissionResult to null, while permissionDenial is overwritten only on a
        // denial, so it keeps the last refusal even after a later grant.
        scanLog.permissionResult = granted ? null : (rationale ? "refused" : "blocked");
        if (!granted) {
            scanLog.permissionDenial = scanLog.permissionResult;
        }
        AppLog.write('I', "presence: permission " + (granted ? "granted" : ServiceLocator.get().displayControl.permissionResult), (Throwable) null);
    }

    /**
     * Returns the Player built in onCreate, or fails through throwUninitialized if it has not been
     * built yet.
     */
    public final Player requireLoop() {
        Player v = this.loop;
        if (v != null) return v;
        ObjectUtils.throwUninitialized("loop");
        throw null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MainActivity activity = this;
        ValueSource webTooBig = new ValueSource(0, ServiceLocator.get(), BoxController.class, "webTooBig", "webTooBig()Z", 7);
        ValueSource playerVolume = new ValueSource(1, ServiceLocator.get(), BoxController.class, "playerVolume", "playerVolume(Lcom/ixtanix/box/Settings;)F", 8);
        this.stage = new MediaLayerView(activity, new ActionHandler(activity, 6), new ActionHandler(activity, 7), new ValueSource(1, ServiceLocator.get(), BoxController.class, "widgetPage", "widgetPage(Lcom/ixtanix/box/Item;)Ljava/lang/String;", 6), new ActionHandler(activity, 8), new ActionHandler(activity, 9), ServiceLocator.get().lowMemory, webTooBig, ServiceLocator.get().capableDevice, playerVolume, false);
        // Full-screen white text on black; refreshState uses it as a blank cover when the screen
        // is off.
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.BLACK);
        this.message = textView;

        // One container: the stage at the bottom, then the message, the brand mark,
        // the status dots and the info panel on top.
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(this.stage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.addView(this.message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.brand = new PairingStatusView(this, new ValueSource(0, this, MainActivity.class, "brandState", "brandState()Lcom/ixtanix/box/Brand;", 0), new ValueSource(0, this, MainActivity.class, "brandNetwork", "brandNetwork()Lcom/ixtanix/box/BrandNetwork;", 1));
        frameLayout.addView(this.brand, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.dots = new Registry(this, new ValueSource(0, ServiceLocator.get(), BoxController.class, "dotsState", "dotsState()Lcom/ixtanix/box/StatusMark$State;", 2));
        frameLayout.addView(this.dots, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        BoxInfoOverlay boxInfoOverlay = new BoxInfoOverlay(this, this.panelCallback);
        this.panel = boxInfoOverlay;
        frameLayout.addView(boxInfoOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frameLayout);
        // refreshState, showBrand and onDestroy reach this Player through requireLoop.
        this.loop = new Player(this.stage, new ActivityHolder(this), new ValueSource(1, ServiceLocator.get(), BoxController.class, "played", "played(Lcom/ixtanix/box/Play;)V", 3), new ActionHandler(this, 10), ServiceLocator.get().sync, new ActionHandler(this, 3), new ValueSource(1, ServiceLocator.get(), BoxController.class, "badFile", "badFile(Lcom/ixtanix/box/Item;)V", 4), new ActionHandler(this, 4), new ActionHandler(this, 5), new ValueSource(0, ServiceLocator.get(), BoxController.class, "wedged", "wedged()V", 5), false, new ActionHandler(20), new LinkedHashMap<>(), new LinkedHashSet<>());
        ClockSync clockSync = ServiceLocator.get().clockSync;
        // elapsedRealtime does not jump with wall-clock changes, and the value is written while
        // holding the clockSync monitor.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        synchronized (clockSync) {
            clockSync.lastFrame = elapsedRealtime;
        }
        // failures is raised here and lowered in onDestroy, so it moves by one per activity
        // instance; ready is set only after every view and the player exist.
        ServiceLocator.get().failures++;
        ServiceLocator.get().ready = true;
    }

    @Override
    public final void onDestroy() {
        // Undoes the increment from onCreate, then stops playback before the stage is released so
        // that the player no longer drives a released view.
        ServiceLocator.get().failures--;
        requireLoop().stop();
        MediaLayerView mediaLayerView = this.stage;
        if (mediaLayerView == null) {
            ObjectUtils.throwUninitialized("stage");
            throw null;
        }
        mediaLayerView.release();
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // If the controller reports being away, a background step starts on a new thread before
        // the away markers are cleared below.
        if (ServiceLocator.get().isAway()) {
            BoxController box = ServiceLocator.get();
            new Thread(new BackgroundStepRunnable(box, 2)).start();
        }
        // Coming to the front drops any pending away time and exit state; guard is set and
        // userExit cleared in a single apply.
        ServiceLocator.get().prefs.edit().remove("awayUntil").apply();
        ServiceLocator.get().retrying = false;
        ServiceLocator.get().state = 0;
        ServiceLocator.get().exiting = false;
        ServiceLocator.get().prefs.edit().putBoolean("guard", true).putBoolean("userExit", false).apply();
        Connectivity.attach(this);
        // Registers this instance with the controller; onStop clears it only if it still points
        // here.
        ServiceLocator.get().activity = this;
        hideSystemUi();
        refreshState();
        // A panel that was open when the activity stopped is shown again at the current manifest's
        // rotation, or at 0 without a manifest.
        if (this.panel.getShowing()) {
            BoxInfoOverlay boxInfoOverlay = this.panel;
            Manifest manifest = ServiceLocator.get().scheduleStore.current;
            boxInfoOverlay.show(manifest != null ? ServiceLocator.get().adjustRotation(manifest.settings).rotation : 0);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The identity check keeps the stop of an older instance from unregistering a newer one
        // that has already started.
        if (ServiceLocator.get().activity == this) ServiceLocator.get().activity = null;
        // Unless the activity is being recreated or finished, bring the player back after a delay.
        if (!isChangingConfigurations() && !isFinishing()) {
            BoxController box = ServiceLocator.get();
            if (!box.exiting && box.prefs.getBoolean("keepOnTop", true)) {
                // The delay is at least 15 s, or 2 s past awayUntil if that is later: with
                // awayUntil 60 s ahead it is 62000 ms, and with no awayUntil the difference is
                // negative, so 15000 ms wins.
                long delay = Math.max(15000L, box.prefs.getLong("awayUntil", 0L) - System.currentTimeMillis() + 2000L);
                box.mainHandler.postDelayed(new BackgroundStepRunnable(box, 9), delay);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // enabled must be set before requestPresencePermission, which returns early while it is
        // false.
        ServiceLocator.get().enabled = true;
        AppLog.write('I', "screen: the player is on screen", (Throwable) null);
        requestPresencePermission();
    }

    @Override
    public final void onPause() {
        // Cleared before super.onPause, so presence requests stop as soon as the player leaves the
        // screen.
        ServiceLocator.get().enabled = false;
        AppLog.write('I', "screen: the player left the screen", (Throwable) null);
        super.onPause();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system bars can come back while focus is away, so they are hidden again each time
        // focus returns.
        if (hasFocus) hideSystemUi();
    }

    /** Back opens the information panel. */
    @Override
    public final void onBackPressed() {
        showPanel();
    }

    // Centre/Enter are tracked so that a long press opens the panel; Back and Menu act on release.
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for a Back or Menu press keeps default handling from starting; only the
        // release in onKeyUp acts.
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
            if (!this.panel.getShowing() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                event.startTracking();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            return super.onKeyLongPress(keyCode, event);
        }
        showPanel();
        return true;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyUp(keyCode, event);
        }
        showPanel();
        return true;
    }

    /** Hides the system bars. */
    @SuppressWarnings("deprecation")
    public final void hideSystemUi() {
        // From API 30 the insets controller is used; older releases fall back to the deprecated
        // visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                InsetsCompat.useSwipeBehavior(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /** Opens the info panel unless it is already showing. */
    public final void showPanel() {
        if (this.panel.getShowing()) return;
        BoxInfoOverlay boxInfoOverlay = this.panel;
        Manifest manifest = ServiceLocator.get().scheduleStore.current;
        // The panel is rotated like the content: the display rotation for the manifest's settings,
        // or 0 before any manifest exists.
        boxInfoOverlay.show(manifest != null ? ServiceLocator.get().adjustRotation(manifest.settings).rotation : 0);
    }

    // While the panel shows, every key restarts its auto-hide timer, and digits go to the PIN
    // entry instead of falling through to the playlist.
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // dispatchKeyEvent runs before onKeyDown and onKeyUp, so while the panel shows it filters
        // keys first.
        if (this.panel.getShowing()) {
            this.panel.handler.removeCallbacks(this.panel.hideTask);
            this.panel.handler.postDelayed(this.panel.hideTask, 30000L);
            // Any action other than up counts as a press; presses are only swallowed here, and
            // releases do the work.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_MENU) return true; // consume the whole Back/Menu gesture
                if (this.panel.callback != null) {
                    int keyCode = event.getKeyCode();
                    if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) return true;
                }
            } else {
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    if (this.panel.callback != null) { this.panel.callback = null; this.panel.relayout(); return true; } // Back leaves the PIN, never the panel
                    this.panel.hide();
                    return true;
                }
                if (this.panel.callback != null) {
                    // The digit keys give their digit; for example KEYCODE_5 gives onPinDigit(5).
                    if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) { this.panel.onPinDigit(keyCode - KeyEvent.KEYCODE_0); return true; }
                    // Delete sends null to onPinDigit in place of a digit.
                    if (keyCode == KeyEvent.KEYCODE_DEL) { this.panel.onPinDigit(null); return true; }
                }
            }
        }
        // Keys not handled above, and every key while the panel is hidden, go on to normal
        // dispatch and so reach onKeyDown and onKeyUp.
        return super.dispatchKeyEvent(event);
    }

    public final void showBrand(int rotation) {
        // Playback stops and lastPage is cleared, so the next refreshState that finds a page plays
        // it instead of matching the old key.
        requireLoop().stop();
        this.lastPage = null;
        TextView textView = this.message;
        if (textView == null) {
            ObjectUtils.throwUninitialized("message");
            throw null;
        }
        textView.setVisibility(View.GONE);
        // While the brand shows, the dots get mode off.
        dots.update(rotation, "off", false);
        PairingStatusView pairingStatusView = this.brand;
        if (pairingStatusView == null) {
            ObjectUtils.throwUninitialized("brand");
            throw null;
        }
        // Normalise to 0..359 degrees; redraw only on a change.
        int degrees = (rotation % 360 + 360) % 360;
        if (degrees != pairingStatusView.rotation) {
            pairingStatusView.rotation = degrees;
            pairingStatusView.layoutKey = 0;
            pairingStatusView.invalidate();
        }
        pairingStatusView.setVisibility(View.VISIBLE);
        PairingStatusView pairingStatusView2 = this.brand;
        if (pairingStatusView2 != null) {
            pairingStatusView2.refreshState();
        } else {
            ObjectUtils.throwUninitialized("brand");
            throw null;
        }
    }

    public final void refreshState() {
        Manifest manifest = ServiceLocator.get().scheduleStore.current;
        // Runs on every refresh, so a presence setting turned on by a new manifest leads to a
        // request once the player is on screen.
        requestPresencePermission();
        String mode;
        // Without a manifest or a dotsMode setting, the dots use always.
        if (manifest == null || (mode = manifest.settings.dotsMode) == null) {
            mode = "always";
        }
        // Dots are updated before any branch is chosen; branches that end in showBrand then
        // override them with mode off.
        dots.update(manifest != null ? ServiceLocator.get().adjustRotation(manifest.settings).rotation : 0, mode, ServiceLocator.get().screenOff);
        if (DebugMode.current() != null) {
            // In debug mode the brand is always shown, rotated by the system property if it parses
            // as an integer, otherwise by 0.
            Integer forcedRotation = StringsBase.toIntOrNull(SystemProperty.get("debug.vmbox.brand_rotation"));
            showBrand(forcedRotation != null ? forcedRotation.intValue() : 0);
            return;
        }
        // Without a device token only the brand is shown, unrotated.
        if (ServiceLocator.get().getDeviceToken() == null) {
            showBrand(0);
            return;
        }
        // Screen off: playback stops and the message view covers everything with empty text, sized
        // to an eighteenth of screen height, so 1080 px gives 60 px.
        if (ServiceLocator.get().screenOff) {
            requireLoop().stop();
            this.lastPage = null;
            this.brand.setVisibility(View.GONE);
            this.message.setVisibility(View.VISIBLE);
            this.message.setText("");
            this.message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().heightPixels / 18.0f);
            return;
        }
        // A missing or empty manifest shows the brand at the manifest's rotation, or at 0 when
        // there is none.
        if (manifest == null || manifest.items.isEmpty()) {
            showBrand(manifest != null ? ServiceLocator.get().adjustRotation(manifest.settings).rotation : 0);
            return;
        }
        InfoRow infoRow = ServiceLocator.get().currentPlaylist();
        if (infoRow == null) {
            showBrand(ServiceLocator.get().adjustRotation(manifest.settings).rotation);
            return;
        }
        String pageKey = (String) infoRow.first;
        List items = (List) infoRow.second;
        // With the same page key as last time nothing changes, so repeated refreshes do not
        // restart playback.
        if (ObjectUtils.areEqual(pageKey, this.lastPage)) return;
        this.lastPage = pageKey;
        ServiceLocator.get().statusMessage = pageKey;
        TextView textView = this.message;
        if (textView == null) {
            ObjectUtils.throwUninitialized("message");
            throw null;
        }
        textView.setVisibility(View.GONE);
        PairingStatusView pairingStatusView = this.brand;
        if (pairingStatusView == null) {
            ObjectUtils.throwUninitialized("brand");
            throw null;
        }
        pairingStatusView.setVisibility(View.GONE);
        MediaLayerView mediaLayerView = this.stage;
        if (mediaLayerView == null) {
            ObjectUtils.throwUninitialized("stage");
            throw null;
        }
        // The stage takes the display settings before play starts the list on it.
        mediaLayerView.setConfig(ServiceLocator.get().adjustRotation(manifest.settings));
        requireLoop().play(items);
    }

    /**
     * Copies the usable surfaces onto a black frame, draws the given bitmap over them and
     * hands the frame on; without usable surfaces the given bitmap is handed on as it is.
     */
    public final void captureFrame(List<? extends SurfaceView> targets, Bitmap fallback, Action consumer) {
        // Only surfaces with a nonzero size and a valid Surface are copied; the others are left
        // out.
        ArrayList<SurfaceView> valid = new ArrayList<>();
        for (SurfaceView view : targets) {
            if (view.getWidth() > 0 && view.getHeight() > 0 && view.getHolder().getSurface().isValid()) valid.add(view);
        }
        if (valid.isEmpty()) {
            consumer.invoke(fallback);
            return;
        }
        // The frame takes the fallback's size and starts black, so any area no surface covers
        // stays black.
        Bitmap createBitmap = Bitmap.createBitmap(fallback.getWidth(), fallback.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(Color.BLACK);
        // Starts the chain at index 0; the frame is delivered asynchronously once the last copy
        // finishes.
        captureViews(valid, canvas, fallback, consumer, createBitmap, this, 0);
    }

    // Copies surface i; the copy listener continues with the next index until all are done.
    public static final void captureViews(ArrayList<SurfaceView> valid, Canvas canvas, Bitmap fallback, Action consumer, Bitmap frame, MainActivity activity, int i) {
        // Once every surface is copied, the fallback is drawn over them at the origin and then
        // recycled, so callers must not use it after passing it in on this path.
        if (i == valid.size()) {
            canvas.drawBitmap(fallback, 0.0f, 0.0f, null);
            fallback.recycle();
            consumer.invoke(frame);
            return;
        }
        SurfaceView surfaceView = valid.get(i);
        // Each surface gets a bitmap of its own size; PixelCopyStep receives it with the canvas
        // and index to continue the chain, and the result arrives on the activity's main-looper
        // handler.
        Bitmap createBitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(surfaceView, createBitmap, new PixelCopyStep(canvas, createBitmap, i, surfaceView, valid, fallback, consumer, frame, activity), activity.handler);
    }
}
