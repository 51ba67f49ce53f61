package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** The app's mark in the panel header: a screen on a box, drawn in a 40×40-unit square. */
public final class BoxIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public BoxIconView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float unit = Math.min(getWidth(), getHeight()) / 40.0f;
        if (unit <= 0f) {
            return;
        }
        canvas.save();
        canvas.translate((getWidth() - 40f * unit) / 2f, (getHeight() - 40f * unit) / 2f);
        // The box.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BoxInfoOverlay.colorAccentBlue);
        rect.set(0f, 0f, 40f * unit, 40f * unit);
        canvas.drawRoundRect(rect, 9f * unit, 9f * unit, paint);
        // The screen on it.
        paint.setColor(BoxInfoOverlay.colorScrimDark);
        rect.set(7f * unit, 9f * unit, 33f * unit, 26f * unit);
        canvas.drawRoundRect(rect, 3f * unit, 3f * unit, paint);
        // Its stand.
        rect.set(15f * unit, 29f * unit, 25f * unit, 32f * unit);
        canvas.drawRoundRect(rect, 1.5f * unit, 1.5f * unit, paint);
        canvas.restore();
    }
}
