/*
 * Launches the main activity under Robolectric against a started server that has been given no
 * responses, then checks the landing screen's pairing card: that it is shown, idle, and that its
 * info line matches the network state the locator reports. LandingApp saves that server's address
 * before the app's own startup runs, and tearDown stops both this server and the one ServerApp
 * runs.
 */
package com.ixtanix.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import unnamed.InfoText;
import unnamed.PairingStatusView;
import unnamed.ServiceLocator;
import unnamed.StatusKind;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainActivityTest.LandingApp.class)
public class MainActivityTest {
    /**
     * Set in LandingApp.onCreate and shut down in tearDown.
     */
    static MockWebServer silent;

    /** App, its server one that has not answered yet, so the box stays on its landing screen. */
    public static class LandingApp extends App {
        @Override
        public void onCreate() {
            try {
                silent = new MockWebServer();
                silent.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            getSharedPreferences("box", Context.MODE_PRIVATE).edit()
                    .putString("server", silent.url("/").toString().replaceAll("/$", "")).commit();
            super.onCreate();
        }
    }

    @After
    public void tearDown() throws Exception {
        ServerApp.shutdown();
        silent.shutdown();
    }

    /** The start: an unpaired box shows the landing screen, its info line taken from the network state. */
    @Test
    public void launchShowsTheLandingScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the paused main looper by two seconds of simulated time, running every task
        // that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The application's box state and the one the locator hands out must be the same object.
        assertSame(App.boxState, ServiceLocator.get());
        PairingStatusView card = find(activity.getWindow().getDecorView());
        assertNotNull("no PairingStatusView on screen", card);
        assertTrue(card.isShown());
        assertEquals(StatusKind.IDLE, card.status);
        // Robolectric's default network is mobile data without a validated connection
        assertEquals("cellular", ServiceLocator.networkState(activity).optString("type"));
        assertEquals(new InfoText("Mobile data \u00b7 no internet", false), card.info);
    }

    /**
     * Depth-first over the view tree: returns the first PairingStatusView in child order, or null
     * when the tree holds none; PairingTest uses it too.
     */
    static PairingStatusView find(View view) {
        if (view instanceof PairingStatusView) {
            return (PairingStatusView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PairingStatusView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
