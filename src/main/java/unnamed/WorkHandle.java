/*
 * A protected panel action, run once the PIN is accepted (or at once when no PIN is set):
 *   0 Wi-Fi settings, 1 Android settings, 2 use/stop using as home screen, 3 exit,
 *   4 allow drawing over apps, 5 allow installing updates, 6 next orientation, 8 restart the app.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.ixtanix.box.MainActivity;

public final class WorkHandle {
    public final BoxInfoOverlay overlay;
    public final int kind;
    /** The pressed view (8), or for 6 the RotationListener that asked. */
    public final Object arg;

    public WorkHandle(BoxInfoOverlay overlay, int kind, Object arg) {
        this.overlay = overlay;
        this.kind = kind;
        this.arg = arg;
    }

    public void proceed() {
        MainActivity activity = overlay.activityHolder.activity;
        BoxController box = AppHolder.requireBox();
        switch (kind) {
            case 0:
                openAway(box, activity, new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case 1:
                openAway(box, activity, new Intent(Settings.ACTION_SETTINGS));
                break;
            case 2: {
                PackageManager packages = activity.getPackageManager();
                ComponentName home = new ComponentName(activity, activity.getPackageName() + ".HomeAlias");
                boolean isHome = packages.getComponentEnabledSetting(home) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                packages.setComponentEnabledSetting(home, isHome ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                overlay.relayout();
                break;
            }
            case 3:
                // Marked as a wanted exit, so neither the guard nor onStop brings the player back.
                box.exiting = true;
                box.prefs.edit().putBoolean("userExit", true).putBoolean("guard", false).apply();
                overlay.hide();
                activity.finish();
                break;
            case 4:
                openAway(box, activity, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
                break;
            case 5:
                openAway(box, activity, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                break;
            case 6: {
                RotationListener listener = (RotationListener) arg;
                BoxInfoOverlay.onOrientationClick(overlay, listener.settings, listener.isPortrait);
                break;
            }
            case 8:
                BoxInfoOverlay.onRestartClick(overlay, (View) arg);
                break;
            default:
                throw new IllegalStateException("WorkHandle kind " + kind);
        }
    }

    /** Opens a system screen in away mode, so the player does not jump back over it. */
    private void openAway(BoxController box, MainActivity activity, Intent intent) {
        box.startAway();
        overlay.hide();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            box.logProblem(null, "panel: cannot open " + intent.getAction() + " (" + e.getMessage() + ")");
        }
    }
}
