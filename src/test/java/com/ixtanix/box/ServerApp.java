package com.ixtanix.box;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import standin.BoxServer;

/**
 * App itself, with its `server` preference pointed at a fresh stand-in server (its data folder a new temp
 * folder) before App.onCreate runs; tests use it with @Config(application = ServerApp.class).
 */
public class ServerApp extends App {
    public static BoxServer server;

    @Override
    public void onCreate() {
        try {
            server = new BoxServer(Files.createTempDirectory("box-data").toFile());
            getSharedPreferences("box", Context.MODE_PRIVATE).edit().putString("server", server.start()).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Ends this test's app: its controller's threads and the stand-in server. */
    public static void shutdown() throws Exception {
        if (App.boxState != null) {
            App.boxState.scheduler.shutdownNow();
            App.boxState.worker.shutdownNow();
            App.boxState.worker.awaitTermination(5, TimeUnit.SECONDS);
        }
        if (server != null) {
            server.stop();
        }
    }

    /** A file in the server's data folder. */
    public static File data(String name) {
        return new File(server.data, name);
    }

    /**
     * Runs the main looper along with the app's real-time threads until the condition holds (at most 60 s).
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
