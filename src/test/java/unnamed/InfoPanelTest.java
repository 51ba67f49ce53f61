/*
 * Drives MainActivity under Robolectric and checks the box panel it opens: which keys show and
 * hide it, the texts it shows, the volume and orientation controls, the update check, the action
 * buttons, PIN gating and the settings upload. Most tests first call start, which writes the
 * server's paired and manifest.json data files, builds the activity and waits until App.boxState
 * holds a manifest. Helpers then press keys, find buttons by the start of their text, move the
 * main looper's clock forward and read the posts the server recorded. Timers on the main looper,
 * such as the auto-hide and the PIN lockout, move only as far as a test idles.
 */
package unnamed;

import static com.ixtanix.box.ServerApp.waitFor;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;
import com.ixtanix.box.RestartActivity;
import com.ixtanix.box.ServerApp;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** The box panel (BoxInfoOverlay) as MainActivity opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApp.class)
public class InfoPanelTest {
    /** The hash is sha256("s4lt:2468"), computed outside the app, in upper case. */
    static final String PIN = "\"pin\":{\"salt\":\"s4lt\",\"hash\":\"4C62B05BB0B031BC35EE612F72F93DFD76BCEE6260103D9B4A5CE93B258D317A\"}";
    /**
     * The remote digits the tests type as the accepted PIN, matching the salted hash in PIN.
     */
    static final int[] RIGHT_PIN = {KEYCODE_2, KEYCODE_4, KEYCODE_6, KEYCODE_8};
    /**
     * The label uses U+2011, a non-breaking hyphen, and find compares text with startsWith, so a
     * plain hyphen here would find no button.
     */
    static final String WIFI = "Wi\u2011Fi settings";

    /**
     * Set by start and read by the key, button and click helpers, so tests that skip start must
     * not use those helpers.
     */
    MainActivity activity;
    BoxController box;
    BoxInfoOverlay panel;

    @After
    public void tearDown() throws Exception {
        ServerApp.shutdown();
    }


    /**
     * Runs the main looper's tasks due within ms, moving its clock forward; delayed posts such as
     * the auto-hide fire only through this.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Replaces the named file under ServerApp.data with the text as UTF-8; the server reads these
     * files to shape its answers.
     */
    static void write(String name, String text) throws Exception {
        Files.write(ServerApp.data(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Pairs the box with a server whose manifest has these fields, and waits for that manifest. */
    void start(String fields) throws Exception {
        // Both files are written before the activity is built, so the sync that start-up triggers
        // already finds them.
        write("paired", "s1");
        write("manifest.json", "{\"version\":\"v1\",\"screen\":\"Lobby\",\"workspace\":\"Hotel\"," + fields + "}");
        // setup() takes the activity through create, start and resume, so panel exists when it is
        // read below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        box = App.boxState;
        panel = activity.panel;
        // The manifest arrives off the main thread, so the test polls for it instead of asserting
        // at once.
        waitFor("the manifest", () -> box.scheduleStore.current != null);
    }

    /** Serves a new manifest version and waits until the box has it. */
    void serve(String version, String settings) throws Exception {
        write("manifest.json", "{\"version\":\"" + version + "\",\"settings\":" + settings + "}");
        waitFor("manifest " + version, () -> {
            // Each poll asks for a sync, so the new version is fetched without waiting for the
            // scheduled tick.
            box.requestSync();
            return version.equals(box.scheduleStore.current.version);
        });
    }

    /** Remote keys, each pressed and released. */
    void key(int... codes) {
        for (int code : codes) {
            activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
            // Lets handlers posted by the key run before the next key is sent.
            idle(10);
        }
    }

    /** The button whose text starts with text, or null. */
    static Button find(View view, String text) {
        // Depth-first, in child order; the loop stops at the first match, so find(panel, "Can't
        // reach") returns the "Can't reach the server" button.
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(text)) {
            return (Button) view;
        }
        Button found = null;
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    Button button(String text) {
        // Fails with the missing text rather than a NullPointerException at the click.
        Button found = find(panel, text);
        assertNotNull("no button " + text, found);
        return found;
    }

    void click(String text) {
        button(text).performClick();
        // Lets the UI updates the click posted run before the test reads the panel.
        idle(10);
    }

    /** Every text the view shows, in order, each followed by '|'. */
    static String texts(View view) {
        // A Button is a TextView, so button labels appear too: a volume row gives
        // "Volume|−|40|+|".
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The next activity the app started with this action or component, skipping others. */
    static Intent started(String actionOrComponent) {
        Intent intent;
        // Started intents are consumed as they are read, so one skipped here cannot be found by a
        // later call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // A component compares by its toString; an intent without one gives "null", which
            // matches no argument used here.
            if (actionOrComponent.equals(intent.getAction()) || actionOrComponent.equals(intent.getComponent() + "")) {
                return intent;
            }
        }
        return null;
    }

    /** Waits until the app's latest post to /api/device/settings contains this JSON text. */
    static void waitForUpload(String json) throws Exception {
        waitFor("an upload of " + json, () -> {
            // The last file after sorting by name is taken as the newest post.
            File[] files = ServerApp.data("posted").listFiles((d, n) -> n.endsWith("-settings.json"));
            // Sorts an empty array when the folder is missing; the return still checks files for
            // null.
            Arrays.sort(files == null ? new File[0] : files);
            try {
                return files != null && files.length > 0
                        && new String(Files.readAllBytes(files[files.length - 1].toPath()), StandardCharsets.UTF_8).contains(json);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Menu, Back and a long Centre open the panel at the content's rotation, showing the box; keys keep it up. */
    @Test
    public void keysOpenThePanelShowingTheBoxAndCloseIt() throws Exception {
        start("\"settings\":{\"orientation\":\"normal\",\"rotation\":90,\"volume\":40,\"startOnPower\":true}");
        // A nonzero stateSince is taken as a sign that a heartbeat has run.
        waitFor("a heartbeat", () -> box.stateSince > 0);
        key(KEYCODE_MENU);
        assertTrue(panel.getShowing());
        assertEquals(90, panel.rotation);
        // The panel turns its first child by the manifest's rotation, not the whole overlay.
        assertEquals(90f, panel.getChildAt(0).getRotation(), 0f);
        String shown = texts(panel);
        for (String part : new String[] {"Lobby|Hotel · nothing to play|", "THIS BOX|App|2.0.16 (26)|Box|", "|Android|", "|Screen|",
                "|Memory|", "|Storage|", "|Network|Cellular|Server|Connected · ", "|Running|", "PLAYBACK|Volume|−|40|+|Orientation|",
                "START-UP|✗|Starts after power on|Allow|✗|Comes back by itself if it stops|Allow|✗|Allowed to install updates|Allow|",
                "Check for update|Restart app|" + WIFI + "|Android settings|Use as home screen|Exit ScreenBox|"}) {
            assertTrue(part + " not in " + shown, shown.contains(part));
        }
        assertEquals("Check for update", activity.getWindow().getDecorView().findFocus().getContentDescription());
        // Granting overlay permission and rebuilding flips the first two start-up rows to ✓ and
        // drops their Allow buttons, while the update row keeps ✗ and Allow.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        panel.relayout();
        assertTrue(texts(panel).contains("START-UP|✓|Starts after power on|✓|Comes back by itself if it stops|✗|Allowed to install updates|Allow|"));

        // every key restarts the 30 s auto-hide; a digit with no PIN asked for is no PIN entry
        idle(25_000);
        // At 25 s the key restarts the 30 s timer; 25 s later the panel is still up, and 6 s more
        // makes 31 s since the key, so it hides.
        key(KEYCODE_5);
        idle(25_000);
        assertTrue(panel.getShowing());
        assertEquals("", panel.pinEntry);
        idle(6_000);
        assertFalse(panel.getShowing());

        KeyEvent down = new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER);
        activity.dispatchKeyEvent(down);
        // A repeat of 1 with FLAG_LONG_PRESS at 600 ms stands for holding Centre down.
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 600, 1, FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_DPAD_CENTER));
        assertTrue(panel.getShowing());
        key(KEYCODE_BACK);
        assertFalse(panel.getShowing());
        // Back closes a showing panel and opens a hidden one.
        key(KEYCODE_BACK);
        assertTrue(panel.getShowing());
    }

    /** Volume −/+ shows the level, sets the music stream at once and uploads it through panelSettings; its limits. */
    @Test
    public void volumeStepsAreAppliedSavedAndUploaded() throws Exception {
        start("\"settings\":{\"volume\":40}");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The panel's 0..100 level maps to round(level * max / 100); with a max of 15, 45 gives
        // round(6.75) = 7.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        key(KEYCODE_MENU);
        // the stand-in keeps serving volume 40, which each sync applies again: with no manifest to fetch, none does
        Files.delete(ServerApp.data("manifest.json").toPath());
        // A sync already running could apply volume 40 again after the click, so the test waits
        // for it to end.
        waitFor("no sync running", () -> !box.busy);
        // One step is 5: 40 becomes 45.
        click("+");
        assertTrue(texts(panel).contains("Volume|−|45|+|"));
        assertEquals(Math.round(45 * max / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        waitForUpload("\"volume\":45");
        // Waiting for panelSettings to clear makes the next change a fresh upload rather than a
        // merge into a pending one.
        waitFor("the upload to clear panelSettings", () -> box.prefs.getString("panelSettings", null) == null);
        // Two steps down from 45 give 35.
        click("−");
        click("−");
        assertEquals(Math.round(35 * max / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        waitForUpload("\"volume\":35");

        // the level stays in 0..100, 0 reads "Muted", and a box muted in the console offers no buttons
        panel.volume = 5;
        click("−");
        assertTrue(texts(panel).contains("Volume|−|Muted|+|"));
        waitForUpload("\"volume\":0");
        waitFor("the upload to clear panelSettings", () -> box.prefs.getString("panelSettings", null) == null);
        // At 0 the − step and at 100 the + step change nothing, and nothing is queued for upload.
        click("−");
        panel.volume = 100;
        click("+");
        assertEquals(100, panel.volume);
        assertNull("nothing saved at either end", box.prefs.getString("panelSettings", null));
        // With muted set in the manifest, the rebuilt row shows a note instead of the − and +
        // buttons.
        serve("v2", "{\"muted\":true}");
        panel.relayout();
        assertTrue(texts(panel).contains("Volume|Muted in the console|Orientation"));
        assertNull(find(panel, "+"));
    }

    /** The orientation button moves to the next of PageSizes.orientations, wrapping, and saves and uploads it. */
    @Test
    public void orientationCyclesAndIsSavedAndUploaded() throws Exception {
        start("\"settings\":{\"orientation\":\"landscape\",\"rotation\":0}");
        key(KEYCODE_MENU);
        // Button labels end with two spaces and ▸; the test treats landscape as the first option,
        // so one click lands on index 1.
        click("Landscape  ▸");
        OrientationOption second = PageSizes.orientations.get(1);
        assertEquals(second.label + "  ▸", button(second.label).getText().toString());
        assertTrue(texts(panel).contains("Saved. The screen switches when its content for the new shape is ready."));
        // The upload carries both the option's name and its degrees.
        waitForUpload("\"orientation\":\"" + second.name + "\",\"rotation\":" + second.degrees);

        // from the last option it wraps to the first; one not in the list gets a made-up label and starts at the first
        OrientationOption last = PageSizes.orientations.get(PageSizes.orientations.size() - 1);
        String[][] cases = {{"{\"orientation\":\"" + last.name + "\",\"rotation\":" + last.degrees + "}", last.label},
            {"{\"orientation\":\"left\",\"rotation\":90}", "Left, turned 90°"}};
        for (String[] c : cases) {
            // A version per case makes serve fetch a new manifest each time.
            serve("v-" + c[1], c[0]);
            // Cleared so the assertion sees only the note this click sets.
            panel.saveNote = null;
            panel.relayout();
            click(c[1] + "  ▸");
            // Both cases land on the first option: one by wrapping, the other by starting over.
            assertEquals(PageSizes.orientations.get(0).label, panel.saveNote);
        }
    }

    /** Check for update runs on the worker and shows the answer on the button. */
    @Test
    public void checkForUpdateShowsTheAnswer() throws Exception {
        start("\"settings\":{}");
        key(KEYCODE_MENU);
        Button update = button("Check for update");
        update.performClick();
        // The button reads Checking… straight after the click, before the worker answers.
        assertEquals("Checking…", update.getText().toString());
        waitFor("up to date", () -> "Up to date".equals(update.getText().toString()));
        panel.relayout();
        assertNotNull("the answer survives a rebuild", find(panel, "Up to date"));

        // Stops the scheduled tick so only the button's check talks to the server set below.
        box.scheduler.shutdownNow();
        // Closing the socket when the try ends leaves a local port with nothing listening, so the
        // check cannot connect.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            box.prefs.edit().putString("server", "http://127.0.0.1:" + socket.getLocalPort()).commit();
        }
        // Matched by prefix, as the button now carries the last answer.
        button("Up to date").performClick();
        waitFor("no server", () -> find(panel, "Can't reach the server") != null);
        // With no deviceToken the check answers Not paired yet instead of trying the server.
        box.prefs.edit().remove("deviceToken").commit();
        button("Can't reach").performClick();
        waitFor("not paired", () -> find(panel, "Not paired yet") != null);
    }

    /** Without a PIN the buttons act at once: system screens in away mode, the home alias, restart, exit. */
    @Test
    public void buttonsRunTheirActions() throws Exception {
        start("\"settings\":{}");
        String pkg = activity.getPackageName();
        String[][] screens = {{WIFI, Settings.ACTION_WIFI_SETTINGS}, {"Android settings", Settings.ACTION_SETTINGS},
            {"Allow", Settings.ACTION_MANAGE_OVERLAY_PERMISSION}};
        for (String[] screen : screens) {
            key(KEYCODE_MENU);
            // Cleared each round so isAway holds only because of this click.
            box.prefs.edit().remove("awayUntil").commit();
            click(screen[0]);
            Intent intent = started(screen[1]);
            assertNotNull(screen[1] + " not opened", intent);
            assertFalse(panel.getShowing());
            assertTrue(box.isAway());
            // Only the overlay screen gets a package: URI naming this app.
            assertEquals(screen[0].equals("Allow") ? "package:" + pkg : null, intent.getDataString());
        }

        key(KEYCODE_MENU);
        ComponentName alias = new ComponentName(pkg, pkg + ".HomeAlias");
        PackageManager packages = activity.getPackageManager();
        click("Use as home screen");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(alias));
        // The label switches once the alias is on; turning it off restores DEFAULT, not DISABLED.
        click("Stop using as home screen");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(alias));
        assertNotNull(find(panel, "Use as home screen"));

        // Restart records pendingError, schedules an alarm, starts RestartActivity and kills the
        // process in the shadow.
        click("Restart app");
        assertEquals("restarted from Box info", box.prefs.getString("pendingError", null));
        assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertNotNull(started(new ComponentName(activity, RestartActivity.class).toString()));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Exit sets exiting and userExit, clears guard, and finishes the activity.
        click("Exit");
        assertTrue(box.exiting);
        assertTrue(box.prefs.getBoolean("userExit", false));
        assertFalse(box.prefs.getBoolean("guard", true));
        assertTrue(activity.isFinishing());
        assertFalse(panel.getShowing());
    }

    /**
     * With a PIN, a protected action waits for it: remote digits and Delete type it, a wrong one shows "Wrong PIN",
     * the right one runs the action and holds for the showing; Back leaves the PIN, then the panel.
     */
    @Test
    public void pinGatesProtectedActions() throws Exception {
        start("\"settings\":{\"orientation\":\"landscape\",\"rotation\":0}," + PIN);
        key(KEYCODE_MENU);
        // With a PIN set, the click stores the action in callback and shows the PIN screen instead
        // of opening Wi-Fi settings.
        click(WIFI);
        assertNotNull(panel.callback);
        assertTrue(texts(panel).startsWith("Enter the box PIN|"));
        // Delete removes the 2, leaving "13", shown as two dots above the keypad.
        key(KEYCODE_1, KEYCODE_2, KEYCODE_DEL, KEYCODE_3);
        assertEquals("13", panel.pinEntry);
        assertTrue(texts(panel).contains("|••|1|"));
        // A wrong PIN clears the entry and leaves callback waiting.
        click("OK");
        assertTrue(texts(panel).contains("|Wrong PIN|1|"));
        assertEquals("", panel.pinEntry);
        assertNull(started(Settings.ACTION_WIFI_SETTINGS));
        // The first Back leaves the PIN screen but keeps the panel; the second closes it.
        key(KEYCODE_BACK);
        assertNull("Back leaves the PIN", panel.callback);
        assertTrue(panel.getShowing());
        key(KEYCODE_BACK);
        assertFalse(panel.getShowing());

        key(KEYCODE_MENU);
        // The orientation change is held behind the PIN, so nothing is saved yet.
        click("Landscape");
        assertNull(box.prefs.getString("panelSettings", null));
        key(RIGHT_PIN);
        click("OK");
        assertNull(panel.callback);
        assertEquals(PageSizes.orientations.get(1).label, panel.saveNote);
        assertTrue(panel.getShowing());
        // The right PIN unlocks this showing, so Android settings opens without asking.
        click("Android settings");
        assertNotNull("unlocked for this showing", started(Settings.ACTION_SETTINGS));

        // A fresh showing locks again, so Exit waits for the PIN and does not run.
        key(KEYCODE_MENU);
        click("Exit");
        assertNotNull("a new showing asks again", panel.callback);
        assertFalse(box.exiting);
    }

    /** Five wrong PINs lock the keypad for a minute: keys and digits do nothing until it is over. */
    @Test
    public void fiveWrongPinsLockTheKeypadForAMinute() throws Exception {
        start("\"settings\":{}," + PIN);
        key(KEYCODE_MENU);
        click(WIFI);
        for (int i = 1; i <= 5; i++) {
            key(KEYCODE_7);
            click("OK");
            // The lock message appears only after the fifth wrong try.
            assertEquals(i == 5, texts(panel).contains("Too many wrong tries. Try again in a minute."));
        }
        assertFalse(button("OK").isEnabled());
        assertFalse(button("2").isEnabled());
        // While locked, remote digits are ignored as well as the disabled keypad.
        key(KEYCODE_2);
        assertEquals("", panel.pinEntry);

        // Unlike the auto-hide, keys do not restart the lock: 25 + 25 + 11 s is 61 s, past its
        // minute, and the keys also keep the panel up.
        idle(25_000);
        key(KEYCODE_4);
        idle(25_000);
        key(KEYCODE_6);
        assertEquals("", panel.pinEntry);
        idle(11_000);
        assertTrue(button("OK").isEnabled());
        key(RIGHT_PIN);
        click("OK");
        assertNotNull(started(Settings.ACTION_WIFI_SETTINGS));
    }

    /** The upload drops settings the server refuses with 400 and keeps them for the next try on other errors. */
    @Test
    public void refusedSettingsAreDroppedOthersKept() throws Exception {
        BoxController controller = App.boxState;
        // No activity is built; stopping the scheduler leaves the direct upload as the only caller
        // of the server.
        controller.scheduler.shutdownNow();
        for (int code : new int[] {400, 500}) {
            // A fresh server per code, with one queued answer for the single upload.
            MockWebServer server = new MockWebServer();
            server.enqueue(new MockResponse().setResponseCode(code).setBody("{}"));
            server.start();
            // The trailing slash is stripped so the app's path joins as /api/device/settings.
            controller.prefs.edit().putString("server", server.url("/").toString().replaceAll("/$", ""))
                    .putString("panelSettings", "{\"volume\":30}").commit();
            controller.uploadPanelSettings("tok");
            okhttp3.mockwebserver.RecordedRequest request = server.takeRequest();
            assertEquals("/api/device/settings", request.getPath());
            assertEquals("{\"volume\":30}", request.getBody().readUtf8());
            // A 400 drops the queued settings; a 500 leaves them in place for the next try.
            assertEquals(code == 400 ? null : "{\"volume\":30}", controller.prefs.getString("panelSettings", null));
            server.shutdown();
        }
    }
}
