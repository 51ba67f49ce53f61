/*
 * Packs many small jobs into one Runnable: each constructor stores a kind code and a target
 * object, and run() switches on the kind and casts the target to the type that code expects. A
 * target of the wrong type therefore fails with ClassCastException only when run() executes. Kind
 * 22 falls out of the switch and prunes stale files from a directory, kind 19 pumps bytes from an
 * adb stream to a server link, and kind 18 starts a timed Bluetooth LE scan. Beyond its two final
 * fields the object holds no state, so one instance can be posted repeatedly.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.FrameMetricsAggregator;
import androidx.media3.exoplayer.ExoPlaybackException;

import io.sentry.android.core.AppState$LifecycleObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * owner is not stored; only target and kind are kept.
     */
    public DispatchTask(Object owner, Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always kind 23 with the watchdog as target; options is not kept.
     */
    public DispatchTask(io.sentry.android.core.a watchdog, io.sentry.r options) {
        this.kind = 23;
        this.target = watchdog;
    }

    /**
     * Always kind 10; variant is ignored.
     */
    public DispatchTask(hi owner, int variant) {
        this.kind = 10;
        this.target = owner;
    }

    /**
     * Copies bytes from the adb input stream to the server link until bridge.closed is set. It ends
     * the bridge through bridge.end with a reason on end of stream, a refused write, an I/O error
     * or an interruption.
     */
    private final void pumpAdbStream() {
        ActiveSession bridge = (ActiveSession) this.target;
        byte[] buffer = new byte[16384];
        try {
            while (!bridge.closed) {
                int read = bridge.adbInput.read(buffer);
                if (read < 0) {
                    bridge.end("adb closed the connection", false);
                    return;
                }
                if (read != 0) {
                    // Wait while the server link still has too much queued.
                    while (!bridge.closed) {
                        okhttp3.WebSocket link = bridge.server.socket;
                        long queued;
                        synchronized (link) {
                            queued = link.queueSize();
                        }
                        // Back-pressure threshold: reading pauses while more than 131072 bytes
                        // (128 KiB) are queued, polling every 10 ms; queueSize is read under
                        // the link's lock.
                        if (queued <= 131072) {
                            break;
                        }
                        Thread.sleep(10L);
                    }
                    // The bridge may have been stopped during the wait, so the chunk already read
                    // is dropped instead of sent.
                    if (bridge.closed) {
                        return;
                    }
                    if (!bridge.server.send(buffer, read)) {
                        bridge.end("server link full", false);
                        return;
                    } else {
                        // Each accepted write adds to the byte total and stamps lastActivity
                        // with the current value from clock.invoke().
                        bridge.bytes += read;
                        bridge.lastActivity = ((Number) bridge.clock.invoke()).longValue();
                    }
                }
            }
        } catch (IOException e) {
            String message = e.getMessage();
            // Falls back to the exception's class name when the message is null, e.g. "adb
            // connection failed: SocketException".
            bridge.end("adb connection failed: ".concat(message != null ? message : e.getClass().getSimpleName()), false);
        } catch (InterruptedException interrupted) {
            // Only the back-pressure sleep throws InterruptedException; it ends the pump as a
            // plain stop.
            bridge.end("stopped", false);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        // Kind 22 is handled after the switch; every other kind returns from inside it.
        if (kind != 22) {
            switch (kind) {
                case 0:
                    f2 counter = (f2) this.target;
                    // Countdown guarded by counter.a and skipped once m is set: l=1 drops to 0 and
                    // calls a(); l=0 drops to -1 and records an IllegalStateException in n instead
                    // of calling a() again.
                    synchronized (counter.a) {
                        if (!counter.m) {
                            counter.l--;
                            if (counter.l <= 0) {
                                if (counter.l < 0) {
                                    IllegalStateException illegalStateException = new IllegalStateException();
                                    synchronized (counter.a) {
                                        counter.n = illegalStateException;
                                    }
                                } else {
                                    counter.a();
                                }
                            }
                        }
                    }
                    return;
                case 1:
                    l2 registration = (l2) this.target;
                    ((Context) registration.f).unregisterReceiver((k2) registration.g);
                    return;
                case 2:
                    k2 receiver = (k2) this.target;
                    // Acts only while receiver.c.e is set; otherwise the post does nothing.
                    if (receiver.c.e) {
                        receiver.a.a.u(3, false);
                        return;
                    }
                    return;
                case 3:
                    ((s2) this.target).c();
                    return;
                case 4:
                    rq worker = (rq) this.target;
                    // Runs only on worker.a's own thread, so a copy posted to another thread does
                    // nothing.
                    if (Thread.currentThread() == worker.a) {
                        worker.e(-1, new kf(10));
                    }
                    return;
                case 5:
                    EventRouter collector = (EventRouter) this.target;
                    // Code 1028 is dispatched before f.d() runs; kind 10 passes 1034 through the
                    // same call.
                    collector.dispatch(collector.current(), 1028, new nb(22));
                    collector.f.d();
                    return;
                case 6:
                    qc monitor = (qc) this.target;
                    // Once d0 reaches 300000, the flag a1 is raised and d0 restarts from zero;
                    // below that nothing changes.
                    if (monitor.d0 >= 300000) {
                        ((ls) monitor.n.f).a1 = true;
                        monitor.d0 = 0L;
                        return;
                    }
                    return;
                case 7:
                    ((he) this.target).g();
                    return;
                case 8:
                    ((le) this.target).i.d();
                    return;
                case 9:
                    zh player = (zh) this.target;
                    // A generated id of -1 is stored as 0.
                    int sessionId = Checks.getAudioManager(player.e).generateAudioSessionId();
                    if (sessionId == -1) {
                        sessionId = 0;
                    }
                    d5 sessionIdState = player.B;
                    Looper looper = Looper.myLooper();
                    Object current;
                    // On the c handler's looper the current value comes from e; on any other
                    // looper it comes from f, and checkState requires that looper to be the b
                    // handler's.
                    if (looper == ((i70) sessionIdState.c).a.getLooper()) {
                        current = sessionIdState.e;
                    } else {
                        Checks.checkState(looper == ((i70) sessionIdState.b).a.getLooper());
                        current = sessionIdState.f;
                    }
                    // Only a changed id is propagated: f is updated, the c handler is notified
                    // only while its thread is alive, and message 40 carrying the id goes to the
                    // front of the playback handler's queue.
                    if (((Integer) current).intValue() != sessionId) {
                        Integer newSessionId = sessionId;
                        sessionIdState.f = newSessionId;
                        i70 callbackHandler = (i70) sessionIdState.c;
                        ReleaseRunnable releaseRunnable = new ReleaseRunnable(sessionIdState, newSessionId, 0);
                        if (callbackHandler.a.getLooper().getThread().isAlive()) {
                            callbackHandler.d(releaseRunnable);
                        }
                        i70 playbackHandler = player.k.k;
                        h70 pending = i70.c();
                        Handler handler = playbackHandler.a;
                        Message message = handler.obtainMessage(40, sessionId, 0);
                        pending.a = message;
                        handler.sendMessageAtFrontOfQueue(message);
                        pending.a();
                        return;
                    }
                    return;
                case 10:
                    EventRouter ownerCollector = ((hi) this.target).A;
                    ownerCollector.dispatch(ownerCollector.current(), 1034, new nb(16));
                    return;
                case 11:
                    sy playerMessage = (sy) this.target;
                    try {
                        if (false) {
                            throw (ExoPlaybackException) null;
                        }
                        synchronized (playerMessage) {
                        }
                        try {
                            // a(true) in the finally block marks the message handled even when
                            // delivery throws; an ExoPlaybackException is logged and rethrown wrapped in
                            // RuntimeException.
                            playerMessage.a.b(playerMessage.c, playerMessage.d);
                            return;
                        } finally {
                            playerMessage.a(true);
                        }
                    } catch (ExoPlaybackException e) {
                        r90.n("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                        throw new RuntimeException(e);
                    }
                case 12:
                    ((FreezeWatchTask) this.target).startedAt = SystemClock.uptimeMillis();
                    return;
                case 13:
                    ((BoxInfoOverlay) this.target).hide();
                    return;
                case 14:
                    View findUpdateButton = BoxInfoOverlay.findUpdateButton((LinearLayout) this.target);
                    if (findUpdateButton != null) {
                        findUpdateButton.requestFocus();
                        return;
                    }
                    return;
                case 15:
                    ((Holder) this.target).invoke();
                    return;
                case 16:
                    nw update = (nw) this.target;
                    rc listener = (rc) update.a.get();
                    if (listener != null) {
                        // The listener is held weakly; once it has been collected the update is
                        // dropped.
                        int networkType = update.c.b();
                        sc meter = listener.a;
                        synchronized (meter) {
                            // Applies only when n is 0 or e is set, and only when the type changed
                            // or no country is cached yet. Types 0, 1 and 8 update n and reset
                            // nothing else.
                            if ((meter.n == 0 || meter.e) && (meter.n != networkType || meter.o == null)) {
                                meter.n = networkType;
                                if (networkType != 1 && networkType != 0 && networkType != 8) {
                                    if (meter.o == null) {
                                        Context context = meter.a;
                                        String country;
                                        TelephonyManager telephony;
                                        String networkCountryIso;
                                        // The country comes from the telephony network ISO code
                                        // when one is available, otherwise from the default
                                        // locale; both are normalised through r90.N and cached in
                                        // o.
                                        if (context != null
                                                && (telephony = (TelephonyManager) context.getSystemService("phone")) != null
                                                && !TextUtils.isEmpty(networkCountryIso = telephony.getNetworkCountryIso())) {
                                            country = r90.N(networkCountryIso);
                                        } else {
                                            country = r90.N(Locale.getDefault().getCountry());
                                        }
                                        meter.o = country;
                                    }
                                    meter.l = meter.b(networkType);
                                    long elapsedRealtime = SystemClock.elapsedRealtime();
                                    // Passes c the time since h (or 0 when g is 0), the byte count
                                    // i and the new l, then zeroes the counters and empties the
                                    // percentile state so samples from the old network type are
                                    // not mixed in.
                                    meter.c(meter.g > 0 ? (int) (elapsedRealtime - meter.h) : 0, meter.i, meter.l);
                                    meter.h = elapsedRealtime;
                                    meter.i = 0L;
                                    meter.k = 0L;
                                    meter.j = 0L;
                                    e40 percentile = meter.f;
                                    percentile.a.clear();
                                    percentile.c = -1;
                                    percentile.d = 0;
                                    percentile.e = 0;
                                }
                            }
                        }
                        return;
                    }
                    return;
                case 17:
                    ((ly) this.target).m--;
                    return;
                case 18:
                    ScanLog scanLog = (ScanLog) this.target;
                    Object systemService = scanLog.context.getSystemService("bluetooth");
                    BluetoothManager bluetoothManager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
                    BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
                    BluetoothLeScanner bluetoothLeScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
                    if (adapter == null) {
                        scanLog.status = "no-bluetooth";
                        return;
                    } else if (!adapter.isEnabled()) {
                        scanLog.status = "bluetooth-off";
                        return;
                    } else {
                        // Android 12 (API 31) and later need BLUETOOTH_SCAN; older releases check
                        // fine location instead.
                        String permission = Build.VERSION.SDK_INT >= 31 ? "android.permission.BLUETOOTH_SCAN" : "android.permission.ACCESS_FINE_LOCATION";
                        // 0 is PERMISSION_GRANTED. When the permission is missing, a status
                        // saved in permissionDenial is reported in preference to no-permission.
                        if ((scanLog.context.checkSelfPermission(permission) == 0 ? null : permission) != null) {
                            String previousStatus = scanLog.permissionDenial;
                            scanLog.status = previousStatus != null ? previousStatus : "no-permission";
                            return;
                        } else if (bluetoothLeScanner == null) {
                            scanLog.status = "bluetooth-off";
                            return;
                        } else {
                            // Each scan gets a fresh random 16-byte token and its own sightings
                            // map, both shared with the callback and the stop task.
                            scanLog.permissionDenial = null;
                            byte[] token = new byte[16];
                            new SecureRandom().nextBytes(token);
                            HashMap sightings = new HashMap();
                            PresenceScanCallback scanCallback = new PresenceScanCallback(token, sightings);
                            long currentTimeMillis = System.currentTimeMillis();
                            try {
                                // Scan mode 2 is low latency, and with no filters every
                                // advertisement reaches the callback.
                                bluetoothLeScanner.startScan(null, new ScanSettings.Builder().setScanMode(2).build(), scanCallback);
                            } catch (Exception error) {
                                Log.w("VMBox", "presence scan", error);
                                // A failed start leaves no scan running and no stop task posted:
                                // SecurityException reads as no-permission, anything else as
                                // bluetooth-off.
                                scanLog.status = error instanceof SecurityException ? "no-permission" : "bluetooth-off";
                                return;
                            }
                            // scanning is raised only after a successful start; ScanStopTask runs
                            // on the handler after 20000 ms (20 s) with the scanner, callback,
                            // sightings, token and start time.
                            scanLog.scanning = true;
                            scanLog.handler.postDelayed(new ScanStopTask(bluetoothLeScanner, scanCallback, sightings, token, scanLog, currentTimeMillis), 20000L);
                            return;
                        }
                    }
                case 19:
                    pumpAdbStream();
                    return;
                case 20:
                    ((MediaLayerView) this.target).updateRotation();
                    return;
                case 21:
                    pa0 frameCallback = (pa0) this.target;
                    // Registers frameCallback with its own a for the next vsync.
                    frameCallback.a.postVsyncCallback(frameCallback);
                    return;
                case 23:
                    io.sentry.android.core.a watchdog = (io.sentry.android.core.a) this.target;
                    // Records the tick time in l and clears m, showing that the posted tick has
                    // run.
                    watchdog.l = SystemClock.uptimeMillis();
                    watchdog.m.set(false);
                    return;
                case 24:
                    zj metricsImpl = ((FrameMetricsAggregator) ((io.sentry.android.core.d) this.target).a.a()).a;
                    ArrayList activities = (ArrayList) metricsImpl.c;
                    // Walks backwards so remove(index) does not shift entries not yet visited.
                    // Only entries whose activity is still reachable are detached and removed;
                    // cleared references stay in the list.
                    for (int index = activities.size() - 1; index >= 0; index--) {
                        Reference reference = (WeakReference) activities.get(index);
                        Activity activity = (Activity) reference.get();
                        if (reference.get() != null) {
                            activity.getWindow().removeOnFrameMetricsAvailableListener((yj) metricsImpl.d);
                            activities.remove(index);
                        }
                    }
                    return;
                case 25:
                    ((io.sentry.android.core.i) this.target).j(true);
                    return;
                case 26:
                    ((io.sentry.android.core.u) this.target).a(true, null);
                    return;
                case 27:
                    io.sentry.android.core.g0.V((AppState$LifecycleObserver) this.target);
                    return;
                case 28:
                    io.sentry.android.core.d1 lifecycle = (io.sentry.android.core.d1) this.target;
                    io.sentry.j4 scopes = lifecycle.i;
                    // scopes.i() runs only when j is set; the continuous profiler's a(false) is
                    // called in every case.
                    if (lifecycle.j) {
                        scopes.i();
                    }
                    scopes.k().getReplayController().getClass();
                    scopes.k().getContinuousProfiler().a(false);
                    return;
                default:
                    io.sentry.android.core.n1 integration = (io.sentry.android.core.n1) this.target;
                    io.sentry.util.a lock = integration.r;
                    // The lock taken by f() is released on both paths; a close failure is added as
                    // suppressed to the exception from k.
                    lock.f();
                    try {
                        integration.k(true);
                    } catch (Throwable th) {
                        try {
                            lock.close();
                        } catch (Throwable suppressed) {
                            th.addSuppressed(suppressed);
                        }
                        throw th;
                    }
                    lock.close();
                    return;
            }
        }
        // Kind 22: deletes every entry last modified more than 300000 ms (5 min) before
        // io.sentry.o4.f. listFiles returns null for a missing or unreadable directory, which is
        // then skipped.
        File directory = (File) this.target;
        File[] listFiles = directory.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (file.lastModified() < io.sentry.o4.f - 300000) {
                    io.sentry.util.b.g(file);
                }
            }
        }
    }
}
