/*
 * Small shared helpers: the built-in typeface a widget asks for.
 */
package unnamed;

import android.graphics.Typeface;

import org.json.JSONObject;

public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * Maps the widget's "font" ("serif", "mono"/"monospace", anything else sans) and its "bold" or
     * "weight" (700 and up is bold) and "italic" properties to a built-in typeface.
     */
    public static Typeface typefaceFor(PageSpec spec) {
        JSONObject properties = spec.properties;
        String font = properties.optString("font", "").trim().toLowerCase(java.util.Locale.ROOT);
        Typeface family;
        if (font.contains("serif") && !font.contains("sans")) {
            family = Typeface.SERIF;
        } else if (font.startsWith("mono")) {
            family = Typeface.MONOSPACE;
        } else if (font.isEmpty()) {
            family = Typeface.DEFAULT;
        } else {
            family = Typeface.SANS_SERIF;
        }
        boolean bold = properties.optBoolean("bold", false) || properties.optInt("weight", 400) >= 700;
        boolean italic = properties.optBoolean("italic", false);
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        return style == Typeface.NORMAL ? family : Typeface.create(family, style);
    }
}
