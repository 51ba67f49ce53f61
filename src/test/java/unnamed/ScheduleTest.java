package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;
import com.ixtanix.box.ServerApp;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The power schedule (turn-off), rotation, volume and status dots from the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApp.class)
public class ScheduleTest {

    @After
    public void tearDown() throws Exception {
        ServerApp.shutdown();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Pairs with the stand-in server, serves the manifest and starts the player. */
    static MainActivity start(JSONObject manifest) throws Exception {
        Files.write(ServerApp.data("manifest.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(ServerApp.data("paired").toPath(), "lobby".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the manifest", () -> App.boxState.scheduleStore.current != null);
        return activity;
    }

    static JSONObject lastPosted(String suffix) throws Exception {
        File[] posted = ServerApp.data("posted").listFiles((dir, name) -> name.endsWith(suffix));
        if (posted == null || posted.length == 0) {
            return null;
        }
        java.util.Arrays.sort(posted);
        return new JSONObject(new String(Files.readAllBytes(posted[posted.length - 1].toPath()), StandardCharsets.UTF_8));
    }

    private static long at(String zone, String local) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.parse(local).getTime();
    }

    private static TurnOffConfig config(String zone, String windows) throws Exception {
        return TurnOffConfig.fromJson(new JSONObject("{\"windows\":" + windows + "}"), zone);
    }

    /** The job: a window covering now blanks the screen and sets the wake alarm; its end brings the picture back. */
    @Test
    public void turnOffWindowBlanksTheScreenUntilTheWakeAlarm() throws Exception {
        long now = System.currentTimeMillis();
        long minute = now / 60_000 * 60_000;
        // The window ends on the first whole minute at least 25 s away (time to pair and start).
        long end = (now + 25_000 + 59_999) / 60_000 * 60_000;
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.ROOT);
        hm.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject manifest = new JSONObject().put("version", "v1").put("timezone", "UTC")
                .put("turnOff", new JSONObject().put("sleepDisplay", true).put("windows", new org.json.JSONArray()
                        .put(new JSONObject().put("from", hm.format(new Date(minute - 60_000))).put("to", hm.format(new Date(end))))));
        MainActivity activity = start(manifest);
        BoxController box = App.boxState;
        waitFor("the black cover", () -> box.screenOff && activity.message.getVisibility() == View.VISIBLE);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.GONE, activity.dots.getVisibility());
        assertEquals("blank", box.screenState); // no root here, so the display is blanked, not put to sleep

        ShadowAlarmManager alarms = shadowOf((AlarmManager) box.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm wake = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals("com.ixtanix.box.WakeReceiver")) {
                wake = alarm;
            }
        }
        assertTrue("wake alarm at the window's end", wake != null && Math.abs(wake.triggerAtTime + box.clockOffset - end) < 5_000);
        waitFor("a heartbeat with the screen off", () -> {
            try {
                JSONObject beat = lastPosted("-heartbeat.json");
                return beat != null && beat.getJSONObject("display").getBoolean("off");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // The box's clock is the wall clock here: wait for the window's end, then the alarm rings.
        while (System.currentTimeMillis() <= end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        alarms.fireAlarm(wake);
        waitFor("the picture back", () -> !box.screenOff && activity.message.getVisibility() == View.GONE);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** offUntil: windows past midnight, in the manifest's zone, by weekday, and joined when they meet. */
    @Test
    public void offUntilFollowsMidnightZonesDaysAndJoins() throws Exception {
        String ny = "America/New_York";
        TurnOffConfig night = config(ny, "[{\"from\":\"22:00\",\"to\":\"07:00\"}]");
        assertEquals((Long) at(ny, "2026-03-11 07:00"), night.offUntil(at(ny, "2026-03-10 23:30")));
        assertEquals((Long) at(ny, "2026-03-11 07:00"), night.offUntil(at(ny, "2026-03-11 06:59")));
        assertNull(night.offUntil(at(ny, "2026-03-11 07:00")));
        assertNull(night.offUntil(at(ny, "2026-03-10 21:59")));
        // The same instant read in another zone: 18:30 in New York is 22:30 in London.
        assertNull(night.offUntil(at(ny, "2026-03-10 18:30")));
        assertEquals((Long) at("Europe/London", "2026-03-11 07:00"),
                config("Europe/London", "[{\"from\":\"22:00\",\"to\":\"07:00\"}]").offUntil(at(ny, "2026-03-10 18:30")));
        // A window that starts on Friday (5) still covers Saturday's early hours, but not Saturday night.
        TurnOffConfig friday = config(ny, "[{\"days\":[5],\"from\":\"22:00\",\"to\":\"07:00\"}]");
        assertEquals((Long) at(ny, "2026-03-14 07:00"), friday.offUntil(at(ny, "2026-03-14 03:00")));
        assertNull(friday.offUntil(at(ny, "2026-03-14 23:00")));
        // Across the spring-forward night (8 March 2026 in New York) the end is still 07:00 local.
        assertEquals((Long) at(ny, "2026-03-08 07:00"), night.offUntil(at(ny, "2026-03-07 23:00")));
        // Windows that meet are followed to the last end; equal times mean the whole day.
        TurnOffConfig joined = config("UTC", "[{\"from\":\"20:00\",\"to\":\"24:00\"},{\"from\":\"00:00\",\"to\":\"06:00\"}]");
        assertEquals((Long) at("UTC", "2026-03-11 06:00"), joined.offUntil(at("UTC", "2026-03-10 21:00")));
        TurnOffConfig allDay = config("UTC", "[{\"days\":[2],\"from\":\"08:00\",\"to\":\"08:00\"}]");
        assertEquals((Long) at("UTC", "2026-03-11 08:00"), allDay.offUntil(at("UTC", "2026-03-10 09:00")));
    }

    /** The job: volume through AudioManager, the picture turned by the app without root, dots by dotsMode. */
    @Test
    public void settingsSetVolumeTurnThePictureAndHideTheDots() throws Exception {
        JSONObject manifest = new JSONObject().put("version", "v2").put("settings", new JSONObject()
                .put("volume", 40).put("orientation", "left").put("rotation", 0).put("dotsMode", "off"));
        MainActivity activity = start(manifest);
        BoxController box = App.boxState;
        waitFor("the rotation mode", () -> box.rotationMode != null);
        AudioManager audio = (AudioManager) box.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(Math.round(40 * audio.getStreamMaxVolume(3) / 100.0F), audio.getStreamVolume(3));
        assertTrue(box.volumeApplied);
        assertEquals(RotationMode.APP, box.rotationMode);
        assertEquals(270, box.adjustRotation(box.scheduleStore.current.settings).rotation);
        waitFor("the dots hidden", () -> activity.dots.getVisibility() == View.GONE);

        // Muted goes to 0; the same volume again is not applied twice.
        box.applyVolume(PlayerSettings.copy(box.scheduleStore.current.settings, 0, 40, true, 4071));
        assertEquals(0, audio.getStreamVolume(3));
        audio.setStreamVolume(3, 5, 0);
        box.applyVolume(PlayerSettings.copy(box.scheduleStore.current.settings, 0, 40, true, 4071));
        assertEquals(5, audio.getStreamVolume(3));
    }
}
