package unnamed;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.ixtanix.box.MainActivity;

/**
 * A step on the main thread that carries a flag. Kind 1: the power schedule turned the screen off
 * (flag true) or on again: the window stops or resumes keeping the display on, and the player view
 * shows the new state.
 */
public final class FlagRunnable implements Runnable {
    public final BoxController controller;
    public final boolean flag;
    public final int kind;

    public FlagRunnable(BoxController controller, boolean flag, int kind) {
        this.controller = controller;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                MainActivity activity = controller.activity;
                if (activity == null) {
                    return;
                }
                Window window = activity.getWindow();
                if (flag) {
                    // Off: let the display sleep by itself.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (Build.VERSION.SDK_INT >= 27) {
                        activity.setTurnScreenOn(true);
                    }
                }
                activity.refreshState();
                break;
            }
            default:
                throw new IllegalStateException("no flag step of kind " + kind);
        }
    }
}
