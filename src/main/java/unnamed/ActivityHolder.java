/*
 * Gives the info panel and the Player their host activity. As a Holder it hides the system bars
 * again (on the main thread), which the panel and the player need after they change the screen.
 */
package unnamed;

import android.os.Looper;

import com.ixtanix.box.MainActivity;

public final class ActivityHolder implements Holder {

    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            activity.hideSystemUi();
        } else {
            activity.runOnUiThread(activity::hideSystemUi);
        }
        return kotlin.Unit.INSTANCE;
    }
}
