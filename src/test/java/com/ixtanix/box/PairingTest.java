/*
 * Drives registration and pairing of the box against three kinds of server: ServerApp, whose
 * pairing state the test changes by writing files under its data directory; a loopback port
 * nothing listens on; and a fresh MockWebServer per case whose two queued replies are consumed by
 * two direct loginDevice calls. The first two tests launch the activity and watch the pairing
 * card's status, while the third bypasses the activity and checks requests and saved preferences
 * directly.
 */
package com.ixtanix.box;

import static com.ixtanix.box.ServerApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import unnamed.BoxController;
import unnamed.OfflineStatus;
import unnamed.PairedStatus;
import unnamed.PairingStatusView;

@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApp.class)
public class PairingTest {

    /** App whose server is a port where nothing listens. */
    public static class UnreachableApp extends App {
        @Override
        public void onCreate() {
            // Binds an ephemeral loopback port and closes the socket when the try ends, so the
            // saved address names a port with nothing listening.
            try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                getSharedPreferences("box", Context.MODE_PRIVATE).edit()
                        .putString("server", "http://127.0.0.1:" + socket.getLocalPort()).commit();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @After
    public void tearDown() throws Exception {
        ServerApp.shutdown();
    }


    /** The job: register, show the code, and leave the pairing card once the server says paired. */
    @Test
    public void registersShowsTheCodeAndPairs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PairingStatusView card = MainActivityTest.find(activity.getWindow().getDecorView());
        // The card holds a PairedStatus once registration has returned a code, and that code is
        // the one saved in preferences.
        waitFor("the pair code", () -> card.status instanceof PairedStatus);
        BoxController box = App.boxState;
        assertEquals(box.prefs.getString("pairCode", null), ((PairedStatus) card.status).code);

        // The registration body is read back from the first file in ServerApp's posted directory
        // whose name ends in -register.json.
        File[] posted = ServerApp.data("posted").listFiles((dir, name) -> name.endsWith("-register.json"));
        JSONObject device = new JSONObject(new String(Files.readAllBytes(posted[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("com.ixtanix.box", device.getString("appPackage"));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, device.getInt("width"));
        assertTrue(device.has("hardwareId") && device.has("model") && device.has("appVersion"));

        // Writing a screen id into the paired file is what the server uses to answer pair-status
        // as paired; afterwards the box must hold that screen id and no pair code or poll token.
        Files.write(ServerApp.data("paired").toPath(), "lobby".getBytes(StandardCharsets.UTF_8));
        // Both must hold: a device token exists and the card has moved off the code.
        waitFor("pairing", () -> box.getDeviceToken() != null && !(card.status instanceof PairedStatus));
        assertEquals("lobby", box.prefs.getString("screenId", null));
        assertNull(box.prefs.getString("pairCode", null));
        assertNull(box.prefs.getString("pollToken", null));
    }

    /** A server that can't be reached shows the offline card until a pair code exists. */
    @Test
    @Config(application = UnreachableApp.class)
    public void unreachableServerShowsTheOfflineCard() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PairingStatusView card = MainActivityTest.find(activity.getWindow().getDecorView());
        // OfflineStatus is compared by equals, so a fresh instance with false matches the card's
        // status.
        waitFor("the offline card", () -> new OfflineStatus(false).equals(card.status));
        assertTrue(App.boxState.dirty);
    }

    /** 401, 404 and 410 from pair-status start registration again; other failures keep the poll token. */
    @Test
    public void refusedPollTokenStartsRegistrationAgain() throws Exception {
        BoxController box = App.boxState;
        // Stopping the scheduler leaves only the two explicit loginDevice calls below talking to
        // each server, so the two takeRequest calls see exactly register then pair-status.
        box.scheduler.shutdownNow();
        // For each code a new server gets the register reply first and then a pair-status reply
        // with that code.
        for (int code : new int[] {401, 404, 410, 500}) {
            MockWebServer server = new MockWebServer();
            server.enqueue(new MockResponse().setBody("{\"pollToken\":\"p1\",\"pairCode\":\"111222\"}"));
            server.enqueue(new MockResponse().setResponseCode(code).setBody("{}"));
            server.start();
            // Clearing pollToken and pairCode makes the first loginDevice call register rather
            // than poll.
            box.prefs.edit().putString("server", server.url("/").toString().replaceAll("/$", ""))
                    .remove("pollToken").remove("pairCode").commit();
            box.loginDevice();
            assertEquals("p1", box.prefs.getString("pollToken", null));
            // With p1 saved, this call polls pair-status using it as a bearer token.
            box.loginDevice();
            assertEquals("/api/device/register", server.takeRequest().getPath());
            okhttp3.mockwebserver.RecordedRequest poll = server.takeRequest();
            assertEquals("/api/device/pair-status", poll.getPath());
            assertEquals("Bearer p1", poll.getHeader("Authorization"));
            // 500 leaves the poll token in place, while 401, 404 and 410 remove both token and
            // code so the next call registers again.
            if (code == 500) {
                assertEquals("p1", box.prefs.getString("pollToken", null));
            } else {
                assertNull(String.valueOf(code), box.prefs.getString("pollToken", null));
                assertNull(box.prefs.getString("pairCode", null));
            }
            server.shutdown();
        }
        // No case ever answered with a device token, so none was saved.
        assertFalse(box.prefs.contains("deviceToken"));
    }
}
