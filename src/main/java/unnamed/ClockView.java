/*
 * Draws a digital or analog clock set up from a PageSpec's JSON options: style, timezone, hour12,
 * showDate and colors. The paint, time zone and both date formatters are built once in the
 * constructor. onDraw reads the current time on every pass. A ClockTicker is posted when the view
 * attaches and removed from the view's queue when it detaches.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class ClockView extends View {
    public final PageSpec settings;
    public final Paint paint;
    public final boolean analog;
    public final TimeZone timeZone;
    public final SimpleDateFormat dateFormat;
    public final SimpleDateFormat timeFormat;
    public final ClockTicker ticker;

    public ClockView(Context context, PageSpec spec) {
        super(context);
        settings = spec;
        int color = spec.optColor(Color.WHITE, "color");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        this.paint = paint;
        JSONObject options = spec.properties;
        analog = Compare.isEqual(options.optString("style"), "analog");
        String zoneId = options.optString("timezone");
        // optString returns "" for a missing key, so a missing or empty timezone falls back to the
        // default zone. An unknown non-empty id makes TimeZone.getTimeZone return GMT instead.
        if (zoneId.length() <= 0) {
            zoneId = null;
        }

        TimeZone zone;
        if (zoneId == null || (zone = TimeZone.getTimeZone(zoneId)) == null) {
            zone = TimeZone.getDefault();
        }
        timeZone = zone;
        // If hour12 is true the time uses the 12-hour "h:mm:ss a" pattern; otherwise it uses
        // 24-hour "HH:mm:ss".
        SimpleDateFormat timeFormatter = new SimpleDateFormat(options.optBoolean("hour12") ? "h:mm:ss a" : "HH:mm:ss", Locale.getDefault());
        timeFormatter.setTimeZone(timeZone);
        timeFormat = timeFormatter;
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());
        dateFormatter.setTimeZone(timeZone);
        dateFormat = dateFormatter;
        ticker = new ClockTicker(1, this);
        setBackgroundColor(spec.optColor(Color.BLACK, "background"));
    }

    // Draws a hand from the centre; fraction is the share of a full turn, measured clockwise from 12.
    public static final void drawHand(ClockView view, float radius, Canvas canvas, float centerX, float centerY, float fraction, float lengthRatio, float widthRatio) {
        Paint paint = view.paint;
        // Angle is the fraction times 2π. For example, fraction 0.25 gives π/2, where sin is 1 and
        // cos is 0, so the hand points to 3 o'clock. The y term is subtracted because canvas y
        // grows downward.
        double angle = 2.0F * fraction * Math.PI;
        // Both the stroke width and the hand length scale with the dial radius.
        paint.setStrokeWidth(widthRatio * radius);
        radius *= lengthRatio;
        canvas.drawLine(centerX, centerY, centerX + (float) (radius * Math.sin(angle)), centerY - (float) (radius * Math.cos(angle)), paint);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posting runs the ticker on the UI thread once the view is attached.
        this.post(this.ticker);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Removing the ticker before super returns means no pending tick fires on a detached view.
        this.removeCallbacks(this.ticker);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Date date = new Date();
        // The horizontal centre, used for all text and the dial.
        float centerX = this.getWidth() / 2.0F;
        boolean showDate = this.settings.properties.optBoolean("showDate");
        Paint paint = this.paint;
        paint.setTextAlign(Paint.Align.CENTER);
        float centerY;
        float textSize;
        float radius;


        if (!analog) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Text size is the smaller of 28% of the height and 14% of the width; for a 1000×400
            // view that is min(112, 140) = 112.
            paint.setTextSize(Math.min(this.getHeight() * 0.28F, this.getWidth() * 0.14F));
            // The baseline sits 0.35 text sizes below the vertical centre, which roughly centres
            // the digits.
            radius = this.getHeight() / 2.0F + paint.getTextSize() * 0.35F;
            canvas.drawText(timeFormat.format(date), centerX, radius, paint);
            if (showDate) {
                paint.setTypeface(Typeface.DEFAULT);
                textSize = paint.getTextSize();
                // The date is 30% of the time's size and is drawn two date sizes below the time
                // baseline. For a time size of 112, that is size 33.6 and 67.2 px lower.
                paint.setTextSize(textSize * 0.3F);
                String dateText = dateFormat.format(date);
                radius = textSize * 0.35F + this.getHeight() / 2.0F;
                canvas.drawText(dateText, centerX, radius + paint.getTextSize() * 2.0F, paint);

            }

        } else {
            // The dial radius is 42% of the shorter side. With a date it shrinks to 36% and the
            // centre moves up by 0.12 radius to leave room below.
            radius = Math.min(this.getWidth(), this.getHeight()) * (showDate ? 0.36F : 0.42F);
            centerY = this.getHeight() / 2.0F - (showDate ? 0.12F * radius : 0.0F);
            Calendar calendar = Calendar.getInstance(timeZone);
            calendar.setTime(date);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.04F * radius);
            canvas.drawCircle(centerX, centerY, radius, paint);

            int tick;
            for (tick = 0; tick < 12; ++tick) {
                // Ticks are spaced 30° apart. Ticks 0, 3, 6 and 9 start at 0.8 radius for longer
                // marks, the others at 0.88, and all end at 0.95.
                double angle = Math.toRadians(tick * 30);
                float innerRatio = tick % 3 == 0 ? 0.8F : 0.88F;
                double y1 = innerRatio * radius;
                double x1 = Math.sin(angle) * y1;
                y1 = Math.cos(angle) * y1;
                double x2 = Math.sin(angle) * (0.95F * radius);
                double y2 = Math.cos(angle) * (0.95F * radius);
                canvas.drawLine(centerX + (float) x1, centerY - (float) y1, centerX + (float) x2, centerY - (float) y2, paint);
            }

            // HOUR is the 12-hour hour. Each hand includes the smaller units, so at 3:30:00 minute is
            // 0.5 and the hour hand sits at 3.5/12 of a turn.
            float second = calendar.get(Calendar.SECOND) / 60.0F;
            float minute = (calendar.get(Calendar.MINUTE) + second) / 60.0F;
            float hour = calendar.get(Calendar.HOUR) + minute;
            paint.setStrokeCap(Paint.Cap.ROUND);
            drawHand(this, radius, canvas, centerX, centerY, hour / 12.0F, 0.5F, 0.07F);
            drawHand(this, radius, canvas, centerX, centerY, minute, 0.75F, 0.045F);
            drawHand(this, radius, canvas, centerX, centerY, second, 0.85F, 0.015F);
            if (showDate) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(radius * 0.2F);
                // The date is centred under the dial, 1.6 text sizes below the rim.
                canvas.drawText(dateFormat.format(date), centerX, centerY + radius + paint.getTextSize() * 1.6F, paint);
            }
        }
    }
}
