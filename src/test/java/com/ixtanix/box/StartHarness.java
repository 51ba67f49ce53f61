package com.ixtanix.box;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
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
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            appStart = System.currentTimeMillis();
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
        List<String[]> keys = new ArrayList<>();
        File keyFile = new File(server.data, "keys.txt");
        if (keyFile.exists()) {
            for (String line : Files.readAllLines(keyFile.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    keys.add(line.trim().split("\\s+"));
                }
            }
        }
        System.out.println("[start] server " + server.origin() + ", data " + server.data);
        registerVideoHost();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity activity = controller.get();
        System.out.println("[start] application " + activity.getApplication().getClass().getSuperclass().getName());
        long start = appStart;
        String shown = null;
        int keyIndex = 0;
        while (true) {
            long t = System.currentTimeMillis() - start;
            // the app's own threads run in real time: move the main looper's clock along with them
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String now = playing(activity) + describe(activity.getWindow().getDecorView());
            if (!now.equals(shown)) {
                shown = now;
                System.out.printf(Locale.ROOT, "[start] %6.1f s  %s%n", t / 1000.0, now);
            }
            if (keyIndex < keys.size() && Double.parseDouble(keys.get(keyIndex)[0]) * 1000 <= t) {
                press(activity, keys.get(keyIndex++)[1]);
            }
            if (!shots.isEmpty() && shots.get(0) <= t) {
                screenshot(activity, "at-" + shots.remove(0) / 1000 + "s.png");
            }
            if (t >= seconds * 1000) {
                break;
            }
            Thread.sleep(50);
        }
        screenshot(activity, "end.png");
        controller.pause().stop().destroy();
        server.stop();
    }

    /** A remote key, through the window as the system delivers it (focus moves; a TV box is not in touch mode). */
    private static void press(MainActivity activity, String name) {
        boolean longPress = name.startsWith("LONG_");
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + (longPress ? name.substring(5) : name));
        System.out.println("[start] key " + name);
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
    }

    /**
     * The device's part for video, which Robolectric lacks: a fake H.264 decoder for ExoPlayer (baseline
     * profile, big enough buffers; it copies input to output) and, for MediaPlayer, media info for any file:
     * 4 s long, 640x360, first frame 1 ms after start.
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
        ShadowMediaCodec.addDecoder("fake.avc.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4000, 10);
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
