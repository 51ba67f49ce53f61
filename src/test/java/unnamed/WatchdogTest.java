/*
 * Robolectric tests that drive the player's watchdogs and restart path through App.boxState. Each
 * test moves the shadowed clock or main looper by set amounts and then checks the outcome.
 * Outcomes are read from error records, counted by message prefix, from the RestartActivity
 * intent, and from the "box" shared preferences. CrashedApp seeds a crash file and a pending
 * restart reason before the app starts. tearDown resets the killed-process marks and shuts
 * ServerApp down, so no test sees the previous one's restart.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;
import com.ixtanix.box.RestartActivity;
import com.ixtanix.box.ServerApp;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

/** The frame and freeze watchdogs, the wedged-decoder restart, the crash report, restart and keep-on-top. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApp.class)
public class WatchdogTest {
    /**
     * The shared start of the wedged-decoder messages; the tests append the outcome, a restart or
     * a skip within the hour.
     */
    static final String WEDGED = "videos: different files showed no picture on any engine; ";

    /** A run that left crash.txt and a restart reason behind. */
    public static class CrashedApp extends ServerApp {
        @Override
        public void onCreate() {
            // Written before super.onCreate at the end, so the app's own start already finds a
            // crash left by a run that never happened.
            try {
                Files.write(new File(getFilesDir(), "crash.txt").toPath(), "thread main:\nIllegalStateException: boom".getBytes());
            } catch (java.io.IOException e) {
                // onCreate cannot throw a checked exception, so a failed write is rethrown
                // unchecked and fails the test at once.
                throw new IllegalStateException(e);
            }
            // commit() writes synchronously, so the reason is stored before super.onCreate reads
            // the preferences.
            getSharedPreferences("box", Context.MODE_PRIVATE).edit().putString("pendingError", "restart command").commit();
            super.onCreate();
        }
    }

    @After
    public void tearDown() throws Exception {
        // The killed-process list is static shadow state; without clearing it, the next test's
        // assertRestarted could pass on an old kill.
        ShadowProcess.clearKilledProcesses();
        ServerApp.shutdown();
    }

    private static int problems(String start) {
        // Counts records whose message starts with the prefix, so one call can match a whole
        // family of messages or one exact text.
        return (int) App.boxState.errors.stream().filter(r -> ((ErrorRecord) r).toJson().optString("message").startsWith(start)).count();
    }

    /** The restart went through RestartActivity, with the reason kept for the next start. */
    private static Intent assertRestarted(String why) throws InterruptedException {
        BoxController box = App.boxState;
        ServerApp.waitFor("the restart", () -> ShadowProcess.wasKilled(Process.myPid())); // restartApp's last step
        // Cleared at once, so a second assertRestarted in the same test waits for a new kill, not
        // this one.
        ShadowProcess.clearKilledProcesses();
        Intent started = shadowOf(box.app).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Process.myPid(), started.getIntExtra("pid", -1));
        assertEquals(why, box.prefs.getString("pendingError", null));
        assertNull("no run mark: the next start reports no crash", box.prefs.getString("run", null));
        return started;
    }

    /** The job and its rules: 2 min with no new frame recreates the screen, the second stall restarts the app. */
    @Test
    public void frameWatchdogRecreatesThenRestarts() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        BoxController box = App.boxState;
        // Waits until a pair code is stored, so startup has run before the watchdog pass is driven
        // by hand.
        ServerApp.waitFor("the pair code", () -> box.prefs.getString("pairCode", null) != null);
        MediaItem2 video = new MediaItem2("clip", "video", "", "", 0L, 0L, null, "", 0, "", null, 0);
        // Background step 14 is run directly after each clock move, so the check happens at exact
        // times rather than on its own schedule.
        Runnable pass = new BackgroundStepRunnable(box, 14);
        first.requireLoop().shown(video); // the player's frame notice
        // 119 s is under the 2 min limit, so the first pass must record nothing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(119));
        pass.run();
        assertEquals(0, problems("watchdog"));
        // Two more seconds make 121 s since the last frame, which is over the limit, so this pass
        // recreates the screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        pass.run();
        ServerApp.waitFor("a new screen", () -> box.activity != null && box.activity != first);
        assertEquals(1, problems("watchdog: no new frame for 2 min, recreating screen"));
        box.activity.requireLoop().shown(video);
        // A new frame notice resets the count, and a second 121 s stall then restarts the app.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        pass.run();
        assertRestarted("watchdog: still stalled after recreate, restarting app");
    }

    /** The job: a main thread that does not answer for 5 s is reported, once per freeze. */
    @Test
    public void freezeWatchdogReportsEachFreezeOnce() throws Exception {
        String freeze = "freeze: the player's main thread did not respond for";
        for (int n = 1; n <= 2; n++) {
            // Two seconds of real time let the ping loop get answers, so the next gap starts from
            // a responsive thread.
            long answered = System.nanoTime() + 2_000_000_000L;
            ServerApp.waitFor("two seconds of answered pings", () -> System.nanoTime() > answered);
            // A 6 s jump of the shadowed clock is over the 5 s limit, so the watchdog sees one
            // freeze.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            // Polls for up to 10 s of real time for the n-th report.
            for (long end = System.nanoTime() + 10_000_000_000L; problems(freeze) < n; Thread.sleep(50)) {
                assertTrue("no freeze report", System.nanoTime() < end);
            }
            // After 2.5 s more, the count must still be n, so the same freeze is not reported
            // again.
            Thread.sleep(2_500);
            assertEquals(n, problems(freeze));
        }
    }

    /** The job and its gate: wedged decoders restart the app at most once an hour, through RestartActivity. */
    @Test
    public void wedgedDecodersRestartAtMostOncePerHour() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BoxController box = App.boxState;
        Holder wedged = activity.requireLoop().wedged;
        wedged.invoke();
        assertRestarted(WEDGED + "restarting the app to free the video decoders");
        // Within the hour of the first restart, a second wedge only records a skip and starts
        // nothing.
        wedged.invoke();
        assertNull(shadowOf(box.app).getNextStartedActivity());
        assertEquals(1, problems(WEDGED + "restarted for this within the hour"));
        // Puts the last restart 3,600,001 ms back, just over an hour, so the gate opens again.
        box.prefs.edit().putLong("wedgedAt", System.currentTimeMillis() - 3_600_001L).commit();
        wedged.invoke();
        assertRestarted(WEDGED + "restarting the app to free the video decoders");
        // A last restart 10 min in the future, as when the clock is set back, must not hold the
        // gate shut.
        box.prefs.edit().putLong("wedgedAt", System.currentTimeMillis() + 600_000L).commit(); // clock set back
        wedged.invoke();
        Intent restart = assertRestarted(WEDGED + "restarting the app to free the video decoders");

        // Replays the restart intent, which should start MainActivity in a new task and finish
        // itself.
        RestartActivity relaunch = Robolectric.buildActivity(RestartActivity.class, restart).create().get();
        Intent player = shadowOf(relaunch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(relaunch.isFinishing() && (player.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The job: crash.txt and the restart reason of the last run are reported and sent; a new crash writes crash.txt. */
    @Test
    @Config(application = CrashedApp.class)
    public void crashOfTheLastRunIsReported() throws Exception {
        File crash = new File(App.boxState.app.getFilesDir(), "crash.txt");
        // Waits for both the crash record and the removal of crash.txt, so the file is consumed
        // once.
        ServerApp.waitFor("the crash report", () -> problems("crash: ") > 0 && !crash.exists());
        assertEquals(1, problems("restart: restart command"));
        // Marks the box as paired, so heartbeats carrying the errors are sent.
        Files.write(ServerApp.data("paired").toPath(), new byte[0]);
        ServerApp.waitFor("a heartbeat", () -> ScheduleTest.heartbeat("errors") != null);
        String sent = ScheduleTest.heartbeat("errors").getJSONArray("errors").toString();
        assertTrue(sent, sent.contains("boom") && sent.contains("restart: restart command"));

        // An uncaught exception on another thread must overwrite crash.txt, headed with that
        // thread's name.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("second boom");
        }, "worker-x");
        thread.start();
        thread.join();
        String text = new String(Files.readAllBytes(crash.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("thread worker-x:") && text.contains("second boom"));
    }

    /** The job: leaving the player brings it back after 15 s, unless keepOnTop is off or the box is away. */
    @Test
    public void leavingThePlayerBringsItBack() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        BoxController box = App.boxState;
        screen.pause().stop();
        // 14 s after leaving is under the 15 s delay, so state must still be 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(0, box.state);
        // Two seconds more pass the delay: state 1 and retrying, with MainActivity started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(box.state == 1 && box.retrying);
        assertEquals(MainActivity.class.getName(), shadowOf(box.app).getNextStartedActivity().getComponent().getClassName());

        screen.start().resume();
        // With keepOnTop off, 16 s away from the player must bring nothing back.
        box.prefs.edit().putBoolean("keepOnTop", false).commit();
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(0, box.state);

        box.prefs.edit().putBoolean("keepOnTop", true).commit();
        screen.start().resume();
        JSONObject adb = box.adbReport;
        // While away, even 60 s off the player must bring nothing back.
        box.startAway(); // settings opened from the panel
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, box.state);
        screen.start().resume();
        assertFalse(box.isAway());
        // The ADB report is compared by reference, so any fresh read on return ends the wait.
        ServerApp.waitFor("the ADB state read again on return", () -> box.adbReport != adb);
    }
}
