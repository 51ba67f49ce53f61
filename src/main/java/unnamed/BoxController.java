/*
 * Central state and control object of the player app: it owns the preferences, the server client,
 * the media store, the clock offset and many volatile flags that the main thread, a single-thread
 * scheduler and a single-thread worker all read and write. Its methods apply player settings to
 * the device (display rotation, stream volume, the power schedule with its wake alarm), register
 * and pair the device, pick the playlist to play and prefetch its files. Problems and plays are
 * queued in memory and mirrored into preferences so they outlive a crash or a restart. start()
 * must run once after construction; it restores those queues, installs the crash-file handler and
 * schedules the recurring background steps. Most follow-up work is handed on as posted runnables
 * chosen by a numeric selector.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;
import com.ixtanix.box.RestartActivity;
import com.ixtanix.box.WakeReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoxController {
    /** The context of the whole app. */
    public final App app;

    /**
     * Field initializers such as mainHandler, scheduler, worker and the deques run before this
     * body, so they already exist here. Each BoxTaskDispatcher gets a reference to this controller
     * while it is still being built, so the selectors must not be run until construction ends.
     */
    public BoxController(App app) {
        this.app = app;
        boolean capable = false;
        SharedPreferences prefs = app.getSharedPreferences("box", Context.MODE_PRIVATE);
        this.prefs = prefs;
        this.api = new ApiClient(new BoxTaskDispatcher(this, 1));
        this.scheduleStore = new DownloadManager(new File(app.getFilesDir(), "media"), new BoxTaskDispatcher(this, 0), new BoxTaskDispatcher(this, 3));
        ClockSync sync0 = new ClockSync();
        // Starts at -1 instead of 0 before any frame has been recorded.
        sync0.lastFrame = -1L;
        this.clockSync = sync0;
        this.displayControl = new ScanLog(app);
        this.screenMode = "off";
        this.poller = new Poller(new BoxTaskDispatcher(this, 4), new StaticCallback(15), new BoxTaskDispatcher(this, 5), new BoxTaskDispatcher(this, 6));
        this.sync = new EngineConfig(new BoxTaskDispatcher(this, 7), new BoxTaskDispatcher(this, 8));
        // Restores the last known offset between the device clock and server time; with the
        // default 0 the device clock is used as it is.
        this.clockOffset = this.prefs.getLong("clockOffset", 0L);
        // Two low-memory checks: read the activity manager, then the info about memory.
        ActivityManager manager0 = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo0 = new ActivityManager.MemoryInfo();
        manager0.getMemoryInfo(memoryInfo0);
        // lowMemory is true when any one test holds: the system low-RAM flag, a per-app heap class
        // of 96 MB or less, or under 1200 MiB of total RAM. A box with 1024 MiB therefore counts
        // as low memory.
        this.lowMemory = (manager0.isLowRamDevice()
                || (manager0.getMemoryClass() <= 96)
                || (memoryInfo0.totalMem < 1200L * 1024 * 1024));
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        // capableDevice needs no low-RAM flag and at least 700 MiB in total, and is otherwise
        // false. It does not depend on lowMemory, so the same 1024 MiB box is both lowMemory and
        // capableDevice.
        this.capableDevice = !manager.isLowRamDevice()
                && memoryInfo.totalMem >= 700L * 1024 * 1024 ? true : capable;
        File widgetsDir = new File(app.getFilesDir(), "widgets");
        // The mkdirs result is ignored: it is false when the directory already exists, and that
        // case still works.
        widgetsDir.mkdirs();
        this.widgetDir = widgetsDir;
        this.restartGate = new RestartGate(new BoxTaskDispatcher(this, 9), new BoxTaskDispatcher(this, 2));
    }

    /**
     * Private preferences file named "box", which holds tokens, the run marker, the update counter
     * and the queued problems, plays and panel settings.
     */
    public final SharedPreferences prefs;
    /** Talking to the server: registration, pairing, settings. */
    public final ApiClient api;
    public final DownloadManager scheduleStore;
    public final ClockSync clockSync;
    public final ScanLog displayControl;
    /**
     * Starts as "off" until other code changes it.
     */
    public String screenMode;
    public final Poller poller;
    public final EngineConfig sync;
    /**
     * Added to System.currentTimeMillis() to get server-aligned time and subtracted to turn such a
     * time back into device time, as updateTurnOff does for its alarm.
     */
    public volatile long clockOffset;
    public final boolean lowMemory;
    public final boolean capableDevice;
    /** Directory for widget images. */
    public final File widgetDir;

    // --- State, shared by the screens and the background work ---

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the tick, the watchdog and the panel upload in turn, so a slow step delays
     * the ones after it.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * One thread runs start-up, update installs and syncs one after another, in the order they
     * were queued.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public volatile MainActivity activity;
    public volatile boolean ready;
    public volatile boolean enabled;
    /**
     * The power-schedule state that was applied last; updateTurnOff acts only when the newly
     * computed state differs from it.
     */
    public volatile boolean screenOff;
    /** How the display is turned - see {@link RotationMode}. */
    public volatile RotationMode rotationMode;
    /**
     * Orientation that applyRotation handled last, used so it skips unchanged orientations; only
     * applyRotation in this class reads or writes it.
     */
    public String lastRotation;
    public String label;
    /**
     * Null while root access is not yet known; applyRotation does nothing until it is TRUE or
     * FALSE, and only TRUE allows root shell commands.
     */
    public volatile Boolean rootAllowed;
    /**
     * Set by requestSync; while it stays true, further requestSync calls queue nothing.
     */
    public volatile boolean busy;
    public volatile int failures;
    public volatile boolean offline;
    public volatile long stateSince;
    public volatile long lastUpdate;
    public volatile boolean refreshQueued;
    public volatile boolean dirty;
    public volatile int state;
    /**
     * Reset to 0 after each screen-state change in updateTurnOff and after a successful pairing.
     */
    public volatile long wakeAttempt;
    public volatile boolean loggedDisplayIssue;
    public int errorCount;
    public volatile String statusMessage;
    public volatile JSONObject cachedPanel;
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not affect it.
     */
    public long lastScheduleCheck;
    /** The volume and mute state that was applied last ("volume:muted"). */
    public String lastVolume;
    /**
     * False when the device has a fixed volume or when setting the volume failed.
     */
    public volatile boolean volumeApplied;
    public volatile JSONObject adbReport;
    public volatile int tcpPort;
    /**
     * updateTurnOff uses "blank" for a screen turned off only by the app and "sleep" once the
     * display was put to sleep through the root shell.
     */
    public volatile String screenState = "blank";
    /**
     * Held to the newest 100 entries by logProblem and mirrored to "pendingErrors" by saveErrors.
     */
    public final ConcurrentLinkedDeque errors = new ConcurrentLinkedDeque<>();
    /**
     * Mirrored to "pendingPlays" by savePlays and read back by restoreQueues.
     */
    public final ConcurrentLinkedDeque plays = new ConcurrentLinkedDeque<>();
    public final ConcurrentLinkedDeque queued = new ConcurrentLinkedDeque<>();
    public final RestartGate restartGate;
    /** Set while the user leaves the player on purpose (Exit in Box info); MainActivity.onStart clears it. */
    public volatile boolean exiting;
    /** Set while a bring-back of the player is pending; MainActivity.onStart clears it. */
    public volatile boolean retrying;

    /** Total size of a file or of everything below a directory. */
    public static final long sizeOf(File file) {
        // Recurses into each child; a plain file or a missing path simply returns length(), which
        // is 0 when the file does not exist.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            int index = 0;
            // listFiles returns null on an I/O error or an unreadable directory, and that case
            // counts as an empty directory (size 0).
            if (files == null) {
                files = new File[0];
            }
            int length = files.length;
            long total = 0L;
            for (; index < length; index++) {
                File child = files[index];
                total += sizeOf(child);
            }
            return total;
        }
        return file.length();
    }

    /** One background step: a failure is only written to the log. */
    public static void runSafely(Holder work) {
        // Catches Exception only, so an Error still propagates to the caller's thread.
        try {
            work.invoke();
        } catch (Exception e) {
            AppLog.write('W', "background step failed", e);
        }
    }

    /**
     * Stores panel settings locally and schedules their upload. Bit 1 of {@code mask} drops the
     * volume, bit 2 drops the orientation.
     */
    public static void savePanelSettings(BoxController controller, Integer volume, OrientationOption orientation, int mask) {
        try {
            if ((mask & 1) != 0) {
                volume = null;
            }
            if ((mask & 2) != 0) {
                orientation = null;
            }
            Object parsed;
            try {
                // Saved text that is not valid JSON becomes a ResultFailure, and an empty object
                // is used instead, so the bad value is overwritten on save.
                parsed = new JSONObject(Objects.requireNonNull(controller.prefs.getString("panelSettings", "{}")));
            } catch (Throwable e) {
                parsed = new ResultFailure(e);
            }
            JSONObject empty = new JSONObject();
            JSONObject settings = (JSONObject) (parsed instanceof ResultFailure ? empty : parsed);
            if (volume != null) {
                int volumeValue = volume.intValue();
                settings.put("volume", volumeValue);
                // The new volume is also applied to the device at once, through a copy of the
                // current manifest settings, when a manifest is loaded; otherwise it is only
                // stored.
                Manifest manifest = controller.scheduleStore.current;
                if (manifest != null) {
                    controller.applyVolume(PlayerSettings.copy(manifest.settings, 0, volumeValue, false, 4071));
                }
            }
            if (orientation != null) {
                // The orientation is stored both by name and as degrees.
                settings.put("orientation", orientation.name).put("rotation", orientation.degrees);
            }
            // commit() is synchronous, so the value is on disk before the upload step queued next
            // reads it.
            controller.prefs.edit().putString("panelSettings", settings.toString()).commit();
            controller.scheduler.execute(new BackgroundStepRunnable(controller, 12));
        } catch (Throwable e) {
            // A checked JSONException from put is rethrown unchanged, without wrapping.
            throw rethrow(e);
        }
    }

    /**
     * Starts an update to a newer version: at most three tries per version and day, and (unless
     * forced) ten minutes between tries.
     */
    public final void installUpdate(UpdateInfo update, boolean force) {
        RestartGate gate = restartGate;
        int versionCode = update.versionCode;
        long currentTimeMillis = System.currentTimeMillis();
        // The lock on the gate makes the read, check and write of the saved attempt counter one
        // step, so two threads cannot both take the last try.
        synchronized (gate) {
            // 26 is the appVersionCode this build sends at registration, so only strictly newer
            // versions go on.
            if (versionCode <= 26) {
                return;
            }
            // Whole days since the epoch in UTC; the counter starts over when this number changes.
            long day = currentTimeMillis / 86400000L;
            // Saved as "version:day:count:time".
            String saved = (String) ((BoxTaskDispatcher) gate.loader).invoke();
            List parts;
            if (saved != null) {
                parts = StringUtils.split(saved, new char[]{});
            } else {
                parts = null;
            }
            boolean sameDay;
            // Saved attempts count only when the record has exactly four fields and its version
            // and day match; any other record, or none, starts again at zero tries.
            if (parts != null && parts.size() == 4 && Compare.areEqual(parts.get(0), String.valueOf(versionCode))
                    && Compare.areEqual(parts.get(1), String.valueOf(day))) {
                sameDay = true;
            } else {
                sameDay = false;
            }
            int count;
            if (sameDay) {
                // A count field that does not parse is read as 0 tries.
                Integer parsedCount = StringUtils.toIntOrNull((String) parts.get(2));
                if (parsedCount != null) {
                    count = parsedCount;
                } else {
                    count = 0;
                }
            } else {
                count = 0;
            }
            long lastAttempt;
            if (sameDay) {
                String text = (String) parts.get(3);
                Util.checkRadix(10);
                int length = text.length();
                Long parsed;
                // Parses the time of the last try; null when it is not a number.
                parsing: {
                    invalid: {
                        if (length != 0) {
                            char first = text.charAt(0);
                            int firstVsZero = Compare.compare(first, 48);
                            long limit = -9223372036854775807L;
                            int position;
                            boolean negative;
                            if (firstVsZero < 0) {
                                if (length == 1) {
                                    break invalid;
                                }
                                if (first != '+') {
                                    if (first != '-') {
                                        break invalid;
                                    }
                                    limit = Long.MIN_VALUE;
                                    position = 1;
                                    negative = true;
                                } else {
                                    position = 1;
                                    negative = false;
                                }
                            } else {
                                position = 0;
                                negative = false;
                            }
                            // A first, coarse overflow threshold; once the running value drops
                            // below it, it is replaced by limit / 10 and checked again before
                            // multiplying.
                            long limitForMaxRadix = -256204778801521550L;
                            long result = 0L;
                            while (true) {
                                if (position >= length) {
                                    if (negative) {
                                        parsed = result;
                                        break parsing;
                                    }
                                    parsed = -result;
                                    break parsing;
                                }
                                int digit = Character.digit(text.charAt(position), 10);
                                if (digit < 0) {
                                    break;
                                }
                                if (result < limitForMaxRadix) {
                                    if (limitForMaxRadix != -256204778801521550L) {
                                        break;
                                    }
                                    limitForMaxRadix = limit / 10L;
                                    if (result < limitForMaxRadix) {
                                        break;
                                    }
                                }
                                long shifted = result * 10L;
                                long digitValue = digit;
                                // Stops when multiplying by 10 and adding the digit would go past
                                // the limit, which is overflow.
                                if (shifted < limit + digitValue) {
                                    break;
                                }
                                result = shifted - digitValue;
                                position++;
                            }
                        }
                    }
                    parsed = null;
                }
                if (parsed != null) {
                    lastAttempt = parsed;
                } else {
                    lastAttempt = 0L;
                }
            } else {
                lastAttempt = 0L;
            }
            // Three tries for this version today are used up.
            if (count >= 3) {
                return;
            }
            // Unless forced, a second or later try waits ten minutes: a count of 1 with the last
            // try 5 minutes ago (300000 < 600000 ms) returns here.
            if (!force && count > 0 && currentTimeMillis - lastAttempt < 600000L) {
                return;
            }
            ((BoxTaskDispatcher) gate.saver).invoke(versionCode + ":" + day + ":" + (count + 1) + ":" + currentTimeMillis);
        }
        // The install runs on the worker thread, outside the gate lock.
        worker.execute(new MultiTaskRunnable(this, update, 7));
    }

    /** Turns the display (with root) or lets the app turn the picture. */
    public final void applyRotation(PlayerSettings settings) {
        String orientation = settings.orientation;
        Boolean root = rootAllowed;
        // While root access is unknown, nothing is done and lastRotation is not updated, so the
        // same orientation is tried again on a later call.
        if (root != null) {
            boolean hasRoot = root;
            if (!Compare.areEqual(orientation, lastRotation)) {
                lastRotation = orientation;
                RotationMode mode = null;
                Integer userRotation;
                // Maps the orientation to Android's user_rotation value in quarter turns
                // clockwise: right 1, opposite 2, left 3. An unknown name leaves mode null, so
                // neither the system nor the app turns anything.
                switch (orientation) {
                    case "normal":
                        userRotation = 0;
                        break;
                    case "opposite":
                        userRotation = 2;
                        break;
                    case "left":
                        userRotation = 3;
                        break;
                    case "right":
                        userRotation = 1;
                        break;
                    default:
                        userRotation = null;
                        break;
                }
                if (userRotation != null) {
                    if (!hasRoot) {
                        // Without root the display stays as it is and the app turns the picture;
                        // adjustRotation reads this mode.
                        mode = RotationMode.APP;
                    } else {
                        List command = RootShell.INSTANCE.command();
                        ShellResult result;
                        if (command != null) {
                            Object outcome;
                            try {
                                // Auto-rotation is switched off first so the system keeps the
                                // fixed user_rotation value.
                                outcome = Commands.run(Lists.plus(command,
                                        "settings put system accelerometer_rotation 0 && settings put system user_rotation "
                                        + userRotation.intValue()), 10L);
                            } catch (Throwable e) {
                                outcome = new ResultFailure(e);
                            }
                            result = (ShellResult) (outcome instanceof ResultFailure ? null : outcome);
                        } else {
                            result = null;
                        }
                        // Only exit code 0 counts as success; a missing root command, a failed run
                        // or any other exit code leads to FAILED.
                        if (result != null && result.exitCode == 0) {
                            mode = RotationMode.SYSTEM;
                        } else {
                            String output;
                            String trimmed;
                            String reason;
                            // The reason is the first 100 characters of the trimmed shell output,
                            // or "no root" when there was no command or no result.
                            if (result != null && (output = result.output) != null && (trimmed = StringUtils.trim(output).toString()) != null) {
                                reason = StringUtils.take(100, trimmed);
                            } else {
                                reason = "no root";
                            }
                            logProblem(null, "display rotation: could not turn the display (" + reason
                                    + "); the app turns the picture");
                            mode = RotationMode.FAILED;
                        }
                    }
                }
                // Posts to the main thread only when the mode changes, so the screen refreshes
                // once per change.
                if (mode != rotationMode) {
                    rotationMode = mode;
                    mainHandler.post(new BackgroundStepRunnable(this, 5));
                }
            }
        }
    }

    public final void applyVolume(PlayerSettings settings) {
        // The "volume:muted" key skips repeated calls with the same values. It is stored before
        // the attempt, so a failed attempt is not retried until the values change.
        String key = settings.volume + ":" + settings.muted;
        if (key.equals(lastVolume)) {
            return;
        }
        lastVolume = key;
        Object outcome;
        try {
            AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            boolean volumeFixed = manager.isVolumeFixed();
            boolean applied = false;
            if (!volumeFixed) {
                int streamMaxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The volume is a percentage of the music stream maximum: 50 with a maximum of 15
                // gives round(7.5) = 8, and muted gives 0. Flag 0 sets it without showing a system
                // volume panel.
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, settings.muted ? 0 : Math.round(settings.volume * streamMaxVolume / 100.0F), 0);
                applied = true;
            }
            outcome = applied;
        } catch (Throwable e) {
            outcome = new ResultFailure(e);
        }
        Throwable error = Results.exceptionOrNull(outcome);
        if (error != null) {
            logProblem(null, "volume: " + error.getMessage());
            outcome = Boolean.FALSE;
        }
        // The outcome is a Boolean here in every case: true when set, false for a fixed volume or
        // after an error.
        volumeApplied = (Boolean) outcome;
    }

    /** Marks the next five minutes as away and checks again once they are over. */
    public final void startAway() {
        // The away time is stored in preferences so that isAway still sees it after a restart.
        prefs.edit().putLong("awayUntil", System.currentTimeMillis() + 300000L).apply();
        BackgroundStepRunnable task = new BackgroundStepRunnable(this, 11);
        // The check runs 2 s after the 300 s window ends, so isAway is already false when it runs.
        mainHandler.postDelayed(task, 302000L);
    }

    public final int getBootCount() {
        Object outcome;
        try {
            // -1 when the setting is missing or cannot be read; markRun and collectCrashLogs
            // compare this value.
            outcome = Settings.Global.getInt(app.getContentResolver(), "boot_count", -1);
        } catch (Throwable e) {
            outcome = new ResultFailure(e);
        }
        Integer fallback = -1;
        return ((Number) (outcome instanceof ResultFailure ? fallback : outcome)).intValue();
    }

    public final void reportAdbStatus() {
        Object outcome;
        try {
            Object systemService = app.getSystemService("device_policy");
            DevicePolicyManager manager = systemService instanceof DevicePolicyManager
                    ? (DevicePolicyManager) systemService : null;
            StaticCallback firstCallback = new StaticCallback(16);
            StaticCallback secondCallback = new StaticCallback(17);
            boolean owner = true;
            Object hasStore;
            try {
                // getPackageInfo throws when the Play Store package is not installed, and that
                // failure is read as false.
                hasStore = app.getPackageManager().getPackageInfo("com.android.vending", 0) != null;
            } catch (Throwable e) {
                hasStore = new ResultFailure(e);
            }
            Boolean fallback = Boolean.FALSE;
            // Device owner is reported true only when a DevicePolicyManager exists and this
            // package is its owner; the timestamp is in server-aligned time.
            JSONObject report = DeviceInfo.adbReport(firstCallback, secondCallback, (Boolean) (hasStore instanceof ResultFailure ? fallback : hasStore),
                    Compare.areEqual(rootAllowed, Boolean.TRUE),
                    manager == null || !manager.isDeviceOwnerApp(app.getPackageName()) ? false : owner,
                    System.currentTimeMillis() + clockOffset);
            // optInt gives 0 when the report has no "tcpPort" field.
            tcpPort = report.optInt("tcpPort");
            adbReport = report;
            outcome = Commands.UNIT;
        } catch (Throwable e) {
            outcome = new ResultFailure(e);
        }
        // Any failure while building the report is only logged, and the previous adbReport and
        // tcpPort stay as they were.
        Throwable error = Results.exceptionOrNull(outcome);
        if (error != null) {
            AppLog.write('W', "adb report", error);
        }
    }

    /** Turns the screen off or on by the power schedule and sets the alarm for waking up. */
    public final synchronized void updateTurnOff() {
        Manifest manifest = scheduleStore.current;
        TurnOffConfig powerSchedule;
        if (manifest != null) {
            powerSchedule = manifest.turnOff;
        } else {
            powerSchedule = null;
        }
        Long offUntil;
        if (powerSchedule != null) {
            // offUntil is in server time; a non-null value means the schedule wants the screen off
            // now, until that time.
            offUntil = powerSchedule.offUntil(System.currentTimeMillis() + this.clockOffset);
        } else {
            offUntil = null;
        }
        boolean off;
        if (offUntil != null) {
            off = true;
        } else {
            off = false;
        }
        if (off == screenOff) {
            return;
        }
        screenOff = off;
        if (off) {
            screenState = "blank";
            // Putting the display to sleep needs both the schedule's sleepDisplay option and root
            // access known to be allowed; otherwise the screen is only blanked by the app.
            if (powerSchedule.sleepDisplay && Compare.areEqual(rootAllowed, Boolean.TRUE)) {
                List command = RootShell.INSTANCE.command();
                ShellResult result;
                if (command != null) {
                    Object outcome;
                    try {
                        // Key event 223 is Android's KEYCODE_SLEEP.
                        outcome = Commands.run(Lists.plus(command, "input keyevent 223"), 20L);
                    } catch (Throwable e) {
                        outcome = new ResultFailure(e);
                    }
                    result = (ShellResult) (outcome instanceof ResultFailure ? null : outcome);
                } else {
                    result = null;
                }
                if (result != null && result.exitCode == 0) {
                    screenState = "sleep";
                } else {
                    String output;
                    String trimmed;
                    String reason;
                    if (result != null && (output = result.output) != null && (trimmed = StringUtils.trim(output).toString()) != null) {
                        reason = StringUtils.take(100, trimmed);
                    } else {
                        reason = null;
                    }
                    logProblem(null, "turn-off: could not put the display to sleep (" + reason + ")");
                }
            }
            // Turns the server-time end back into device time: offUntil 1000000 with an offset of
            // +2000 sets the alarm at 998000.
            long wakeAt = offUntil - this.clockOffset;
            Context context = this.app;
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A fixed request code with FLAG_UPDATE_CURRENT means each new off period replaces the
            // earlier wake alarm instead of adding one.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 7, new Intent(context, WakeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // On API 31 and later, without exact-alarm permission, only an inexact alarm is
            // allowed, so waking may come late. Type 0 is RTC_WAKEUP, a wall-clock time.
            if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(0, wakeAt, broadcast);
            } else {
                manager.setExactAndAllowWhileIdle(0, wakeAt, broadcast);
            }
        } else if (Compare.areEqual(screenState, "sleep")) {
            List command = RootShell.INSTANCE.command();
            if (command != null) {
                try {
                    Commands.run(Lists.plus(command, "input keyevent 224"), 20L);
                } catch (Throwable e) {
                    // Waking the display is best effort.
                }
            }
        }
        File logDir = AppLog.dir;
        AppLog.write('I', "turn-off: screen ".concat(off ? "off (" + screenState + ") until " + offUntil : ""), null);
        // The screen change itself is done on the main thread.
        mainHandler.post(new FlagRunnable(this, off, 1));
        wakeAttempt = 0L;
    }

    public final BoxStatus buildStatus() {
        long now = System.currentTimeMillis();
        Manifest manifest = this.scheduleStore.current;
        Integer none = null;
        String timezone;
        if (manifest != null) {
            timezone = manifest.timezone;
        } else {
            timezone = null;
        }
        // An empty timezone means the schedule has none, and scheduleOffset then stays null.
        if (timezone == null) {
            timezone = "";
        }
        ArrayList registered = Registry.entries;
        boolean online = Connectivity.isOnline(this.app);
        long stateSince = this.stateSince;
        long lastUpdate = this.lastUpdate;
        boolean hasActiveDownload = this.scheduleStore.activeTask != null;
        long clockOffset = this.clockOffset;
        // Offsets are in milliseconds at this moment, including daylight saving: a device zone of
        // UTC+1 in winter gives 3600000. An unknown timezone ID falls back to GMT, which gives 0.
        int offset = TimeZone.getDefault().getOffset(now);
        Integer scheduleOffset = timezone.length() != 0 ? Integer.valueOf(TimeZone.getTimeZone(timezone).getOffset(now))
                : none;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        return new BoxStatus(online, stateSince, lastUpdate, hasActiveDownload, clockOffset, offset, scheduleOffset, elapsedRealtime);
    }

    /** Writes a problem to the log and keeps the last 100 for the server. */
    public final void logProblem(String source, String problem) {
        File logDir = AppLog.dir;
        String suffix = source != null ? StringUtils.join(" (", source, ")") : "";
        LineIterator lines = new LineIterator(problem);
        if (!lines.hasNext()) {
            throw new NoSuchElementException("Sequence is empty.");
        }
        // Only the first line of the problem, at most 300 characters, goes to the log; the record
        // keeps the full text for the server.
        AppLog.write('W', "problem" + suffix + ": " + StringUtils.take(300, lines.next()), null);
        ErrorRecord record = new ErrorRecord(System.currentTimeMillis(), source, problem);
        ConcurrentLinkedDeque list = this.errors;
        list.add(record);
        // The oldest entries are dropped first, so at most the newest 100 stay.
        while (list.size() > 100) {
            list.pollFirst();
        }
        // Every problem is saved at once, so it survives a crash right after it is logged.
        saveErrors();
    }

    public final String getDeviceToken() {
        // Null until pairing succeeds in loginDevice.
        return prefs.getString("deviceToken", null);
    }

    public final boolean isAway() {
        return System.currentTimeMillis() < prefs.getLong("awayUntil", 0L);
    }

    /** Remembers this process and boot, to tell a crash from a reboot on the next start. */
    public final void markRun() {
        // Saved as "pid|bootCount" with a synchronous commit. A later start passes it to
        // collectCrashLogs, and restartApp removes it before a planned restart.
        prefs.edit().putString("run", android.os.Process.myPid() + "|" + getBootCount()).commit();
    }

    /** Registers the device, or asks whether it has been paired yet. */
    public final void loginDevice() throws JSONException {
        // The call works in two phases: without a poll token the device registers, and with one it
        // asks whether pairing is done.
        String pollToken = this.prefs.getString("pollToken", null);
        try {
            if (false) {
                throw (HttpStatusException) null;
            }
            if (pollToken == null) {
                DisplayMetrics metrics = this.app.getResources().getDisplayMetrics();
                JSONObject request = new JSONObject();
                String androidId = Settings.Secure.getString(this.app.getContentResolver(), Settings.Secure.ANDROID_ID);
                // A missing ANDROID_ID is sent as "unknown"; the width and height are the display
                // size in pixels.
                JSONObject deviceJson = request
                        .put("hardwareId", androidId == null ? "unknown" : androidId)
                        .put("model", Build.MODEL)
                        .put("manufacturer", Build.MANUFACTURER)
                        .put("androidSdk", Build.VERSION.SDK_INT)
                        .put("appVersion", "2.0.16")
                        .put("appVersionCode", 26)
                        .put("appPackage", app.getPackageName())
                        .put("width", metrics.widthPixels)
                        .put("height", metrics.heightPixels);
                ApiClient client = api;
                String body = deviceJson.toString();
                Map options = Collections.emptyMap();
                String response = ApiClient.sendRequest(client, "/api/device/register", null, RequestText.toBody(body, client.jsonType), null, options, 8);
                JSONObject result = new JSONObject(response);
                // The pair code is kept so it can be shown for pairing, and the poll token is used
                // by the next call of this method.
                this.prefs.edit()
                        .putString("pollToken", result.getString("pollToken"))
                        .putString("pairCode", result.getString("pairCode"))
                        .apply();
                this.notifyChanged();
                return;
            }
            ApiClient client = api;
            String response = ApiClient.sendRequest(client, "/api/device/pair-status", pollToken, null, null, null, 24);
            JSONObject status = new JSONObject(response);
            if (status.optBoolean("paired")) {
                // Once paired, the device token replaces the poll data, with a synchronous commit
                // before the change is announced.
                prefs.edit()
                        .putString("deviceToken", status.getString("deviceToken"))
                        .putString("screenId", status.optString("screenId"))
                        .remove("pollToken")
                        .remove("pairCode")
                        .commit();
                wakeAttempt = 0L;
                notifyChanged();
            }
        } catch (HttpStatusException exception) {
            int code = exception.code;
            // These codes mean the poll token is no longer valid, so it is dropped and the next
            // call registers again; other HTTP codes keep it for another poll.
            if (code == 401 || code == 404 || code == 410) {
                prefs.edit().remove("pollToken").remove("pairCode").apply();
            }
            this.notifyChanged();
        }
    }

    /**
     * The playlist to play now: the latest timed playlist that has started, if all its files are
     * there, else the main one.
     */
    public final InfoRow currentPlaylist() {
        Manifest manifest = scheduleStore.current;
        Object found = null;
        if (manifest == null) {
            return null;
        }
        // Slots are compared in server-aligned time.
        long now = System.currentTimeMillis() + this.clockOffset;
        List slots = manifest.timeline;
        // Walks the timeline from its end and takes the first slot in list order whose start has
        // passed.
        ListIterator iterator = slots.listIterator(slots.size());
        while (iterator.hasPrevious()) {
            Object candidate = iterator.previous();
            if (((TimedPlaylist) candidate).start <= now) {
                found = candidate;
                break;
            }
        }
        TimedPlaylist slot = (TimedPlaylist) found;
        fallback: {
            if (slot != null && !slot.items.isEmpty()) {
                ArrayList slotItems = slot.items;
                useSlot: {
                    if (!slotItems.isEmpty()) {
                        int size = slotItems.size();
                        int index = 0;
                        MediaItem2 item;
                        // Stops at the first item that is not fully downloaded; such a slot falls
                        // back to the main playlist until all its files are there.
                        do {
                            if (index >= size) {
                                break useSlot;
                            }
                            Object next = slotItems.get(index);
                            index++;
                            item = (MediaItem2) next;
                        } while (scheduleStore.isComplete(item));
                        break fallback;
                    }
                }
                // The id joins the version and the slot start, as "v3@1700" for version "v3" and
                // start 1700, so each slot has its own id.
                String slotId = manifest.version + "@" + slot.start;
                ArrayList items = slot.items;
                return new InfoRow(slotId, items);
            }
        }
        // The main playlist also covers the cases with no started slot and a slot without items.
        String id = manifest.version;
        ArrayList items = manifest.items;
        return new InfoRow(id, items);
    }

    public final void refreshSchedules() {
        // Recorded even when nothing needs downloading.
        this.lastScheduleCheck = SystemClock.elapsedRealtime();
        try {
            if (false) {
                throw (InsufficientSpaceException) null;
            }
            DownloadManager store = this.scheduleStore;
            Manifest manifest = store.current;
            if (manifest != null) {
                ArrayList pending = store.filterPending(manifest.prefetch);
                if (!pending.isEmpty()) {
                    // Files no longer used by any schedule are removed before ensureSpace checks
                    // room for the pending files, so freed space counts; downloadAll runs only
                    // when ensureSpace did not throw.
                    store.removeStaleFiles(Checks.scheduleFiles(manifest));
                    store.ensureSpace(pending);
                    store.downloadAll(pending);
                    store.filterPending(manifest.prefetch).isEmpty();
                }
            }
        } catch (InsufficientSpaceException e) {
            // Running out of space only logs a problem; the files stay pending for a later check.
            this.logProblem(null, e.getMessage() + " (files for upcoming schedules)");
        }
    }

    /** Schedule is playing. */
    public final boolean isScheduleEnabled() {
        Manifest manifest = this.scheduleStore.current;
        // False while no manifest is loaded.
        return manifest != null && manifest.settings.enabled;
    }

    public final void notifyChanged() {
        BackgroundStepRunnable task = new BackgroundStepRunnable(this, 6);
        // The change is handled on the main thread.
        this.mainHandler.post(task);
    }

    /** We save the error and start the app from scratch. */
    public final void restartApp(String why) {
        // Removing "run" marks this as a planned restart, so the next start does not report it as
        // a crash; commit() makes sure it is written before the process is killed below.
        this.prefs.edit().putString("pendingError", why).remove("run").commit();
        // Plays are saved blocking for the same reason.
        this.savePlays(true);
        Context context = this.app;
        PendingIntent pendingIntent = Util.restartIntent(context, 1);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm, 2 s later on the boot clock, starts the app again if the restart activity
        // does not.
        long deadline = SystemClock.elapsedRealtime() + 2000L;
        if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) {
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, pendingIntent);
        } else {
            manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, pendingIntent);
        }

        Object outcome;
        try {
            // The current pid is passed to the restart activity.
            context.startActivity(new Intent(context, RestartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("pid", android.os.Process.myPid()));
            outcome = Commands.UNIT;
        } catch (Throwable e) {
            outcome = new ResultFailure(e);
        }
        Throwable error = Results.exceptionOrNull(outcome);
        if (error != null) {
            AppLog.write('W', "restart activity", error);
        }
        // Ends this process; nothing after this line runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Reports how the previous run ended: from crash.txt if it is there, else from the system log
     * of the previous process.
     */
    public final void collectCrashLogs(String run) {
        File crash = new File(this.app.getFilesDir(), "crash.txt");
        // crash.txt is written by the handler that start() installs; when it is there, the system
        // log is not read.
        boolean hasCrash = crash.isFile();
        Object empty = "";
        int wrappedIndex = 0;
        if (hasCrash) {
            Object read;
            try {
                read = ServiceLocator.readText(crash);
            } catch (Throwable e) {
                read = new ResultFailure(e);
            }
            String content = (String) (!(read instanceof ResultFailure) ? read : empty);
            // Deleted after reading so the same crash is reported only once.
            crash.delete();
            ArrayList wrapped = DefaultErrors.wrap("crash: ", content, false);
            int size = wrapped.size();
            while (wrappedIndex < size) {
                Object line = wrapped.get(wrappedIndex);
                wrappedIndex++;
                logProblem(null, (String) line);
            }
        } else if (run != null) {
            List parts = StringUtils.split(run, new char[]{});
            String pidText = (String) Lists.getOrNull(0, parts);
            Integer pid;
            if (pidText != null) {
                pid = StringUtils.toIntOrNull(pidText);
            } else {
                pid = null;
            }
            // A different boot count means the device rebooted, so the old process did not crash
            // on its own and no log is read.
            if (!Compare.areEqual(Lists.getOrNull(1, parts), String.valueOf(getBootCount()))) {
                logProblem(null, "start: the box restarted (power cut or reboot) while the player was running");
                return;
            }
            List rootCommand;
            if (Compare.areEqual(rootAllowed, Boolean.TRUE)) {
                rootCommand = RootShell.INSTANCE.command();
            } else {
                rootCommand = null;
            }
            // Reads the last 2000 lines of the main, system and crash buffers through root when
            // root is allowed, else with the app's own command.
            List command = rootCommand != null ? Lists.plus(rootCommand, "logcat -d -v threadtime -b main,system,crash -t 2000")
                    : Lists.asList(new String[]{"", "", "", "", "", "2000"});
            String source = rootCommand != null ? "root logcat" : "own logcat";
            Object output;
            try {
                output = Commands.run(command, 20L).output;
            } catch (Throwable e) {
                output = new ResultFailure(e);
            }
            String log = (String) (!(output instanceof ResultFailure) ? output : empty);
            List tags = DefaultErrors.tags;
            Iterable lines = StringUtils.lines(log);
            String packageName = this.app.getPackageName();
            String pidString;
            if (pid != null) {
                pidString = pid.toString();
            } else {
                pidString = null;
            }
            TextPattern pidPattern;
            if (pidString != null) {
                pidPattern = new TextPattern(StringUtils.join("", pidString, ""));
            } else {
                pidPattern = null;
            }
            ArrayList kept = new ArrayList<>();
            nextLine: for (Object candidate : lines) {
                String line = (String) candidate;
                List ignored = DefaultErrors.ignored;
                // Lines that contain any ignored text are dropped before matching.
                if (ignored == null || !ignored.isEmpty()) {
                    Iterator iterator = ignored.iterator();
                    while (iterator.hasNext()) {
                        if (StringUtils.contains(line, (String) iterator.next())) {
                            continue nextLine;
                        }
                    }
                }
                kept.add(candidate);
            }
            // Lines of the previous process, crash dumps, and lines that mention the app.
            ArrayList matched = new ArrayList<>();
            int keptSize = kept.size();
            int keptIndex = 0;
            while (keptIndex < keptSize) {
                Object candidate = kept.get(keptIndex);
                keptIndex++;
                String line = (String) candidate;
                String trimmed = StringUtils.trim(line).toString();
                List fields = new TextPattern("").split(trimmed);
                check: {
                    // A threadtime line has at least six fields: date, time, pid, tid, level and
                    // tag; shorter lines are dropped.
                    if (fields.size() >= 6) {
                        String level = (String) fields.get(4);
                        String tag = StringUtils.trim(StringUtils.substringBefore((String) fields.get(5), ':')).toString();
                        boolean ownProcess;
                        if (pidString != null && Compare.areEqual(fields.get(2), pidString)) {
                            ownProcess = true;
                        } else {
                            ownProcess = false;
                        }
                        if (ownProcess) {
                            if (Compare.areEqual(level, "") || Compare.areEqual(level, "")) {
                                break check;
                            }
                            if (Compare.areEqual(level, "") && Compare.areEqual(tag, "IxtaNixBox")) {
                                break check;
                            }
                        }
                        if ((ownProcess || pidPattern == null || !((Pattern) pidPattern.pattern).matcher(line).find()
                                || !DefaultErrors.tags.contains(tag) && !StringUtils.contains(line, packageName))
                                && (!Compare.areEqual(tag, "DEBUG") || !Compare.areEqual(level, "") && !Compare.areEqual(level, ""))
                                && (pidString != null || !StringUtils.contains(line, packageName))) {
                            // Lines that fit none of the kept cases are set to null and left out
                            // of matched.
                            line = null;
                        }
                    } else {
                        line = null;
                    }
                }
                if (line != null) {
                    matched.add(line);
                }
            }
            // Counts repeated lines, keeps only the last of each and marks how often it came.
            KeySelector keyOf = new KeySelector(18);
            LinkedHashMap counts = new LinkedHashMap<>();
            int matchedSize = matched.size();
            int matchedIndex = 0;
            while (matchedIndex < matchedSize) {
                Object line = matched.get(matchedIndex);
                matchedIndex++;
                Object key = keyOf.apply(line);
                Object existing = counts.get(key);
                if (existing == null && !counts.containsKey(key)) {
                    existing = new IntCounter();
                }
                IntCounter counter = (IntCounter) existing;
                counter.count++;
                counts.put(key, counter);
            }
            for (Map.Entry entry : (Set<Map.Entry>) counts.entrySet()) {
                if (entry instanceof ReadOnlyMarker) {
                    RequestText.castError(entry, "kotlin.collections.MutableMap.MutableEntry");
                    throw null;
                }
                // Each counter is replaced by its Integer count, which the labelling step below
                // reads as a Number.
                entry.setValue(((IntCounter) entry.getValue()).count);
            }
            if (counts instanceof ReadOnlyMarker) {
                RequestText.castError(counts, "kotlin.collections.MutableMap");
                throw null;
            }
            int reportIndex = 0;
            NumberedIterable numbered = new NumberedIterable(0, new IteratorSource(3, matched));
            int capacity = AppHolder.mapCapacity(Lists.sizeOrDefault(numbered));
            int initialCapacity = capacity < 16 ? 16 : capacity;
            LinkedHashMap lastIndexByKey = new LinkedHashMap<>(initialCapacity);
            Iterator iterator = numbered.iterator();
            while (true) {
                NumberedIterator numberedIterator = (NumberedIterator) iterator;
                if (!numberedIterator.source.hasNext()) {
                    break;
                }
                NumberedItem entry = numberedIterator.next();
                // Later positions overwrite earlier ones, so the map ends with the last position
                // of each key.
                lastIndexByKey.put(keyOf.apply(entry.item), entry.position);
            }
            ArrayList unique = new ArrayList<>();
            NumberedIterator walker = new NumberedIterator(matched.iterator());
            while (walker.source.hasNext()) {
                Object next = walker.next();
                NumberedItem entry = (NumberedItem) next;
                Integer lastIndex = (Integer) lastIndexByKey.get(keyOf.apply(entry.item));
                int position = entry.position;
                // Only the last occurrence of each key is kept, in the original order: one key
                // seen at positions 2, 5 and 9 keeps only the line at 9.
                if (lastIndex == null || lastIndex.intValue() != position) {
                    continue;
                }
                unique.add(next);
            }
            ArrayList labelled = new ArrayList<>(Lists.sizeOrDefault(unique));
            int uniqueSize = unique.size();
            int uniqueIndex = 0;
            while (uniqueIndex < uniqueSize) {
                Object next = unique.get(uniqueIndex);
                uniqueIndex++;
                String line = (String) ((NumberedItem) next).item;
                Object count = counts.get(keyOf.apply(line));
                int repeats = ((Number) count).intValue();
                // A line seen more than once gets its count added, for example 3 for the key
                // above.
                if (repeats > 1) {
                    line = line + "" + repeats + ")";
                }
                labelled.add(line);
            }
            // Only the last 40 distinct lines go into the report.
            List lastLines = Lists.takeLast(40, labelled);
            if (lastLines.isEmpty()) {
                logProblem(null, "exit: process " + pid + " ended with no crash report (" + source + " shows nothing)");
                return;
            }
            List errorTags = DefaultErrors.tags;
            ArrayList wrapped = DefaultErrors.wrap("exit: process " + pid + " ended (" + source + "): ",
                    Lists.joinToString(lastLines, "\n", null, 62), true);
            int wrappedSize = wrapped.size();
            while (reportIndex < wrappedSize) {
                Object line = wrapped.get(reportIndex);
                reportIndex++;
                logProblem(null, (String) line);
            }
        }
    }

    /**
     * Synchronized so that two saves do not write an older snapshot over a newer one; the deque is
     * copied first because other threads keep adding to it.
     */
    public final synchronized void saveErrors() {
        SharedPreferences.Editor editor = this.prefs.edit();
        ArrayList records = new ArrayList<>(this.errors);
        ArrayList jsonList = new ArrayList<>(Lists.sizeOrDefault(records));
        int size = records.size();
        int index = 0;
        while (index < size) {
            Object item = records.get(index);
            index++;
            jsonList.add(((ErrorRecord) item).toJson());
        }
        String json = new JSONArray(jsonList).toString();
        // apply() writes in the background; restartApp makes its own writes with commit().
        editor.putString("pendingErrors", json).apply();
    }

    public final synchronized void savePlays(boolean blocking) {
        SharedPreferences.Editor editor = prefs.edit().putString("pendingPlays", RequestText.toJsonArray(new ArrayList<>(this.plays)));
        // A blocking commit is for use before the process ends, as restartApp does.
        if (blocking) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** Sends the locally changed panel settings to the server. */
    public final void uploadPanelSettings(String token) {
        SharedPreferences prefs = this.prefs;
        String settings = prefs.getString("panelSettings", null);
        if (settings != null) {
            try {
                if (false) {
                    throw (HttpStatusException) null;
                }
                ApiClient client = api;
                Map options = Collections.emptyMap();
                ApiClient.sendRequest(client, "/api/device/settings", token, RequestText.toBody(settings, client.jsonType), null, options, 8);
                // Removed only if no new settings were saved during the request, so a change made
                // meanwhile stays queued for the next upload.
                if (Compare.areEqual(prefs.getString("panelSettings", null), settings)) {
                    prefs.edit().remove("panelSettings").apply();
                }
                requestSync();
            } catch (HttpStatusException exception) {
                int code = exception.code;
                // A 400 means the server rejects these settings, so they are dropped; other HTTP
                // errors keep them for a later upload.
                if (code == 400) {
                    prefs.edit().remove("panelSettings").apply();
                }
                logProblem(null, "settings from Box info: HTTP " + code);
            } catch (Exception e) {
                AppLog.write('W', "panel settings", e);
            }
        }
    }

    /** Adds the orientation to the picture rotation when the display itself was not turned. */
    public final PlayerSettings adjustRotation(PlayerSettings settings) {
        RotationMode mode = rotationMode;
        String orientation = settings.orientation;
        Integer quarterTurns;
        switch (orientation) {
            case "normal":
                quarterTurns = 0;
                break;
            case "opposite":
                quarterTurns = 2;
                break;
            case "left":
                quarterTurns = 3;
                break;
            case "right":
                quarterTurns = 1;
                break;
            default:
                quarterTurns = null;
                break;
        }
        if (quarterTurns != null) {
            int turns = quarterTurns;
            // The orientation is added only in APP or FAILED mode; with SYSTEM the display is
            // already turned, and with null no mode has been set, so the settings come back
            // unchanged.
            if (mode != null && mode != RotationMode.SYSTEM) {
                // Quarter turns become degrees and are added to the existing rotation mod 360:
                // left (270) plus 180 gives 90.
                return PlayerSettings.copy(settings, (turns * 90 + settings.rotation) % 360, 0, false, 4093);
            }
        }
        return settings;
    }

    /**
     * The start-up of the process, run once by App.onCreate after the controller is made: brings
     * back the queued problems and plays, keeps crashes for the next start's report, and starts the
     * start-up work, the tick (every 5 s), the frame watchdog (every 15 s) and the main-thread
     * freeze watchdog.
     */
    public final void start() {
        // Restored first, so the saved entries come before any new ones.
        restoreQueues();
        final File crashFile = new File(app.getFilesDir(), "crash.txt");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The crash is written to crash.txt and then handed to the previous handler, which still
        // ends the process as before; collectCrashLogs reads this file on the next start.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try (java.io.PrintWriter out = new java.io.PrintWriter(crashFile, "UTF-8")) {
                out.println("thread " + thread.getName() + ":");
                error.printStackTrace(out);
            } catch (Throwable ignored) {
                // The crash is still reported through logcat on the next start.
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        worker.execute(new BackgroundStepRunnable(this, 0));
        // The first tick runs after 1 s and then 5 s after each run ends; the watchdog first runs
        // after 15 s and then 15 s after each run.
        scheduler.scheduleWithFixedDelay(new BackgroundStepRunnable(this, 13), 1L, 5L, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(new BackgroundStepRunnable(this, 14), 15L, 15L, TimeUnit.SECONDS);
        FreezeWatchTask.start(this);
    }

    /** Reads back the problems and plays that were not sent before the last run ended. */
    private void restoreQueues() {
        try {
            JSONArray savedErrors = new JSONArray(prefs.getString("pendingErrors", "[]"));
            // A bad entry stops the loop, and the entries added before it stay in the deque.
            for (int i = 0; i < savedErrors.length(); i++) {
                errors.add(ErrorRecord.fromJson(savedErrors.getJSONObject(i)));
            }
        } catch (JSONException e) {
            AppLog.write('W', "pending errors unreadable", e);
        }
        try {
            JSONArray savedPlays = new JSONArray(prefs.getString("pendingPlays", "[]"));
            for (int i = 0; i < savedPlays.length(); i++) {
                plays.add(LogEntry.fromJson(savedPlays.getJSONObject(i)));
            }
        } catch (JSONException e) {
            AppLog.write('W', "pending plays unreadable", e);
        }
    }

    public final void requestSync() {
        // Returns at once while an earlier sync is still marked busy, so no second sync is queued.
        if (busy) {
            return;
        }
        busy = true;
        worker.execute(new BackgroundStepRunnable(this, 10));
    }

    /**
     * The cast to T is unchecked, so any Throwable is thrown as it is, checked or not. The
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
