package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixtanix.box.MainActivity;

/** Small helpers of the controller. */
public final class Util {
    private Util() {
    }

    /** Checks that a radix is usable for number parsing (2..36) and gives it back. */
    public static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range "
                    + Character.MIN_RADIX + ".." + Character.MAX_RADIX);
        }
        return radix;
    }

    /** The intent that starts the player afresh (used by the restart alarm). */
    public static PendingIntent restartIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
