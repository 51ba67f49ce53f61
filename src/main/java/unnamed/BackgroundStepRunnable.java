package unnamed;

import android.content.Intent;

import com.ixtanix.box.MainActivity;

/**
 * The controller's steps, chosen by kind. Where each runs is up to the caller (main thread, worker,
 * scheduler or a thread of its own):
 * 0 start-up work: root check, how the last run ended, ADB state, settings of the saved manifest,
 *   first manifest refresh (worker);
 * 2 back early from an away period: ADB state again, heartbeat soon;
 * 3 recreate the screen (frame watchdog, main thread);
 * 4 power-schedule wake alarm: turn the screen on or off;
 * 5 the rotation mode changed: redraw the page (main thread);
 * 6 something changed: refresh the screen (main thread);
 * 7 download the files of upcoming schedules;
 * 8 upload the log file;
 * 9 bring the player back to the front (main thread), 15 its retry;
 * 10 manifest refresh: fetch, download, commit, apply (worker);
 * 11 five minutes after an away period started: bring the player back if it is not on screen;
 * 12 upload the panel settings;
 * 13 one tick of the controller (scheduler); 14 one pass of the frame watchdog (scheduler).
 */
public final class BackgroundStepRunnable implements Runnable {
    /** Bring-back tries before giving up until the player is on screen again. */
    public static final int MAX_BRING_BACK = 10;

    public final BoxController controller;
    public final int kind;

    public BackgroundStepRunnable(BoxController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        BoxController box = controller;
        switch (kind) {
            case 0:
                startUp(box);
                return;
            case 2:
                box.reportAdbStatus();
                box.wakeAttempt = 0L;
                return;
            case 3: {
                MainActivity activity = box.activity;
                if (activity != null) {
                    activity.recreate();
                }
                return;
            }
            case 4:
                box.updateTurnOff();
                return;
            case 5: {
                MainActivity activity = box.activity;
                if (activity != null) {
                    activity.lastPage = null;
                    activity.refreshState();
                }
                return;
            }
            case 6: {
                MainActivity activity = box.activity;
                if (activity != null) {
                    activity.refreshState();
                }
                return;
            }
            case 7:
                try {
                    box.refreshSchedules();
                } catch (Exception e) {
                    box.logProblem(null, "upcoming schedules: " + e.getMessage());
                }
                return;
            case 8:
                BoxController.runSafely(new BoxTaskDispatcher(box, 15));
                return;
            case 9:
                bringBack(box);
                return;
            case 10:
                refresh(box);
                return;
            case 11:
                if (!box.isAway() && box.activity == null) {
                    bringBack(box);
                }
                return;
            case 12: {
                String token = box.getDeviceToken();
                if (token != null) {
                    box.uploadPanelSettings(token);
                }
                return;
            }
            case 13:
                guarded(new BoxTaskDispatcher(box, 10), "tick");
                return;
            case 14:
                guarded(new BoxTaskDispatcher(box, 12), "frame watchdog");
                return;
            case 15:
                box.retrying = false;
                bringBack(box);
                return;
            default:
                throw new IllegalStateException("no background step of kind " + kind);
        }
    }

    /** Runs a periodic step so that nothing it throws cancels the schedule. */
    private static void guarded(Holder step, String name) {
        try {
            BoxController.runSafely(step);
        } catch (Throwable e) {
            AppLog.write('E', name + " failed", e);
        }
    }

    private static void startUp(BoxController box) {
        box.rootAllowed = RootShell.INSTANCE.command() != null;
        // Read before markRun overwrites it: how the previous process ended.
        String run = box.prefs.getString("run", null);
        box.markRun();
        String pendingError = box.prefs.getString("pendingError", null);
        if (pendingError != null) {
            box.prefs.edit().remove("pendingError").apply();
            box.logProblem(null, "restart: " + pendingError);
        }
        try {
            box.collectCrashLogs(run);
        } catch (Exception e) {
            AppLog.write('W', "crash report", e);
        }
        box.reportAdbStatus();
        Manifest manifest = box.scheduleStore.current;
        if (manifest != null) {
            box.updateTurnOff();
            box.applyRotation(manifest.settings);
            box.applyVolume(manifest.settings);
        }
        box.notifyChanged();
        if (box.getDeviceToken() != null) {
            box.requestSync();
        }
    }

    /** Starts the player again unless it is on screen, leaving on purpose, or away. */
    private static void bringBack(BoxController box) {
        if (box.activity != null || box.exiting || box.isAway() || !box.prefs.getBoolean("keepOnTop", true)
                || box.prefs.getBoolean("userExit", false)) {
            return;
        }
        box.state++;
        try {
            box.app.startActivity(new Intent(box.app, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            AppLog.write('I', "screen: bringing the player back (try " + box.state + ")", null);
        } catch (RuntimeException e) {
            AppLog.write('W', "screen: cannot bring the player back", e);
        }
        // MainActivity.onStart clears retrying and state; until then try again now and then.
        if (!box.retrying) {
            if (box.state < MAX_BRING_BACK) {
                box.retrying = true;
                box.mainHandler.postDelayed(new BackgroundStepRunnable(box, 15), 30000L);
            } else {
                box.logProblem(null, "screen: the player did not come back after " + box.state + " tries");
            }
        }
    }

    /** Fetches the manifest, downloads its files, commits it and applies its settings. */
    private static void refresh(BoxController box) {
        try {
            String token = box.getDeviceToken();
            if (token == null) {
                return;
            }
            String text = ApiClient.sendRequest(box.api, "/api/device/manifest", token, null, null, null, 24);
            Manifest manifest = Checks.parse(text);
            boolean committed = box.scheduleStore.save(manifest);
            if (committed) {
                // Turn-off first: a rotation change redraws the page, which must not flash content
                // inside an off window.
                box.updateTurnOff();
                box.applyRotation(manifest.settings);
                box.applyVolume(manifest.settings);
                // Refreshes the screen, then prunes files that no manifest needs.
                box.mainHandler.post(new CacheCleanupTask(box, manifest, 0));
                AppLog.write('I', "manifest: " + manifest.version + " is current", null);
            } else {
                AppLog.write('W', "manifest: " + manifest.version + " is missing files; keeping the current one", null);
            }
        } catch (Exception e) {
            if (e instanceof HttpStatusException) {
                box.logProblem(null, "manifest: HTTP " + ((HttpStatusException) e).code);
            } else if (e instanceof InsufficientSpaceException) {
                box.logProblem(null, e.getMessage());
            } else {
                box.logProblem(null, "manifest: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            }
        } finally {
            box.busy = false;
        }
    }
}
