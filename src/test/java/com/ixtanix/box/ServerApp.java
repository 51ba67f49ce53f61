package com.ixtanix.box;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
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
}
