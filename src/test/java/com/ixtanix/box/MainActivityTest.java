package com.ixtanix.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.InfoText;
import unnamed.PairingStatusView;
import unnamed.ServiceLocator;
import unnamed.StatusKind;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: an unpaired box shows the landing screen, its info line taken from the network state. */
    @Test
    public void launchShowsTheLandingScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertSame(App.class, activity.getApplication().getClass());
        assertSame(App.boxState, ServiceLocator.get());
        PairingStatusView card = find(activity.getWindow().getDecorView());
        assertNotNull("no PairingStatusView on screen", card);
        assertTrue(card.isShown());
        assertEquals(StatusKind.IDLE, card.status);
        // Robolectric's default network is mobile data without a validated connection
        assertEquals("cellular", ServiceLocator.networkState(activity).optString("type"));
        assertEquals(new InfoText("Mobile data \u00b7 no internet", false), card.info);
    }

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
