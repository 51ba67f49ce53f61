/*
 * Kind 1: fits the static text of a text widget. When the label's size really changes, it takes
 * the largest text size at which the text fits inside the padded box.
 */
package unnamed;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public final class ViewLayoutListener implements View.OnLayoutChangeListener {
    public final WidgetView owner;
    public final TextView label;
    public final int kind;
    public int fittedWidth = -1;
    public int fittedHeight = -1;

    public ViewLayoutListener(WidgetView owner, TextView label, int kind) {
        this.owner = owner;
        this.label = label;
        this.kind = kind;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (kind != 1) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        // Only a real size change refits, so setting the text size cannot loop.
        if (width == fittedWidth && height == fittedHeight) {
            return;
        }
        fittedWidth = width;
        fittedHeight = height;
        int boxWidth = width - label.getPaddingLeft() - label.getPaddingRight();
        int boxHeight = height - label.getPaddingTop() - label.getPaddingBottom();
        if (boxWidth <= 0 || boxHeight <= 0) {
            return;
        }
        CharSequence text = label.getText();
        float size = fitSize(text, label.getPaint(), boxWidth, boxHeight);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /** Binary search between 8 px and the box height for the largest size that fits. */
    public static float fitSize(CharSequence text, TextPaint base, int boxWidth, int boxHeight) {
        TextPaint paint = new TextPaint(base);
        float low = 8f;
        float high = Math.max(low, boxHeight);
        if (text.length() == 0) {
            return low;
        }
        for (int i = 0; i < 16 && high - low > 0.5f; i++) {
            float mid = (low + high) / 2f;
            paint.setTextSize(mid);
            if (fits(text, paint, boxWidth, boxHeight)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    public static boolean fits(CharSequence text, TextPaint paint, int boxWidth, int boxHeight) {
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, boxWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .build();
        if (layout.getHeight() > boxHeight) {
            return false;
        }
        // A single word wider than the box is broken by the layout; catch that too.
        for (int line = 0; line < layout.getLineCount(); line++) {
            if (layout.getLineWidth(line) > boxWidth) {
                return false;
            }
        }
        String plain = text.toString();
        for (String word : plain.split("\\s+")) {
            if (!word.isEmpty() && paint.measureText(word) > boxWidth) {
                return false;
            }
        }
        return true;
    }
}
