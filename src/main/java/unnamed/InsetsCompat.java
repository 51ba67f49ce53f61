/*
 * API 30 call kept apart from MainActivity so older releases never resolve it.
 */
package unnamed;

import android.view.WindowInsetsController;

public final class InsetsCompat {

    private InsetsCompat() {
    }

    /** Hidden system bars come back only with a swipe, and only for a moment. */
    public static void useSwipeBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
