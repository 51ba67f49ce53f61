/*
 * The QR widget: the QR code of the "url" (or else "text") property, in "color" on "background",
 * as large as fits and centred, with a quiet zone of two modules.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public final class QrView extends View {
    public final PageSpec spec;
    public final Paint paint;
    /** The modules without a quiet zone; null when there is nothing to encode. */
    public final BitMatrix matrix;

    public QrView(Context context, PageSpec spec) {
        super(context);
        this.spec = spec;
        Paint paint = new Paint();
        paint.setColor(spec.optColor(Color.BLACK, "color"));
        paint.setStyle(Paint.Style.FILL);
        this.paint = paint;
        setBackgroundColor(spec.optColor(Color.WHITE, "background"));
        String content = spec.properties.optString("url", "");
        if (content.isEmpty()) {
            content = spec.properties.optString("text", "");
        }
        this.matrix = encode(content);
    }

    public static BitMatrix encode(String content) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 0);
        try {
            return new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BitMatrix matrix = this.matrix;
        int width = getWidth();
        int height = getHeight();
        if (matrix == null || width <= 0 || height <= 0) {
            return;
        }
        int modules = matrix.getWidth();
        // Two modules of quiet zone on each side.
        float cell = Math.min(width, height) / (float) (modules + 4);
        float left = (width - cell * modules) / 2f;
        float top = (height - cell * modules) / 2f;
        for (int y = 0; y < modules; y++) {
            int x = 0;
            while (x < modules) {
                if (!matrix.get(x, y)) {
                    x++;
                    continue;
                }
                // One rectangle per run of dark modules in the row.
                int start = x;
                while (x < modules && matrix.get(x, y)) {
                    x++;
                }
                canvas.drawRect(left + start * cell, top + y * cell, left + x * cell, top + (y + 1) * cell, paint);
            }
        }
    }
}
