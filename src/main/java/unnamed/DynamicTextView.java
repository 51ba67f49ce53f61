/*
 * The text widget for every mode but "static". Mode "lines" shows the lines of "text" (or the
 * "lines" array) one after another, each for "intervalSec" seconds (default 5); every other mode
 * is a ticker: the text runs from right to left at "speed" (text heights per second, default 2)
 * and starts again once it has left the screen. Colours come from "color" and "background", the
 * typeface from CommonUtils.typefaceFor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public final class DynamicTextView extends View {
    public final PageSpec spec;
    public final Paint paint;
    public final boolean cycling;
    public final List<String> lines;
    public final String text;
    public final long intervalMs;
    public final float speed;
    public final ClockTicker ticker;
    public long startedAt;

    public DynamicTextView(Context context, PageSpec spec) {
        super(context);
        this.spec = spec;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(spec.optColor(Color.WHITE, "color"));
        paint.setTypeface(CommonUtils.typefaceFor(spec));
        this.paint = paint;
        setBackgroundColor(spec.optColor(Color.BLACK, "background"));
        String mode = spec.properties.optString("mode", "");
        String text = spec.properties.optString("text", "");
        ArrayList<String> lines = new ArrayList<>();
        JSONArray array = spec.properties.optJSONArray("lines");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String line = array.optString(i, "").trim();
                if (!line.isEmpty()) lines.add(line);
            }
        } else {
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
        }
        this.cycling = "lines".equals(mode);
        this.lines = lines;
        // The ticker runs all lines as one.
        this.text = TextUtils.join("   ", lines);
        this.intervalMs = Math.max(1, spec.properties.optInt("intervalSec", 5)) * 1000L;
        double speed = spec.properties.optDouble("speed", 2.0);
        this.speed = (float) (speed > 0 && !Double.isNaN(speed) ? speed : 2.0);
        this.ticker = new ClockTicker(2, this);
    }

    /** The ticker moves every frame (about 30 per second); cycled lines change once a second at most. */
    public long frameDelayMs() {
        return cycling ? 250L : 33L;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startedAt = SystemClock.uptimeMillis();
        post(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0 || lines.isEmpty()) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startedAt;
        if (cycling) {
            String line = lines.get((int) ((elapsed / intervalMs) % lines.size()));
            paint.setTextAlign(Paint.Align.CENTER);
            // Half the height, smaller when the line would not fit the width.
            float size = height * 0.5f;
            paint.setTextSize(size);
            float measured = paint.measureText(line);
            if (measured > width * 0.94f) {
                size = size * width * 0.94f / measured;
                paint.setTextSize(size);
            }
            canvas.drawText(line, width / 2f, baseline(height), paint);
            return;
        }
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(height * 0.5f);
        float textWidth = paint.measureText(text);
        float pixelsPerMs = speed * paint.getTextSize() / 1000f;
        // One pass: from the right edge until the text has fully left at the left edge.
        float travel = width + textWidth;
        float x = width - (elapsed * pixelsPerMs) % travel;
        canvas.drawText(text, x, baseline(height), paint);
    }

    /** The baseline that centres the text vertically. */
    public float baseline(int height) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return height / 2f - (metrics.ascent + metrics.descent) / 2f;
    }
}
