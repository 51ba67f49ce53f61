/*
 * Drawing helpers for the pairing view: fonts loaded from the assets by weight, and colours with a
 * new alpha.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

public final class UiUtils {

    private UiUtils() {
    }

    /**
     * The asset font at the given weight (100..900). Variable fonts get the weight from
     * Typeface.Builder (API 26+); otherwise, or when the asset cannot be read, the default family
     * in bold (weight 600 and up) or normal.
     */
    public static Typeface loadFont(Context context, String assetPath, int weight) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                Typeface built = new Typeface.Builder(context.getAssets(), assetPath).setWeight(weight).build();
                if (built != null) return built;
            }
            Typeface plain = Typeface.createFromAsset(context.getAssets(), assetPath);
            if (plain != null) {
                if (Build.VERSION.SDK_INT >= 28) return Typeface.create(plain, weight, false);
                return Typeface.create(plain, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
            }
        } catch (RuntimeException e) {
            // A missing or unreadable asset falls back to the default family below.
        }
        return Typeface.create(Typeface.DEFAULT, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** color with its alpha replaced by alpha (0..255). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
