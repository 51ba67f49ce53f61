/*
 * Runs one of the controller's jobs, chosen by an integer kind, through three invoke entry points.
 * The one-argument form stores a preference, queues a command result or logs a problem. The
 * two-argument form either logs a download failure or opens an authenticated WebSocket remote
 * session. The no-argument form answers small getters and runs the periodic tick, the frame
 * watchdog, the log upload and error persistence. All state lives in the shared BoxController: the
 * heartbeat drains its error, result, scan and play queues, and it puts the drained items back if
 * the post fails.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.ixtanix.box.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import kotlin.Unit;

/**
 * Small adapter that runs one of the owning BoxController's tasks, chosen by its kind.
 */
public final class BoxTaskDispatcher implements Holder, Action, Task {
    /**
     * Picks the branch in each invoke overload, and the same number can mean different jobs in
     * different overloads. For example, 3 logs a download failure in the two-argument form but
     * falls to the error-persisting default in the no-argument form.
     */
    public final int kind;
    /**
     * Shared controller whose preferences, queues, clients and flags every branch reads or
     * changes; no branch keeps state of its own.
     */
    public final BoxController owner;

    /**
     * No kind is validated here, so an unlisted kind silently reaches the default branch of
     * whichever invoke is called.
     */
    public BoxTaskDispatcher(BoxController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * The value is cast to the type the kind expects (String or CommandResult), so a mismatched
     * argument throws ClassCastException before anything is stored.
     */
    @Override
    public Object invoke(Object value) {
        BoxController controller = owner;
        switch (kind) {
            case 2:
                // commit() writes synchronously and waits for the write to finish, unlike the
                // apply() used for the engine at kind 8.
                controller.prefs.edit().putString("updateTries", (String) value).commit();
                return Unit.INSTANCE;
            case 6:
                controller.queued.add((CommandResult) value);
                // Zeroing wakeAttempt satisfies the first test of the heartbeat condition in the
                // tick. The new result therefore goes out on the next tick instead of after up to
                // 30 s.
                controller.wakeAttempt = 0L;
                return Unit.INSTANCE;
            case 8:
                controller.prefs.edit().putString("engine", (String) value).apply();
                return Unit.INSTANCE;
            // Kind 11 and any unknown kind share this path: the message is logged through the
            // controller first, then passed to the external reporter.
            case 11:
            default: {
                String message = (String) value;
                controller.logProblem(null, message);
                // Any Throwable from the reporting call is swallowed, so logging a problem never
                // fails the caller and always returns Unit.
                try {
                    io.sentry.o4.i(new TextEvent(message, 0));
                } catch (Throwable ignored) {
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Kind 3 handles a failed download. Every other kind treats the arguments as a session spec
     * and callback, and opens a remote-session WebSocket authorised by the device token.
     */
    @Override
    public Object invoke(Object first, Object second) {
        switch (kind) {
            case 3: {
                MediaItem2 item = (MediaItem2) first;
                Exception exception = (Exception) second;
                // getMessage() may be null, and string concatenation then logs the text "download:
                // null".
                String message = exception.getMessage();
                owner.logProblem(item.mediaId, "download: " + message);
                return Unit.INSTANCE;
            }
            default:
                break;
        }
        SessionSpec spec = (SessionSpec) first;
        SessionCallback callback = (SessionCallback) second;
        Object result = Unit.INSTANCE;
        // A null token means the box is not paired yet. The callback is told so, and no request is
        // built.
        String deviceToken = owner.getDeviceToken();
        if (deviceToken == null) {
            callback.fail("not paired");
        } else {
            ApiClient api = owner.api;
            String url = spec.url;
            String sessionToken = spec.token;
            Request.Builder requestBuilder = new Request.Builder();
            // Relative session URLs point at the box's own server.
            if (StringUtils.startsWith(url, "/", false)) {
                url = ((String) api.clientConfig.invoke()).concat(url);
            }
            try {
                requestBuilder.url(url);
            } catch (IllegalArgumentException badUrl) {
                callback.fail("bad session url: " + badUrl.getMessage());
                return null;
            }
            // The device token authenticates the box as a bearer credential, while the session
            // token from the command payload travels in its own header.
            requestBuilder.header("Authorization", "Bearer ".concat(deviceToken));
            requestBuilder.header("X-Session-Token", sessionToken);
            Request request = requestBuilder.build();
            OkHttpClient client = api.webSocketClient;
            SocketListener listener = new SocketListener(2, callback);
            // The upgrade is enqueued rather than run, so this method returns at once
            // and the handshake result arrives through the listener.
            client.newWebSocket(request, listener);
        }
        return result;
    }

    /**
     * Every branch runs inside a catch-all that hands the Throwable to rethrow. Checked
     * exceptions, such as one from pairing, therefore reach the caller unchanged instead of
     * wrapped.
     */
    @Override
    public Object invoke() {
        try {
            switch (kind) {
                case 1:
                    // The server's origin: the "server" preference, else the built-in one.
                    return owner.prefs.getString("server", "https://v2.signage.example");
                case 5:
                    // Box time corrected by the offset learned from the heartbeat. With an offset
                    // of 2000, a local 10_000 is reported as 12_000.
                    return System.currentTimeMillis() + owner.clockOffset;
                case 7:
                    // Reads the value kind 8 stores, and gives null when none was ever saved.
                    return owner.prefs.getString("engine", null);
                case 9:
                    // Reads the value kind 2 stores, and gives null when none was ever saved.
                    return owner.prefs.getString("updateTries", null);
                // Periodic tick, in a fixed order. First an open remote session is expired or
                // idled out, then the guard is applied, then the box either polls for pairing or
                // refreshes its screen state and, when due, sends a heartbeat.
                case 10: {
                    BoxController controller = owner;
                    ActiveSession session = (ActiveSession) controller.poller.session;
                    if (session != null && !session.closed) {
                        long sessionNow = ((Number) session.clock.invoke()).longValue();
                        // Expiry is tested before idleness, so a session that is both expired and
                        // idle ends as "session expired". Idle example: lastActivity 1_000_000 and
                        // now 1_600_000 gives 600_000, which ends it.
                        if (sessionNow >= session.spec.expiresAt) {
                            session.end("session expired", false);
                        } else if (sessionNow - session.lastActivity >= 600_000L /* 10 minutes */) {
                            session.end("idle for 10 min", false);
                        }
                    }
                    if (controller.prefs.getBoolean("guard", false)) {
                        Connectivity.applyGuard(controller.app);
                    }
                    // Without a token the tick only polls pairing. Success clears dirty. Failure
                    // sets dirty, notifies listeners and rethrows, so this tick ends with that
                    // exception.
                    if (controller.getDeviceToken() == null) {
                        try {
                            controller.loginDevice();
                            controller.dirty = false;
                        } catch (Exception pairingError) {
                            controller.dirty = true;
                            controller.notifyChanged();
                            throw pairingError;
                        }
                    } else {
                        controller.updateTurnOff();
                        ScanLog scanLog = controller.displayControl;
                        // With the schedule off, the presence status is simply "off". With it on,
                        // a scan is posted at most every 5 min and never while one is running.
                        if (!controller.isScheduleEnabled()) {
                            scanLog.status = "off";
                        } else {
                            long scanNow = SystemClock.elapsedRealtime();
                            // A lastScanAt of 0 means no scan yet, so one starts at once. Example:
                            // lastScanAt 100_000 and now 350_000 gives 250_000, below 300_000, so
                            // no scan.
                            if (!scanLog.scanning && (scanLog.lastScanAt == 0L || scanNow - scanLog.lastScanAt >= 5 * 60_000L)) {
                                // The timestamp is set before posting, so the next tick does not
                                // post a second scan while this one is still queued.
                                scanLog.lastScanAt = scanNow;
                                scanLog.handler.post(new DispatchTask(18, scanLog));
                            }
                        }
                        InfoRow currentRow = controller.currentPlaylist();
                        // Listeners are notified only when the current item's value differs from
                        // the stored status message, including when exactly one of them is null.
                        if (!Compare.equal((currentRow != null ? (String) currentRow.first : null), controller.statusMessage)) {
                            controller.notifyChanged();
                        }
                        long now = SystemClock.elapsedRealtime();
                        // Heartbeat every 30 s, every 10 s while a download is running.
                        int interval = controller.scheduleStore.activeTask != null ? 10_000 : 30_000;
                        // A wakeAttempt of 0 forces an immediate heartbeat. Example: during a
                        // download the interval is 10_000, so last 50_000 and now 58_000 waits,
                        // while now 61_000 sends.
                        if (controller.wakeAttempt == 0L || now - controller.wakeAttempt >= interval) {
                            controller.wakeAttempt = now;
                            List empty = EmptyList.INSTANCE;
                            String deviceToken = controller.getDeviceToken();
                            if (deviceToken != null) {
                                // Polls up to 50 records off the head of controller.errors, using
                                // kind 13. They are removed from the queue now and put back if the
                                // post fails.
                                List errors = Sequences.toList(Sequences.take(Sequences.generate(new BoxTaskDispatcher(controller, 13)), 50));
                                MainActivity activity = controller.activity;
                                Player player = (activity != null) ? activity.requireLoop() : null;
                                MediaItem2 playing = (player != null) ? player.currentItem : null;
                                Object systemService = controller.app.getSystemService("activity");
                                ActivityManager manager = (ActivityManager) systemService;
                                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                                manager.getMemoryInfo(memory);
                                // Memory and storage are divided by 1_048_576 to give MB.
                                // Debug.getPss() is in KB, so it is divided by 1024. uptimeS
                                // counts from process start, and sinceMs is 0 when nothing is
                                // playing.
                                JSONObject report = new JSONObject().put("appVersion", "2.0.16").put("appVersionCode", 26).put("appPackage", controller.app.getPackageName()).put("playing", (new JSONObject().put("mediaId", playing != null ? (Object) playing.mediaId : JSONObject.NULL)).put("sinceMs", playing != null ? player.startedAt : 0L)).put("ramUsedMb", (memory.totalMem - memory.availMem) / 1_048_576L).put("ramTotalMb", memory.totalMem / 1_048_576L).put("ramAvailMb", memory.availMem / 1_048_576L).put("lowMemory", memory.lowMemory).put("appPssMb", Debug.getPss() / 1024L).put("storageFreeMb", controller.app.getFilesDir().getUsableSpace() / 1_048_576L).put("storageTotalMb", controller.app.getFilesDir().getTotalSpace() / 1_048_576L).put("uptimeS", (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / 1000L);
                                ArrayList errorJson = new ArrayList<>(Lists.sizeOf(errors));
                                Iterator errorIterator = errors.iterator();
                                while (errorIterator.hasNext()) {
                                    errorJson.add(((ErrorRecord) errorIterator.next()).toJson());
                                }
                                report = report.put("errors", new JSONArray(errorJson)).put("boxTime", System.currentTimeMillis()).put("engine", controller.sync.current);
                                EngineConfig engineConfig = controller.sync;
                                // engineAuto is true when the current engine differs from the
                                // first engine in the configured list.
                                report = report.put("engineAuto", !Compare.equal(engineConfig.current, Lists.first(AppHolder.toList(engineConfig.engines))));
                                InsufficientSpaceException shortfall = controller.scheduleStore.insufficientSpace;
                                if (shortfall != null) {
                                    // Both sizes are bytes, reported as whole MB. For example,
                                    // 734_003_200 bytes needed gives needMb 700.
                                    report.put("storageFull", new JSONObject().put("needMb", shortfall.needed / 1_048_576L).put("freeMb", shortfall.free / 1_048_576L));
                                }
                                Progress download = controller.scheduleStore.activeTask;
                                if (download != null) {
                                    JSONObject downloadJson = (new JSONObject().put("mediaId", download.mediaId).put("fileBytesDone", download.fileBytesDone).put("fileBytes", download.fileBytes).put("bytesDone", download.bytesDone).put("bytes", download.bytes).put("filesDone", download.filesDone).put("files", download.files).put("bytesPerSec", download.bytesPerSec));
                                    report.put("download", downloadJson);
                                }
                                Boolean rooted = controller.rootAllowed;
                                if (rooted != null) report.put("rooted", rooted.booleanValue());
                                // The screen path is sent only while the screen is off; otherwise
                                // it is an empty string.
                                JSONObject display = new JSONObject().put("off", controller.screenOff).put("path", controller.screenOff ? (Object) controller.screenState : "");
                                RotationMode rotation = controller.rotationMode;
                                if (rotation != null) {
                                    display.put("rotation", rotation.value);
                                }
                                report.put("display", display);
                                JSONObject panel = controller.cachedPanel;
                                if (panel != null) report.put("device", panel);
                                JSONObject adbReport = controller.adbReport;
                                if (adbReport != null) {
                                    report.put("adb", adbReport);
                                }
                                List scans;
                                // Scan records are drained, up to 50, only while the schedule is
                                // on. Otherwise the list is empty and pending records stay in the
                                // log.
                                if (controller.isScheduleEnabled()) {
                                    ScanLog presenceLog = controller.displayControl;
                                    scans = Sequences.toList(Sequences.take(Sequences.generate(new RecordSource(20, presenceLog)), 50));
                                } else {
                                    scans = empty;
                                }
                                if (controller.isScheduleEnabled() || !Compare.equal(controller.screenMode, "off")) {
                                    report.put("presenceStatus", controller.displayControl.status);
                                    if (!scans.isEmpty()) {
                                        ArrayList presence = new ArrayList<>(Lists.sizeOf(scans));
                                        for (ScanRecord record : (List<ScanRecord>) scans) {
                                            // Each record gives its start as ISO text plus fixed
                                            // 20-second "seconds", with near and all counts copied
                                            // as is.
                                            JSONObject recordJson = (new JSONObject().put("start", ListUtils.toIso(record.start)).put("seconds", 20).put("near", record.near)).put("all", record.all);
                                            presence.add(recordJson);
                                        }
                                        report.put("presence", new JSONArray(presence));
                                    }
                                }
                                // Up to 20 queued command results are polled off, using kind 14,
                                // and are restored on failure like the errors.
                                List results = Sequences.toList(Sequences.take(Sequences.generate(new BoxTaskDispatcher(controller, 14)), 20));
                                if (!results.isEmpty()) {
                                    ArrayList resultJson = new ArrayList<>(Lists.sizeOf(results));
                                    for (CommandResult commandResult : (List<CommandResult>) results) {
                                        // Messages are cut to 500 characters; freedMb is added
                                        // only when the result carries it.
                                        JSONObject resultEntry = (new JSONObject().put("id", commandResult.id).put("ok", commandResult.ok).put("message", StringUtils.truncate(500, commandResult.message)));
                                        Number freedMb = commandResult.freedMb;
                                        if (freedMb != null) resultEntry.put("freedMb", freedMb.longValue());
                                        resultJson.add(resultEntry);
                                    }
                                    report.put("commandResults", new JSONArray(resultJson));
                                }
                                Object networkState;
                                try {
                                    // Any Throwable from reading the network state becomes a
                                    // Failure, which then leaves out the network field instead of
                                    // stopping the heartbeat.
                                    networkState = AppHolder.networkState(controller.app);
                                } catch (Throwable networkError) {
                                    networkState = new ResultFailure(networkError);
                                }
                                JSONObject network = (JSONObject) (networkState instanceof ResultFailure ? null : networkState);
                                if (network != null) {
                                    report.put("network", network.put("validated", Connectivity.isValidated(controller.app)));
                                }
                                Object autoTime;
                                try {
                                    // A missing auto_time setting defaults to 1, which counts as
                                    // on. A failure to read it is reported as true too.
                                    autoTime = Settings.Global.getInt(controller.app.getContentResolver(), "auto_time", 1) == 1;
                                } catch (Throwable settingsError) {
                                    autoTime = new ResultFailure(settingsError);
                                }
                                report.put("clock", (new JSONObject().put("autoTime", ((Boolean) (autoTime instanceof ResultFailure ? Boolean.TRUE : autoTime)).booleanValue())).put("timezone", TimeZone.getDefault().getID()));
                                DownloadManager store = controller.scheduleStore;
                                Manifest previousManifest = store.activeManifest;
                                List previousItems = previousManifest != null ? previousManifest.items : null;
                                if (previousItems == null) {
                                    previousItems = empty;
                                }
                                Manifest currentManifest = store.current;
                                List currentItems = currentManifest != null ? currentManifest.items : null;
                                // Media list: previous items, then current items, then prefetch
                                // items, with duplicates removed. A missing manifest or list adds
                                // nothing.
                                ArrayList combined = Lists.plus(previousItems, currentItems == null ? empty : currentItems);
                                Manifest prefetchManifest = store.current;
                                List prefetch = prefetchManifest != null ? prefetchManifest.prefetch : null;
                                ArrayList media = Lists.distinct(Lists.plus(combined, prefetch == null ? empty : prefetch));
                                // Only items stored as local files are reported.
                                ArrayList localMedia = new ArrayList<>();
                                int mediaCount = media.size();
                                for (int index = 0; index < mediaCount; index++) {
                                    MediaItem2 item = (MediaItem2) media.get(index);
                                    // Items that have a stream or web URL are skipped, so only
                                    // file-backed items map file names to media ids.
                                    if (item.streamUrl == null && item.webUrl == null) {
                                        localMedia.add(item);
                                    }
                                }
                                int capacity = AppHolder.mapCapacity(Lists.sizeOf(localMedia));
                                // The map starts with at least 16 buckets even for very small
                                // lists.
                                LinkedHashMap fileIds = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                                int localCount = localMedia.size();
                                for (int index = 0; index < localCount; index++) {
                                    MediaItem2 item = (MediaItem2) localMedia.get(index);
                                    // When two items share a fileName, the later one in the list
                                    // wins, because put overwrites.
                                    fileIds.put(item.sha256, item.mediaId);
                                }
                                File[] files = store.dir.listFiles();
                                // listFiles() returns null when the directory is missing or
                                // unreadable, and that is handled as no files.
                                if (files == null) {
                                    files = new File[0];
                                }
                                ArrayList mediaFiles = new ArrayList<>();
                                for (File file : files) {
                                    String name = file.getName();
                                    if (ListUtils.mediaFilePattern.matches(name)) {
                                        mediaFiles.add(file);
                                    }
                                }
                                Iterable sortedFiles = Lists.sortedWith(mediaFiles, new FileOrder(2));
                                ArrayList entries = new ArrayList<>(Lists.sizeOf(sortedFiles));
                                for (File file : (Iterable<File>) sortedFiles) {
                                    // A file no known item refers to is still listed, with an
                                    // empty media id.
                                    String mediaId = (String) fileIds.get(file.getName());
                                    if (mediaId == null) {
                                        mediaId = "";
                                    }
                                    String name = file.getName();
                                    long length = file.length();
                                    entries.add(new FileEntry(length, mediaId, name));
                                }
                                String filesSignature = Lists.join(entries, ",", new EntrySignature(), 30);
                                // The file list goes out when it changed, and on every 20th heartbeat anyway.
                                boolean sendFiles = !(filesSignature.equals(controller.label) && controller.errorCount % 20 != 0);
                                if (sendFiles) {
                                    // At most the first 1000 sorted entries are sent, even when
                                    // there are more.
                                    Iterable firstEntries = Lists.take(entries, 1000);
                                    ArrayList filesJson = new ArrayList<>(Lists.sizeOf(firstEntries));
                                    for (FileEntry entry : (Iterable<FileEntry>) firstEntries) {
                                        filesJson.add(new JSONObject().put("mediaId", entry.mediaId).put("sha256", entry.sha256).put("bytes", entry.bytes));
                                    }
                                    report.put("files", new JSONArray(filesJson));
                                }
                                // The send time is taken just before the post, so the clock offset
                                // below can use the midpoint of the round trip.
                                long sentAt = System.currentTimeMillis();
                                HeartbeatResponse response;
                                try {
                                    ApiClient api = controller.api;
                                    String body = report.toString();
                                    response = Responses.parseHeartbeat(ApiClient.sendRequest(api, "/api/device/heartbeat", deviceToken, RequestText.toBody(body, api.jsonType), null, EmptyMap.INSTANCE, 8));
                                } catch (Exception heartbeatError) {
                                    // The warning is written only on the change from online to
                                    // offline, so a run of failures logs once.
                                    if (!controller.offline) {
                                        String message = heartbeatError.getMessage();
                                        AppLog.write('W', "heartbeat: cannot reach the server (" + (message == null ? heartbeatError.getClass().getSimpleName() : message) + ")", null);
                                    }
                                    controller.offline = true;
                                    controller.lastUpdate = SystemClock.elapsedRealtime();
                                    // Put everything that was taken for this heartbeat back, in its old order.
                                    ReversedIterator errorsBack = (ReversedIterator) new ReversedView(1, errors).iterator();
                                    while (errorsBack.delegate.hasPrevious()) {
                                        controller.errors.addFirst((ErrorRecord) errorsBack.delegate.previous());
                                    }
                                    ReversedIterator resultsBack = (ReversedIterator) new ReversedView(1, results).iterator();
                                    while (resultsBack.delegate.hasPrevious()) {
                                        controller.queued.addFirst((CommandResult) resultsBack.delegate.previous());
                                    }
                                    ScanLog presenceLog = controller.displayControl;
                                    ReversedIterator scansBack = (ReversedIterator) new ReversedView(1, scans).iterator();
                                    while (scansBack.delegate.hasPrevious()) {
                                        presenceLog.pending.addFirst((ScanRecord) scansBack.delegate.previous());
                                    }
                                    // An HTTP 401 removes the device token and screen id. The box
                                    // then counts as unpaired, and the next tick polls pairing
                                    // instead of sending heartbeats.
                                    if (heartbeatError instanceof HttpStatusException && ((HttpStatusException) heartbeatError).code == 401) {
                                        controller.prefs.edit().remove("deviceToken").remove("screenId").apply();
                                        controller.notifyChanged();
                                    }
                                    return Unit.INSTANCE;
                                }
                                controller.stateSince = SystemClock.elapsedRealtime();
                                // The ADB report is cleared only if it is still the same object
                                // that was sent. A newer report stored during the post is kept for
                                // the next heartbeat.
                                if (adbReport != null && controller.adbReport == adbReport) controller.adbReport = null;
                                if (controller.offline) AppLog.write('I', "heartbeat: the server is reachable again", null);
                                controller.offline = false;
                                controller.screenMode = controller.isScheduleEnabled() ? (controller.displayControl.status) : "off";
                                // errorCount goes up once per successful heartbeat, which is what
                                // the every-20th full file list counts.
                                controller.errorCount++;
                                if (!errors.isEmpty()) {
                                    // Persists the error queue after a non-empty batch was
                                    // delivered, so delivered records are not saved again.
                                    controller.saveErrors();
                                }
                                if (response.serverTime > 0L) {
                                    long receivedAt = System.currentTimeMillis();
                                    // Offset equals server time minus the midpoint of send and
                                    // receive. Example: sent 1000, received 1200 and server 5100
                                    // give a midpoint of 1100 and an offset of 4000.
                                    controller.clockOffset = response.serverTime - (sentAt + receivedAt) / 2L;
                                    controller.prefs.edit().putLong("clockOffset", controller.clockOffset).apply();
                                }
                                // The signature is remembered only after a successful post that
                                // carried the file list, so a list that was never delivered is
                                // tried again.
                                if (sendFiles) controller.label = filesSignature;
                                ConcurrentLinkedDeque plays = controller.plays;
                                // Up to 500 plays are copied from the head without being removed.
                                // They are polled off only after the post succeeds, which assumes
                                // nothing else takes from the head meanwhile.
                                List playBatch = Lists.take(plays, 500);
                                if (!playBatch.isEmpty()) {
                                    boolean playsSent = true;
                                    try {
                                        ApiClient api = controller.api;
                                        ArrayList playJson = new ArrayList<>(Lists.sizeOf(playBatch));
                                        Iterator playIterator = playBatch.iterator();
                                        while (playIterator.hasNext()) {
                                            playJson.add(((LogEntry) playIterator.next()).toJson());
                                        }
                                        String body = new JSONArray(playJson).toString();
                                        // X-Box-Time carries the box's raw clock, without the
                                        // server offset.
                                        Map headers = Collections.singletonMap("X-Box-Time", String.valueOf(System.currentTimeMillis()));
                                        ApiClient.sendRequest(api, "/api/device/plays", deviceToken, RequestText.toBody(body, api.jsonType), null, headers, 8);
                                    } catch (Exception playsError) {
                                        // A failed post leaves every play queued for the next
                                        // heartbeat.
                                        playsSent = false;
                                    }
                                    if (playsSent) {
                                        int sentCount = playBatch.size();
                                        for (int index = 0; index < sentCount; index++) {
                                            plays.pollFirst();
                                        }
                                        controller.savePlays(false);
                                    }
                                }
                                controller.uploadPanelSettings(deviceToken);
                                for (ServerCommand command : response.commands) {
                                    // Command ids already run are kept in a comma-separated
                                    // preference. An id found there is skipped, while an empty id
                                    // is never treated as done.
                                    String doneCommands = controller.prefs.getString("doneCommands", "");
                                    List doneIds = StringUtils.split(doneCommands, new char[]{','});
                                    if (command.id.length() > 0 && doneIds.contains(command.id)) {
                                        continue;
                                    }
                                    // The id is committed before the command runs, keeping the
                                    // last 19 plus this one, or 20 in all. A command that restarts
                                    // or kills the app is therefore not run again.
                                    controller.prefs.edit().putString("doneCommands", Lists.join(Lists.append(Lists.takeLast(19, doneIds), command.id), ",", null, 62)).commit();
                                    switch (command.type) {
                                        case "reboot" -> {
                                            new Thread(new CommandTask(controller, command, 1)).start();
                                        }
                                        case "update" -> {
                                            UpdateInfo update;
                                            // An explicit url in the payload wins, and its sha256
                                            // is lowercased. Otherwise the current manifest's
                                            // update is used, and if neither exists only a problem
                                            // is logged.
                                            if (command.payload.has("url")) {
                                                int versionCode = command.payload.optInt("versionCode");
                                                String url = command.payload.getString("url");
                                                String sha256 = command.payload.getString("sha256");
                                                String checksum = sha256.toLowerCase(Locale.ROOT);
                                                update = new UpdateInfo(url, versionCode, checksum);
                                            } else {
                                                Manifest manifest = controller.scheduleStore.current;
                                                update = manifest != null ? manifest.update : null;
                                            }
                                            if (update == null) controller.logProblem(null, RequestText.describe("command without an APK"));
                                            else controller.installUpdate(update, true);
                                        }
                                        case "screenshot" -> {
                                            String screenshotToken = controller.getDeviceToken();
                                            // No token at this point means the box was unpaired
                                            // while commands were running, so the screenshot is
                                            // skipped and the loop moves on.
                                            if (screenshotToken == null) continue;
                                            controller.mainHandler.post(new ReportTask(controller, screenshotToken, 0));
                                        }
                                        case "logs" -> {
                                            controller.worker.execute(new BackgroundStepRunnable(controller, 8));
                                        }
                                        case "refresh" -> controller.requestSync();
                                        case "restart" -> controller.restartApp("restart command");
                                        case "clear-cache" -> {
                                            controller.worker.execute(new CommandTask(controller, command, 0));
                                        }
                                        case "remote-session" -> {
                                            JSONObject payload = command.payload;
                                            String sessionId = payload.optString("id");
                                            String sessionUrl = payload.optString("url");
                                            String sessionToken = payload.optString("token");
                                            String expiresAt = payload.optString("expiresAt");
                                            // A spec is built only when expiresAt parses and id,
                                            // url and token are all non-empty. Otherwise a failed
                                            // result is queued and reported on a later heartbeat.
                                            Long expiry = ListUtils.parseTime(expiresAt);
                                            SessionSpec spec = null;
                                            if (expiry != null) {
                                                long expiryMillis = expiry.longValue();
                                                if (!(sessionId.length() == 0)) {
                                                    if (!(sessionUrl.length() == 0)) {
                                                        if (!(sessionToken.length() == 0)) spec = new SessionSpec(command.id, sessionId, sessionUrl, sessionToken, expiryMillis);
                                                    }
                                                }
                                            }
                                            if (spec == null) controller.queued.add(new CommandResult(command.id, false, "remote-session: missing id, url, token or expiresAt", null));
                                            else if (controller.poller.active) controller.poller.open(spec, controller.tcpPort);
                                            else new Thread(new MultiTaskRunnable(controller, spec, 8)).start();
                                        }
                                        default -> controller.logProblem(null, "command " + command.type + " not supported");
                                    }
                                }
                                String version = response.version;
                                // A version differing from the current manifest's, or any version
                                // when no manifest is loaded, requests a refresh and ends this
                                // tick before the update and prefetch checks.
                                if (version != null) {
                                    Manifest manifest = controller.scheduleStore.current;
                                    if (!version.equals(manifest != null ? manifest.version : null)) {
                                        controller.requestSync();
                                        return Unit.INSTANCE;
                                    }
                                }
                                Manifest updateManifest = controller.scheduleStore.current;
                                if (updateManifest != null && (updateManifest.update != null)) {
                                    // The manifest update is recorded with false, while the update
                                    // command above passes true.
                                    controller.installUpdate(updateManifest.update, false);
                                }
                                Manifest scheduleManifest = controller.scheduleStore.current;
                                // A prefetch pass starts at most once every 10 min, never while a
                                // refresh is queued, and only when some prefetch items are still
                                // pending.
                                boolean checkDue = SystemClock.elapsedRealtime() - controller.lastScheduleCheck > 600_000L;
                                if (scheduleManifest != null && !controller.busy && checkDue && !controller.scheduleStore.filterPending(scheduleManifest.prefetch).isEmpty()) {
                                    controller.lastScheduleCheck = SystemClock.elapsedRealtime();
                                    controller.worker.execute(new BackgroundStepRunnable(controller, 7));
                                }
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
                // Frame watchdog. While the screen is off it only refreshes lastFrame, so time
                // spent off never counts as a stall once the screen comes back.
                case 12: {
                    BoxController controller = owner;
                    MainActivity activity = controller.activity;
                    if (activity != null) {
                        if (controller.screenOff) {
                            ClockSync watch = controller.clockSync;
                            long now = SystemClock.elapsedRealtime();
                            synchronized (watch) {
                                watch.lastFrame = now;
                            }
                        } else {
                            Player player = activity.requireLoop();
                            MediaItem2 item = player.currentItem;
                            // A non-video item is not watched for stalls.
                            boolean exempt = (item != null && !item.isVideo());
                            ClockSync watch = controller.clockSync;
                            long now = SystemClock.elapsedRealtime();
                            boolean visible = player.visible;
                            WatchdogAction action;
                            // The decision is made under the watch's lock, and the recreate or
                            // restart runs after the lock is released.
                            synchronized (watch) {
                                // A negative lastFrame means the watch has not started. That case,
                                // a hidden player or an exempt item restarts the 120 s window
                                // instead of counting a stall.
                                if (watch.lastFrame < 0L || !visible || exempt) {
                                    watch.lastFrame = now;
                                    action = WatchdogAction.NONE;
                                } else if (now - watch.lastFrame < 120_000L) {
                                    action = WatchdogAction.NONE;
                                } else {
                                    watch.lastFrame = now;
                                    // recreates is never reset in this method. The first stall
                                    // gives 1 and a recreate, and the next stall gives 2 and a
                                    // full app restart.
                                    if (++watch.recreates >= 2) action = WatchdogAction.RELAUNCH;
                                    else action = WatchdogAction.RECREATE;
                                }
                            }
                            switch (action) {
                                case NONE -> {
                                }
                                case RECREATE -> {
                                    MediaItem2 stalled = player.currentItem;
                                    controller.logProblem((stalled != null ? stalled.mediaId : null), "watchdog: no new frame for 2 min, recreating screen");
                                    controller.mainHandler.post(new BackgroundStepRunnable(controller, 3));
                                }
                                case RELAUNCH -> {
                                    controller.restartApp("watchdog: still stalled after recreate, restarting app");
                                }
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 13:
                    // Polls one error off the head, giving null once the deque is empty. The
                    // heartbeat uses this to drain its batch.
                    return (ErrorRecord) owner.errors.pollFirst();
                case 14:
                    // Polls one command result off the head, giving null once the deque is empty.
                    return (CommandResult) owner.queued.pollFirst();
                // Uploads the file log as plain text, after a one-line header describing the
                // device, app uptime and player state. It does nothing while the box is unpaired.
                case 15: {
                    BoxController controller = owner;
                    String deviceToken = controller.getDeviceToken();
                    if (deviceToken != null) {
                        String manufacturer = Build.MANUFACTURER;
                        String model = Build.MODEL;
                        String release = Build.VERSION.RELEASE;
                        int sdk = Build.VERSION.SDK_INT;
                        long appSeconds = (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / 1000L;
                        long boxSeconds = SystemClock.elapsedRealtime() / 1000L;
                        String playerState = controller.enabled ? "on screen" : "not on screen";
                        String header = ("SignageBox 2.0.16 (26) on " + manufacturer + " " + model + ", Android " + release + " (SDK " + sdk + "), app running " + appSeconds + " s, box up " + boxSeconds + " s, player " + playerState + "\n");
                        try {
                            ApiClient api = controller.api;
                            File logFile = AppLog.logFile;
                            String logText;
                            if (logFile == null) {
                                logText = "";
                            } else {
                                // The log is read on the log's own executor and waited for at most
                                // 10 s. A timeout or read failure lands in the catch and is only
                                // logged.
                                logText = AppLog.executor.submit(new LogReader(0, logFile)).get(10L, TimeUnit.SECONDS);
                            }
                            String body = header.concat(logText);
                            // Without a log file the body is just the header line.
                            ApiClient.sendRequest(api, "/api/device/logs", deviceToken, RequestText.toBody(body, api.textType), null, null, 24);
                        } catch (Exception logsError) {
                            controller.logProblem(null, "logs: " + logsError.getMessage());
                        }
                    }
                    return Unit.INSTANCE;
                }
                // Saves the whole current error queue as a JSON array under pendingErrors,
                // synchronously, replacing the previous value.
                default: {
                    BoxController controller = owner;
                    SharedPreferences.Editor editor = controller.prefs.edit();
                    // Copying the queue first means the loop works on a fixed snapshot, even if
                    // errors are added or polled meanwhile.
                    ArrayList pending = new ArrayList<>(controller.errors);
                    ArrayList pendingJson = new ArrayList<>(Lists.sizeOf(pending));
                    int count = pending.size();
                    for (int index = 0; index < count; index++) {
                        pendingJson.add(((ErrorRecord) pending.get(index)).toJson());
                    }
                    String serialized = new JSONArray(pendingJson).toString();
                    editor.putString("pendingErrors", serialized).commit();
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable th) {
            // rethrow always throws, so the outer throw is only there to satisfy the compiler and
            // is never reached.
            throw rethrow(th);
        }
    }

    /**
     * Rethrows any Throwable without wrapping or declaring it. T is inferred as RuntimeException
     * at the call site, and the cast is erased at runtime, so the original exception object
     * reaches the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
