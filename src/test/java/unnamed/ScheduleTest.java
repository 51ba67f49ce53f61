package unnamed;

import static com.ixtanix.box.ServerApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;
import com.ixtanix.box.ServerApp;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The turn-off schedule, rotation, volume and status dots from the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApp.class)
public class ScheduleTest {
    static final int KEEP_ON = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    @After
    public void tearDown() throws Exception {
        ServerApp.shutdown();
    }


    /** Pairs with the stand-in server, serves the manifest and starts the player. */
    static MainActivity start(String manifest) throws Exception {
        Files.write(ServerApp.data("manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        Files.write(ServerApp.data("paired").toPath(), new byte[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the manifest", () -> App.boxState.scheduleStore.current != null);
        return activity;
    }

    /** The last heartbeat the stand-in server got that has the key, or null. */
    static JSONObject heartbeat(String key) {
        File[] posted = ServerApp.data("posted").listFiles((dir, name) -> name.endsWith("-heartbeat.json"));
        try {
            Arrays.sort(posted);
            JSONObject beat = new JSONObject(new String(Files.readAllBytes(posted[posted.length - 1].toPath()), StandardCharsets.UTF_8));
            return beat.has(key) ? beat : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static SimpleDateFormat format(String zone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format;
    }

    private static Long at(String zone, String local) throws Exception {
        return format(zone, "yyyy-MM-dd HH:mm").parse(local).getTime();
    }

    private static Long offUntil(String zone, String windows, String zoneOfNow, String now) throws Exception {
        return TurnOffConfig.fromJson(new JSONObject("{windows:" + windows + "}"), zone).offUntil(at(zoneOfNow, now));
    }

    /** The job: a window over now blanks the screen and sets the wake alarm, whose ring at the end brings the picture back. */
    @Test
    public void turnOffWindowBlanksTheScreenUntilTheWakeAlarm() throws Exception {
        long now = System.currentTimeMillis();
        long end = (now + 35_000 + 59_999) / 60_000 * 60_000; // a whole minute, time to pair and start
        SimpleDateFormat hm = format("UTC", "HH:mm");
        MainActivity activity = start("{version:'v1',timezone:'UTC',turnOff:{sleepDisplay:true,windows:[{from:'"
                + hm.format(now - 60_000) + "',to:'" + hm.format(end) + "'}]}}");
        BoxController box = App.boxState;
        waitFor("the black cover", () -> box.screenOff && activity.message.getVisibility() == View.VISIBLE);
        assertEquals(0, activity.getWindow().getAttributes().flags & KEEP_ON);
        assertEquals(View.GONE, activity.dots.getVisibility());
        assertEquals("blank", box.screenState); // no root here: blanked, not put to sleep
        ShadowAlarmManager alarms = shadowOf((AlarmManager) box.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm wake = alarms.getScheduledAlarms().stream().filter(a -> shadowOf(a.operation)
                .getSavedIntent().getComponent().getClassName().endsWith(".WakeReceiver")).findFirst().get();
        assertTrue(Math.abs(wake.triggerAtTime + box.clockOffset - end) < 5_000);
        waitFor("a heartbeat with the screen off", () -> heartbeat("display") != null
                && heartbeat("display").optJSONObject("display").optBoolean("off"));

        while (System.currentTimeMillis() <= end) { // the box's clock is the wall clock here
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        alarms.fireAlarm(wake);
        waitFor("the picture back", () -> !box.screenOff && activity.message.getVisibility() == View.GONE);
        assertEquals(KEEP_ON, activity.getWindow().getAttributes().flags & KEEP_ON);
    }

    /** offUntil: past midnight, in the manifest's zone, by weekday, over a clock change, and joined windows. */
    @Test
    public void offUntilFollowsMidnightZonesDaysAndJoins() throws Exception {
        String ny = "America/New_York", night = "[{from:'22:00',to:'07:00'}]";
        assertEquals(at(ny, "2026-03-11 07:00"), offUntil(ny, night, ny, "2026-03-10 23:30"));
        assertNull(offUntil(ny, night, ny, "2026-03-11 07:00"));
        assertEquals(at("Europe/London", "2026-03-11 07:00"), offUntil("Europe/London", night, ny, "2026-03-10 18:30"));
        String friday = "[{days:[5],from:'22:00',to:'07:00'}]";
        assertEquals(at(ny, "2026-03-14 07:00"), offUntil(ny, friday, ny, "2026-03-14 03:00"));
        // 8 March 2026: New York's clocks go forward at 02:00; the window still ends at 07:00 local.
        assertEquals(at(ny, "2026-03-08 07:00"), offUntil(ny, night, ny, "2026-03-07 23:00"));
        assertEquals(at("UTC", "2026-03-11 06:00"),
                offUntil("UTC", "[{from:'20:00',to:'24:00'},{from:'00:00',to:'06:00'}]", "UTC", "2026-03-10 21:00"));
    }

    /** The job: volume through AudioManager, the picture turned by the app (no root), the dots by dotsMode. */
    @Test
    public void settingsSetVolumeTurnThePictureAndHideTheDots() throws Exception {
        MainActivity activity = start("{version:'v2',settings:{volume:40,orientation:'left',dotsMode:'off'}}");
        BoxController box = App.boxState;
        AudioManager audio = (AudioManager) box.app.getSystemService(Context.AUDIO_SERVICE);
        int expected = Math.round(40 * audio.getStreamMaxVolume(3) / 100.0F);
        waitFor("the volume", () -> box.volumeApplied && audio.getStreamVolume(3) == expected);
        assertEquals(RotationMode.APP, box.rotationMode);
        assertEquals(270, box.adjustRotation(box.scheduleStore.current.settings).rotation);
        waitFor("the dots hidden", () -> activity.dots.getVisibility() == View.GONE);
        // Muted goes to 0; the same setting again is not applied twice.
        PlayerSettings muted = PlayerSettings.copy(box.scheduleStore.current.settings, 0, 40, true, 4071);
        box.applyVolume(muted);
        assertEquals(0, audio.getStreamVolume(3));
        audio.setStreamVolume(3, 5, 0);
        box.applyVolume(muted);
        assertEquals(5, audio.getStreamVolume(3));
    }
}
