package com.ixtanix.box;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import standin.BoxServer;
import unnamed.PairingStatusView;
import unnamed.Player;

/**
 * The start command (README): boots the app under Robolectric with native graphics against the stand-in
 * server, as the launcher would, and runs it in real time.
 *   mvn -q -Pstart test -Dstart.data=DIR [-Dstart.seconds=30] [-Dstart.shots=5,12]
 * DIR is the stand-in server's data folder (see stubs/src/main/java/standin/BoxServer.java); DIR/keys.txt
 * may list remote keys to press, one "SECONDS KEYNAME" a line (KEYNAME as in KeyEvent.KEYCODE_KEYNAME,
 * "LONG_" in front for a long press). Each change of what the screen shows is printed with its time;
 * screenshots go to DIR/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartHarness.HarnessApp.class, qualifiers = "w960dp-h540dp-land-mdpi")
public class StartHarness {
    static BoxServer server;
    /** When App started: the printed times count from here. */
    static long appStart;

    /** App itself, with its `server` preference pointed at the stand-in server before App.onCreate runs. */
    public static class HarnessApp extends App {
        @Override
        public void onCreate() {
            try {
                server = new BoxServer(new File(System.getProperty("start.data", "target/start-data")).getAbsoluteFile());
                getSharedPreferences("box", Context.MODE_PRIVATE).edit().putString("server", server.start()).commit();
                // what an earlier run left in the app's files folder (e.g. crash.txt), from DIR/app-files/
                File[] left = new File(server.data, "app-files").listFiles();
                for (File file : left == null ? new File[0] : left) {
                    Files.copy(file.toPath(), new File(getFilesDir(), file.getName()).toPath());
                }
                // DIR/props: the device's system properties, as `adb shell setprop` sets them on a box
                for (String line : lines("props")) {
                    ShadowSystemProperties.override(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                    System.out.println("[start] setprop " + line);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            appStart = System.currentTimeMillis();
            if (new File(server.data, "ble").exists()) { // the box's Bluetooth is on
                shadowOf(((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
            }
            registerDeviceMemory(this);
            // a box has been up a while when the player starts (Robolectric's clock starts near 0)
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofHours(1));
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("start.seconds", 20L);
        List<Long> shots = new ArrayList<>();
        for (String s : System.getProperty("start.shots", "").split(",")) {
            if (!s.trim().isEmpty()) {
                shots.add(Long.parseLong(s.trim()) * 1000);
            }
        }
        List<String> keys = lines("keys.txt");
        List<String> ble = lines("ble");
        String stall = lines("video-stall").stream().findFirst().orElse("0");
        stallNanos = (long) (Double.parseDouble(stall) * 1e9);
        System.out.println("[start] server " + server.origin() + ", data " + server.data);
        registerVideoHost();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity activity = controller.get();
        System.out.println("[start] application " + activity.getApplication().getClass().getSuperclass().getName());
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        java.util.Set<ScanCallback> scans = new java.util.HashSet<>();
        ShadowActivity.PermissionsRequest asked = null;
        long start = appStart;
        String shown = null;
        int keyIndex = 0;
        while (true) {
            long t = System.currentTimeMillis() - start;
            loopNanos = System.nanoTime();
            // the app's own threads run in real time: move the main looper's clock along with them
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!systemSide()) {
                break;
            }
            if (controller.get() != activity) { // recreated, or started anew
                activity = controller.get();
                say("a new player activity");
            }
            String now = front != null ? "[" + front + " in front]" : playing(activity) + describe(activity.getWindow().getDecorView());
            if (!now.equals(shown)) {
                shown = now;
                say(now);
            }
            if (keyIndex < keys.size() && Double.parseDouble(keys.get(keyIndex).split("\\s+")[0]) * 1000 <= t) {
                press(activity, keys.get(keyIndex++).split("\\s+")[1]);
            }
            // the system's permission dialog, answered Allow with DIR/ble as a person at the screen would
            if (shadowOf(activity).getLastRequestedPermission() != null && shadowOf(activity).getLastRequestedPermission() != asked) {
                asked = shadowOf(activity).getLastRequestedPermission();
                say("permission asked: " + String.join(", ", asked.requestedPermissions) + (ble.isEmpty() ? " (not answered)" : " -> Allow"));
                if (!ble.isEmpty()) {
                    shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                    controller.pause();
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                    controller.resume();
                }
            }
            // each scan the app starts sees the devices of DIR/ble ("ADDRESS RSSI" a line)
            for (ScanCallback scan : adapter.isEnabled() ? shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks() : java.util.Set.<ScanCallback>of()) {
                if (scans.add(scan)) {
                    say("BLE scan started: it sees " + ble.size() + " devices");
                    for (String device : ble) {
                        String[] parts = device.split("\\s+");
                        scan.onScanResult(1, new ScanResult(adapter.getRemoteDevice(parts[0]), null, Integer.parseInt(parts[1]), SystemClock.elapsedRealtimeNanos()));
                    }
                }
            }
            if (!shots.isEmpty() && shots.get(0) <= t) {
                screenshot(activity, "at-" + shots.remove(0) / 1000 + "s.png");
            }
            if (t >= seconds * 1000) {
                break;
            }
            Thread.sleep(50);
        }
        screenshot(controller.get(), "end.png");
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        decoding = false;
        server.stop();
    }

    /** The player's activity; what is in front of it (null: the player itself). */
    static ActivityController<MainActivity> controller;
    static String front;
    /** DIR/video-stall: a decoder stops giving frames that long after it starts (0: never); while the run lasts. */
    static long stallNanos;
    static volatile boolean decoding = true;
    static volatile long loopNanos;

    /**
     * The system's side of activities: prints each activity the app starts; another app's screen (an unresolved
     * action) comes to the front over the player, its own MainActivity brings the player back (a new one once it
     * finished), and a finished player is paused, stopped and destroyed. False once the app killed its process.
     */
    private static boolean systemSide() {
        android.app.Application app = controller.get().getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                continue; // the permission dialog: answered in the loop
            }
            android.content.ComponentName component = intent.getComponent();
            say("activity " + (component != null ? component.flattenToShortString() : intent.getAction())
                    + (intent.getData() != null ? " " + intent.getData() : "") + String.format(Locale.ROOT, " flags 0x%x", intent.getFlags()));
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                toBack(component == null ? intent.getAction() : component.flattenToShortString());
            } else if (component.getClassName().equals(MainActivity.class.getName()) && front != null) {
                if (controller.get().isDestroyed()) {
                    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
                    front = null;
                } else {
                    toFront("the player comes back to the front: restarted, started, resumed");
                }
            }
        }
        if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
            if (front == null) {
                controller.pause();
            }
            controller.stop().destroy();
            say("the player finished: paused, stopped and destroyed");
            front = "launcher";
        }
        if (org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid())) {
            say("the app killed its own process: the run ends");
            return false;
        }
        return true;
    }

    /** Another screen comes to the front: the player is paused and stopped, as on a box. */
    private static void toBack(String screen) {
        if (front == null) {
            controller.pause().stop();
            say("the player is paused and stopped: " + screen + " in front");
        }
        front = screen;
    }

    /** The player comes back to the front over the screen that was there. */
    private static void toFront(String what) {
        controller.restart().resume();
        say(what);
        front = null;
    }

    /** Prints what happened, with the time since the app started. */
    static void say(String what) {
        System.out.printf(Locale.ROOT, "[start] %6.1f s  %s%n", (System.currentTimeMillis() - appStart) / 1000.0, what);
    }

    /** The lines of the data folder's file NAME, without blank lines and # comments; none when it is missing. */
    static List<String> lines(String name) throws java.io.IOException {
        File file = new File(server.data, name);
        List<String> lines = new ArrayList<>();
        for (String line : file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /**
     * A remote key, through the window as the system delivers it (focus moves; a TV box is not in touch mode).
     * HOME brings the launcher to the front; BACK closes another screen in front of the player.
     */
    private static void press(MainActivity activity, String name) {
        if (name.equals("HOME") || front != null) {
            say("key " + name + (name.equals("HOME") ? ": the launcher comes to the front" : " to " + front));
            if (name.equals("HOME")) {
                toBack("launcher");
            } else if (name.equals("BACK") && !front.equals("launcher") && !activity.isDestroyed()) {
                toFront(front + " closes: the player is restarted, started and resumed");
            }
            return;
        }
        boolean longPress = name.startsWith("LONG_");
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + (longPress ? name.substring(5) : name));
        say("key " + name);
        android.view.ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        if (!activity.getWindow().getDecorView().hasWindowFocus()) {
            root.windowFocusChanged(true);
            root.touchModeChanged(false);
        }
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0);
        root.dispatchInputEvent(down);
        if (longPress) {
            root.dispatchInputEvent(KeyEvent.changeTimeRepeat(down, 600, 1, KeyEvent.FLAG_LONG_PRESS));
        }
        root.dispatchInputEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View focus = activity.getWindow().getDecorView().findFocus();
        if (focus instanceof android.widget.TextView) {
            say("focus on \"" + ((android.widget.TextView) focus).getText() + "\"");
        }
    }

    /**
     * The device's part for video, which Robolectric lacks: a fake H.264 decoder for ExoPlayer (baseline
     * profile, big enough buffers; it copies input to output) and, for MediaPlayer, media info for any file:
     * as long as its MP4 header says (else 4 s), 640x360, first frame 1 ms after start. With DIR/video-stall, each
     * decoder stops giving frames that long after it starts: its call hangs (ExoPlayer's feeding thread with it),
     * or MediaPlayer's position stops as in a buffer underrun that never ends.
     */
    public static void registerVideoHost() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        ShadowMediaCodec.addDecoder("fake.avc.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            stall(decoderStarts.computeIfAbsent(Thread.currentThread(), thread -> System.nanoTime()));
            out.put(in);
        }));
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(mp4Length((String) ReflectionHelpers.getField(source, "dataSource")), 10);
            if (stallNanos > 0) {
                info.scheduleEventAtOffset((int) (stallNanos / 1_000_000), (mp, smp) -> say("the video decoder stalled"));
                info.scheduleBufferUnderrunAtOffset((int) (stallNanos / 1_000_000), Integer.MAX_VALUE / 2);
            }
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            info.scheduleEventAtOffset(1, (mp, smp) -> {
                ReflectionHelpers.setField(smp, "videoWidth", 640);
                ReflectionHelpers.setField(smp, "videoHeight", 360);
                ((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener"))
                        .onVideoSizeChanged(mp, 640, 360);
            });
            return info;
        });
    }

    static final java.util.Map<Thread, Long> decoderStarts = new java.util.concurrent.ConcurrentHashMap<>();

    /** A decoder that started at that time hangs once DIR/video-stall has passed, until the run ends. */
    static void stall(long started) {
        if (stallNanos <= 0 || System.nanoTime() - started < stallNanos) {
            return;
        }
        say("the video decoder stalled");
        while (decoding) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            // the box's clock goes on while the main thread waits on the hung decoder (ExoPlayer's surface and
            // release time-outs); Robolectric's clock moves only with the harness loop
            if (System.nanoTime() - loopNanos > 500_000_000L) {
                org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            }
        }
    }

    /** The length in ms that the file's MP4 header (mvhd) gives, else 4 s. */
    static int mp4Length(String path) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("mvhd");
            if (at < 0) {
                return 4000;
            }
            java.nio.ByteBuffer mvhd = java.nio.ByteBuffer.wrap(bytes, at + 4, 32);
            boolean wide = mvhd.get(mvhd.position()) == 1;
            mvhd.position(mvhd.position() + (wide ? 20 : 12));
            long timescale = mvhd.getInt();
            return (int) ((wide ? mvhd.getLong() : mvhd.getInt() & 0xffffffffL) * 1000 / timescale);
        } catch (Exception e) {
            return 4000;
        }
    }

    /**
     * The device's memory, which Robolectric reports as none (a low-memory box: no transitions, no web
     * pages): a 2 GB box with 1 GB free and a 256 MB heap class.
     */
    public static void registerDeviceMemory(Context context) {
        android.app.ActivityManager manager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.totalMem = 2048L << 20;
        memory.availMem = 1024L << 20;
        shadowOf(manager).setMemoryInfo(memory);
        shadowOf(manager).setMemoryClass(256);
    }

    /** What the screen shows: the status card and info line while PairingStatusView is up, else the visible views. */
    static String describe(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    /** The item the activity's player has on screen, e.g. "playing bars/image", or "" with none. */
    static String playing(MainActivity activity) {
        Player loop = activity.loop;
        unnamed.MediaItem2 item = loop != null ? loop.currentItem : null;
        if (item == null) {
            return "";
        }
        Player.VideoAttempt attempt = loop.attempt;
        return "playing " + item.mediaId + "/" + item.type + (item.isVideo() && attempt != null ? " on " + attempt.engine : "") + " ";
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof PairingStatusView) {
            PairingStatusView card = (PairingStatusView) view;
            out.append("[card ").append(card.status).append(" | ").append(card.info).append("] ");
        } else if (view instanceof android.widget.TextView && ((android.widget.TextView) view).length() > 0) {
            out.append('"').append(((android.widget.TextView) view).getText()).append("\" ");
        } else if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null) {
            out.append("[image] ");
        } else if (view instanceof android.view.TextureView || view instanceof android.view.SurfaceView) {
            out.append("[video] ");
        } else if (view instanceof unnamed.WidgetView) {
            out.append("[widget ").append(((unnamed.WidgetView) view).spec.type).append("] ");
        } else if (view instanceof unnamed.LayerView) {
            out.append("[zones] ");
        } else if (view instanceof unnamed.Registry) { // the status dots, by their colours
            out.append("[dots");
            for (int i = 0; i < unnamed.Registry.entries.size(); i++) {
                int color = ((unnamed.Registry) view).colors[i];
                out.append(' ').append(unnamed.Registry.entries.get(i)).append(' ').append(color == 0xFF2FB463 ? "ok"
                        : color == 0xFFE5484D ? "bad" : color == 0xFFF5A524 ? "warn" : color == 0xFFA5B8FF ? "busy" : color == 0 ? "-" : "unknown");
            }
            out.append("] ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void screenshot(MainActivity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(new File(server.data, "screens"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot " + file);
    }
}
