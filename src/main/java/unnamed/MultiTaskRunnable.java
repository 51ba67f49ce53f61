/*
 * Runs one of many unrelated jobs chosen by kind, casting context and payload to whatever that job
 * needs. The jobs cover audio routing and HDMI route updates, batching of playback position
 * updates, forwarding of android.media.metrics events, network type detection, a main-thread
 * freeze watchdog, update checks and installs, wake lock release and Sentry shutdown hook setup.
 * Some jobs pass work on by building another instance: kind 3 posts kind 4 to a handler, and kind
 * 26 starts a thread that runs kind 27. The two constructors take the same arguments in opposite
 * roles, so which overload is picked decides which object becomes context.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.ixtanix.box.App;

import io.sentry.SentryOptions;
import io.sentry.ShutdownHookIntegration;
import io.sentry.android.core.SentryAndroidOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

public final class MultiTaskRunnable implements Runnable {
    /**
     * Selects the job that run performs; 0 to 28 each have their own case, and every other value
     * takes the default case.
     */
    public final int kind;
    /**
     * Cast by run to a type that depends on kind; the first constructor stores its first argument
     * here, the second constructor stores its second.
     */
    public final Object payload;
    /**
     * Declared as Object although the first constructor fills it from a Context; the second
     * constructor stores its first argument here.
     */
    public final Object context;

    /**
     * Chosen when the second argument's static type is Context; it stores obj as payload and the
     * Context as context, the reverse of the other constructor.
     */
    public MultiTaskRunnable(Object obj, Context context, int i) {
        this.kind = i;
        this.payload = obj;
        this.context = context;
    }

    @Override
    public final void run() {
        int status;
        boolean gap;
        // Each case casts context and payload to the types it expects, so an instance built with
        // the wrong pair for its kind throws ClassCastException when run.
        switch (this.kind) {
            case 0:
                Context source = (Context) this.context;
                AudioSetup setup = (AudioSetup) this.payload;
                // The audio service goes into the static Checks.audioManager before setup.start()
                // is called, so the field is already set while start runs.
                Checks.audioManager = (AudioManager) source.getSystemService("audio");
                setup.start();
                return;
            case 1:
                SessionWrapper wrapper23 = (SessionWrapper) this.context;
                // The empty synchronized block only waits until no other thread holds the lock and
                // then releases it at once; nothing is guarded inside it.
                synchronized ((SyncLock) this.payload) {
                }
                SessionRef ref2 = wrapper23.ref;
                EventRouter notifier1 = ref2.host.eventRouter;
                PeriodToken token5 = notifier1.begin((PeriodKey) notifier1.state.periodKey);
                notifier1.dispatch(token5, 1013, new AnalyticsEvent(1));
                return;
            case 2:
                SessionWrapper wrapper21 = (SessionWrapper) this.context;
                StringMap map18 = (StringMap) this.payload;
                SessionRef ref1 = wrapper21.ref;
                // Forwards the string map to listenerE; case 25 does the same for listenerF.
                Engine.forward(ref1.host.listenerE, map18);
                return;
            case 3:
                AudioRouteHolder holder19 = (AudioRouteHolder) this.context;
                // getRoutedDevice can return null, and then nothing is posted.
                AudioDeviceInfo device20 = ((AudioRouting) this.payload).getRoutedDevice();
                // The device is handed to the holder's handler as a new kind 4 task, so the route
                // update runs on that handler's thread and not on the caller's.
                if (device20 != null) {
                    ((Handler) holder19.handler).post(new MultiTaskRunnable(holder19, device20, 4));
                    return;
                }
                return;
            case 4:
                AudioRouteHolder holder20 = (AudioRouteHolder) this.context;
                AudioDeviceInfo device21 = (AudioDeviceInfo) this.payload;
                // Returns early when hdmi is null, when there is no route, or when the routed
                // device equals the one already stored, so repeated reports of the same device do
                // no work.
                if (((HdmiState) holder20.hdmi) == null) {
                    return;
                }
                HdmiRoute route11 = ((HdmiDeviceHolder) ((AudioSinkHolder) holder20.playerHolder).device).route;
                if (route11 == null || device21.equals(route11.device)) {
                    return;
                }
                // The device is stored before the route is rebuilt, so a later kind 4 run with the
                // same device stops at the equals check.
                route11.device = device21;
                Context context19 = route11.context;
                RouteListener listener4 = route11.listener;
                List list5 = route11.currentRoutes();
                HdmiSink sink4 = HdmiUtils.sink;
                // registerReceiver with a null receiver registers nothing and returns the current
                // sticky HDMI audio plug intent, or null if none was sent; that intent, the
                // listener, the new device and the current routes produce the updated route.
                route11.update(HdmiUtils.fromPlugIntent(context19, context19.registerReceiver(null, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")), listener4, device21, list5));
                return;
            case 5:
                Latch latch11 = (Latch) this.context;
                // The transform's result replaces latch.value and is also the value carried by the
                // release task.
                Object value3 = latch11.value = ((Transform) this.payload).apply(latch11.value);
                Dispatcher disp1 = (Dispatcher) latch11.queue;
                // Mode 1 makes the release task decrement latch.count and complete the latch when
                // the count reaches zero.
                ReleaseRunnable task7 = new ReleaseRunnable(latch11, value3, 1);
                // If the dispatcher's looper thread has ended, the task is dropped and the count
                // is never decremented.
                if (disp1.handler.getLooper().getThread().isAlive()) {
                    disp1.post(task7);
                    return;
                }
                return;
            case 6:
                BoxController controller = (BoxController) this.context;
                MediaItem2 item = (MediaItem2) this.payload;
                // runSafely runs PageSink in mode 0 for the media item; case 8 uses mode 3 for a
                // pending entry.
                BoxController.runSafely(new PageSink(controller, item, 0));
                return;
            case 7:
                BoxController controller3 = (BoxController) this.context;
                UpdateInfo info = (UpdateInfo) this.payload;
                App app = controller3.app;
                String sha3 = info.sha256;
                // The cache name joins versionCode and the last 12 characters of sha256, so
                // versionCode 27 gives update-27- followed by those 12 characters and .apk, and a
                // different hash gives a different file.
                File file = new File(app.getCacheDir(), "update-" + info.versionCode + "-" + StringUtils.takeLast(12, sha3) + ".apk");
                try {
                    // A file already present under this name skips the download, so only the
                    // install step runs.
                    if (!file.isFile()) {
                        controller3.api.downloadFile(info.url, file, sha3, new Preconditions(9));
                    }
                    // Install runs inside the same try, so an install failure is logged the same
                    // way as a download failure.
                    Shell.installer.install(app, file);
                    return;
                } catch (Exception error) {
                    String message;
                    // HTTP errors are described by their status code combined with the text
                    // "download HTTP "; other errors use their message or, when it is null, the
                    // exception's simple class name.
                    if (error instanceof HttpStatusException) {
                        message = StringUtils.concatPrefix(((HttpStatusException) error).code, "download HTTP ");
                    } else {
                        message = error.getMessage();
                        if (message == null) {
                            message = error.getClass().getSimpleName();
                        }
                    }
                    controller3.logProblem(null, RequestText.describe(message));
                    // Only an HTTP 403 asks the controller for a refresh; every other failure ends
                    // after logging.
                    if ((error instanceof HttpStatusException) && ((HttpStatusException) error).code == 403) {
                        controller3.requestSync();
                        return;
                    }
                    return;
                }
            case 8:
                BoxController controller2 = (BoxController) this.context;
                SessionSpec pending4 = (SessionSpec) this.payload;
                BoxController.runSafely(new PageSink(controller2, pending4, 3));
                return;
            case 9:
                BoxController controller21 = (BoxController) this.context;
                UpdateCheckCallback callback6 = (UpdateCheckCallback) this.payload;
                String token6 = controller21.getDeviceToken();
                // Without a device token the check stops here and reports that the device is not
                // paired.
                if (token6 == null) {
                    callback6.report("Not paired yet");
                    return;
                }
                UpdateInfo upd3;
                try {
                    ApiClient client3 = controller21.api;
                    // Any exception from the manifest request or from parse is reported as the
                    // server being unreachable.
                    upd3 = Checks.parse(ApiClient.sendRequest(client3, "/api/device/manifest", token6, null, null, null, 24)).update;
                } catch (Exception error2) {
                    callback6.report("Can't reach the server");
                    return;
                }
                // A missing update or a versionCode of 26 or less counts as up to date;
                // versionCode 27 would report the download and call installUpdate.
                if (upd3 == null || upd3.versionCode <= 26) {
                    callback6.report("Up to date");
                    return;
                } else {
                    callback6.report("Downloading the new version…");
                    controller21.installUpdate(upd3, true);
                    return;
                }
            case 10:
                Engine source20 = (Engine) this.context;
                Event evt11 = (Event) this.payload;
                ((Pipeline) source20.holder).sink.push(evt11);
                return;
            case 11:
                PlayerClock clock10 = (PlayerClock) this.context;
                PositionUpdate update14 = (PositionUpdate) this.payload;
                // pendingCount drops by the update's delta, and only the update that brings it to
                // exactly zero goes on; with pendingCount 2 and two updates of delta 1, the first
                // only records its seek and the second notifies.
                int remaining8 = clock10.pendingCount -= update14.delta;
                if (update14.hasSeek) {
                    // A seek index from any update in the batch is kept in pendingIndex until the
                    // final update uses it.
                    clock10.pendingIndex = update14.seekIndex;
                    clock10.hasPendingSeek = true;
                }
                if (remaining8 != 0) {
                    return;
                }
                Timeline timeline10 = ((PlaybackInfo) update14.info).timeline;
                // When the timeline changes from non-empty to empty, the last window index and
                // position reset to -1 and 0.
                if (!clock10.lastInfo.timeline.isEmpty() && timeline10.isEmpty()) {
                    clock10.lastWindowIndex = -1;
                    clock10.lastPositionMs = 0L;
                }
                if (!timeline10.isEmpty()) {
                    List windows10 = Arrays.asList(((TimelineImpl) timeline10).windowArray);
                    // The new timeline must hold as many windows as clock10.windows, and each
                    // window gets the entry with the same index; a size mismatch fails checkState.
                    Checks.checkState(windows10.size() == clock10.windows.size());
                    for (int i3 = 0; i3 < windows10.size(); i3++) {
                        ((Window) clock10.windows.get(i3)).timeline = (Timeline) windows10.get(i3);
                    }
                }
                // Without a pending seek, listeners are notified with no gap, status -1 and
                // position -9223372036854775807.
                if (!clock10.hasPendingSeek) {
                    clock10.hasPendingSeek = false;
                    clock10.notifyPlaybackInfo((PlaybackInfo) update14.info, 1, false, clock10.pendingIndex, -9223372036854775807L, -1);
                    return;
                }
                // gap is true only when at least one of the two timelines has content and either
                // the period differs from the last one or positionMs differs from
                // lastInfo.windowSequence; only then is status the current window index.
                boolean periodTransition = ((PlaybackInfo) update14.info).timeline.isEmpty() && clock10.lastInfo.timeline.isEmpty();
                boolean mediaTransition = !((PlaybackInfo) update14.info).periodId.samePeriodAs(clock10.lastInfo.periodId) || ((PlaybackInfo) update14.info).positionMs != clock10.lastInfo.windowSequence;
                if (periodTransition || !mediaTransition) {
                    gap = false;
                    status = -1;
                } else {
                    gap = true;
                    status = clock10.currentWindowIndex();
                }
                // The position stays -9223372036854775807 unless gap is true.
                long position14 = -9223372036854775807L;
                if (gap) {
                    // For a non-ad period in a non-empty timeline, getPeriodByUid fills
                    // clock10.period and its positionInWindowUs is added to positionMs, so positionMs
                    // 2000 with positionInWindowUs 500 gives 2500; otherwise positionMs is used alone.
                    if (!timeline10.isEmpty() && !((PlaybackInfo) update14.info).periodId.isAd()) {
                        Object uid12 = ((PlaybackInfo) update14.info).periodId.uid;
                        Period period12 = clock10.period;
                        timeline10.getPeriodByUid(uid12, period12);
                        position14 = ((PlaybackInfo) update14.info).positionMs + period12.positionInWindowUs;
                    } else {
                        position14 = ((PlaybackInfo) update14.info).positionMs;
                    }
                }
                // The pending seek flag is cleared before notifying, so the next batch starts
                // without it.
                clock10.hasPendingSeek = false;
                clock10.notifyPlaybackInfo((PlaybackInfo) update14.info, 1, gap, clock10.pendingIndex, position14, status);
                return;
            case 12:
                Handler handler9 = (Handler) this.context;
                FreezeWatchTask task9 = (FreezeWatchTask) this.payload;
                boolean reported8 = false;
                // Pings the main thread every second and reports each freeze of 5 s or more once
                try {
                    // The loop has no exit of its own; the thread ends only when it is interrupted
                    // during sleep, and that InterruptedException is rethrown unchecked.
                    while (true) {
                        handler9.post(new DispatchTask(12, task9));
                        Thread.sleep(1000L);
                        // frozenFor is the time since task9.startedAt: with startedAt 10000 and
                        // uptime 16500 it is 6500 ms, logged as 6 s through integer division.
                        long frozenFor = SystemClock.uptimeMillis() - task9.startedAt;
                        if (frozenFor < 5000) {
                            // Falling below 5000 ms clears reported8, so a later freeze is
                            // reported again.
                            reported8 = false;
                        } else if (!reported8) {
                            StackTraceElement[] trace = Looper.getMainLooper().getThread().getStackTrace();
                            // getClass throws NullPointerException if the trace is null.
                            trace.getClass();
                            // At most the top 20 frames are joined with newlines, each formatted
                            // by Action 26, with 30 as the last argument.
                            String report = Lists.joinLimited(Lists.take(20, trace), "\n", new StackFrameText(26), 30);
                            task9.sink.log("freeze: the player's main thread did not respond for " + (frozenFor / 1000) + " s (Android may close it as not responding):\n" + report);
                            reported8 = true;
                        }
                    }
                } catch (InterruptedException interrupted) {
                    throw rethrowUnchecked(interrupted);
                }
            case 13:
                MetricsReporter reporter1 = (MetricsReporter) this.context;
                TrackChangeEvent event13 = (TrackChangeEvent) this.payload;
                // Cases 13 to 17 each pass one android.media.metrics event or metrics object to
                // the method of reporter.metrics that matches its type.
                reporter1.metrics.reportTrackChangeEvent(event13);
                return;
            case 14:
                MetricsReporter reporter = (MetricsReporter) this.context;
                NetworkEvent event16 = (NetworkEvent) this.payload;
                reporter.metrics.reportNetworkEvent(event16);
                return;
            case 15:
                MetricsReporter reporter3 = (MetricsReporter) this.context;
                PlaybackErrorEvent event15 = (PlaybackErrorEvent) this.payload;
                reporter3.metrics.reportPlaybackErrorEvent(event15);
                return;
            case 16:
                MetricsReporter reporter2 = (MetricsReporter) this.context;
                PlaybackMetrics metrics1 = (PlaybackMetrics) this.payload;
                reporter2.metrics.reportPlaybackMetrics(metrics1);
                return;
            case 17:
                MetricsReporter reporter4 = (MetricsReporter) this.context;
                PlaybackStateEvent event17 = (PlaybackStateEvent) this.payload;
                reporter4.metrics.reportPlaybackStateEvent(event17);
                return;
            case 18:
                ((Consumer2) this.context).accept((Renderer) this.payload);
                return;
            case 19:
                NetworkWatcher watcher1 = (NetworkWatcher) this.payload;
                Context context2 = (Context) this.context;
                IntentFilter filter2 = new IntentFilter();
                filter2.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // Registers a new ConnectivityReceiver in mode 1 for connectivity change
                // broadcasts; each run adds one more receiver.
                context2.registerReceiver(new ConnectivityReceiver(1, watcher1), filter2);
                return;
            case 20:
                ConnectivityReceiver receiver1 = (ConnectivityReceiver) this.payload;
                Context ctx9 = (Context) this.context;
                NetworkWatcher watcher2 = (NetworkWatcher) receiver1.watcher;
                // getSystemService can return null, and then status stays 0.
                ConnectivityManager manager9 = (ConnectivityManager) ctx9.getSystemService("connectivity");
                // Maps the active network's type and subtype to the watcher's network type code
                status = 0;
                if (manager9 != null) {
                    NetworkInfo active9 = null;
                    boolean denied9 = false;
                    // A SecurityException while reading the active network gives status 0, and no
                    // connected network gives 1.
                    try {
                        active9 = manager9.getActiveNetworkInfo();
                    } catch (SecurityException e7) {
                        denied9 = true;
                    }
                    if (denied9) {
                        status = 0;
                    } else if (active9 == null || !active9.isConnected()) {
                        status = 1;
                    } else {
                        // By ConnectivityManager constants, type 1 is Wi-Fi, 6 is WiMAX and 9 is
                        // Ethernet; types 0, 4 and 5 are mobile variants decided by subtype, and
                        // any other type gives 8.
                        int transport9 = active9.getType();
                        if (transport9 == 1) {
                            status = 2;
                        } else if (transport9 == 6) {
                            status = 5;
                        } else if (transport9 == 9) {
                            status = 7;
                        } else if (transport9 != 0 && transport9 != 4 && transport9 != 5) {
                            status = 8;
                        } else {
                            // Subtypes follow TelephonyManager network types: 13 (LTE) gives 5, 18
                            // gives 2, 20 gives 9 only from API 29 and 0 before it, and unlisted
                            // subtypes give 6.
                            switch (active9.getSubtype()) {
                                case 1:
                                case 2:
                                    status = 3;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 14:
                                case 15:
                                case 17:
                                    status = 4;
                                    break;
                                case 13:
                                    status = 5;
                                    break;
                                case 18:
                                    status = 2;
                                    break;
                                case 20:
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        status = 9;
                                    } else {
                                        status = 0;
                                    }
                                    break;
                                default:
                                    status = 6;
                                    break;
                            }
                        }
                    }
                }
                // On API 31 and above, status 5 is not set here directly: a telephony callback is
                // registered and at once unregistered, and only if either call throws a
                // RuntimeException does the watcher get type 5.
                if (Build.VERSION.SDK_INT >= 31 && status == 5) {
                    try {
                        TelephonyManager phone5 = (TelephonyManager) ctx9.getSystemService("phone");
                        phone5.getClass();
                        PhoneStateCallback callback1 = new PhoneStateCallback(0, watcher2);
                        phone5.registerTelephonyCallback(watcher2.executor, callback1);
                        phone5.unregisterTelephonyCallback(callback1);
                    } catch (RuntimeException e6) {
                        watcher2.setType(5);
                    }
                } else {
                    // All other outcomes set the derived type directly; a connected Wi-Fi network
                    // sets 2.
                    watcher2.setType(status);
                }
                return;
            case 21:
                ((Hub) this.context).onEvent((Signal) this.payload);
                return;
            case 22:
                Ref.ObjectRef outputRef = (Ref.ObjectRef) this.context;
                Process process1 = (Process) this.payload;
                Object result1 = null;
                try {
                    InputStream stream1 = process1.getInputStream();
                    stream1.getClass();
                    InputStreamReader reader1 = new InputStreamReader(stream1, Encodings.UTF_8);
                    // Reads the whole output of the process through an 8192-char buffered reader
                    // in Encodings.UTF_8.
                    result1 = Connectivity.readAll(new BufferedReader(reader1, 8192));
                } catch (Throwable th1) {
                    result1 = new ResultFailure(th1);
                }
                // Any Throwable while reading becomes a ResultFailure, which is stored as an empty
                // string, so element never holds the error itself.
                outputRef.element = result1 instanceof ResultFailure ? "" : result1;
                return;
            case 23:
                SessionWrapper wrapper17 = (SessionWrapper) this.context;
                Event event11 = (Event) this.payload;
                SessionRef ref11 = wrapper17.ref;
                ref11.host.listeners.post(25, new EventAction(event11));
                return;
            case 24:
                SessionWrapper wrapper15 = (SessionWrapper) this.context;
                SyncLock lock1 = (SyncLock) this.payload;
                // As in case 1, the empty block only waits for the lock; here the lock is also
                // handed to the Callback dispatched with code 1020.
                synchronized (lock1) {
                }
                SessionRef ref10 = wrapper15.ref;
                EventRouter notifier13 = ref10.host.eventRouter;
                PeriodToken token12 = notifier13.begin((PeriodKey) notifier13.state.periodKey);
                notifier13.dispatch(token12, 1020, new Callback(token12, lock1, 6));
                return;
            case 25:
                SessionWrapper wrapper11 = (SessionWrapper) this.context;
                StringMap map10 = (StringMap) this.payload;
                SessionRef ref9 = wrapper11.ref;
                Engine.forward(ref9.host.listenerF, map10);
                return;
            case 26:
                EngineHolder holder26 = (EngineHolder) this.context;
                AtomicBoolean flag20 = (AtomicBoolean) this.payload;
                Engine source21 = holder26.engine;
                source21.getClass();
                // Nothing happens if the flag is already false; otherwise the release runs as kind
                // 27 on a new thread named ExoPlayer:WakeLockManager.
                if (flag20.get()) {
                    new Thread(new MultiTaskRunnable(source21, flag20, 27), "ExoPlayer:WakeLockManager").start();
                    return;
                }
                return;
            case 27:
                Engine source22 = (Engine) this.context;
                AtomicBoolean flag21 = (AtomicBoolean) this.payload;
                // Synchronizing on the engine and checking the flag again inside the block means a
                // flag cleared after the thread started skips the release; a null wake lock is
                // skipped too.
                synchronized (source22) {
                    if (flag21.get()) {
                        PowerManager.WakeLock lock21 = (PowerManager.WakeLock) source22.holder;
                        if (lock21 != null) {
                            lock21.release();
                        }
                    }
                }
                return;
            case 28:
                io.sentry.i4 sink = (io.sentry.i4) this.context;
                ((io.sentry.m1) this.payload).a(sink.k().getShutdownTimeoutMillis());
                return;
            default:
                // Any kind outside 0 to 28 reaches this default, installs the shutdown hook and
                // logs the install at debug level.
                ShutdownHookIntegration integration = (ShutdownHookIntegration) this.context;
                SentryOptions options = (SentryAndroidOptions) this.payload;
                integration.e.addShutdownHook(integration.f);
                options.getLogger().e(io.sentry.n5.DEBUG, "ShutdownHookIntegration installed.");
                io.sentry.util.b.a("ShutdownHook");
                return;
        }
    }

    /**
     * Stores obj as context and obj2 as payload; the instances created inside run for kinds 4 and
     * 27 use this overload with the target object first.
     */
    public MultiTaskRunnable(Object obj, Object obj2, int i) {
        this.kind = i;
        this.context = obj;
        this.payload = obj2;
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged and no
        // RuntimeException is ever returned; callers write throw rethrowUnchecked(...) only so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
