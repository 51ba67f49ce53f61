/*
 * Renders a pairing and status screen onto a rotatable canvas and keeps it current by polling two
 * value sources. refreshState reads a ScreenStatus and an InfoText, stores them and invalidates
 * only when either changed. onDraw then maps the canvas into a logical space that honours
 * rotation, rebuilds cached gradients when size or rotation change, and draws the background,
 * mark, bottom status strip and one of three bodies: pairing card, idle landing or status card.
 * The draw helpers share textPaint, paint and rectBuffer, and each resets letter spacing or stroke
 * style after use so the next helper starts from defaults.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.View;

import com.ixtanix.box.MainActivity;
import com.ixtanix.box.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Full-screen status view drawn entirely on a {@link Canvas}: the pairing code while the screen is
 * unpaired, otherwise the download, empty, offline or idle state, plus an info line at the bottom.
 */
public final class PairingStatusView extends View {

  /**
   * Polled by refreshState for the screen state; a null or throwing result leaves the current
   * state untouched.
   */
  public final ValueSource statusSource;

  /**
   * Polled right after a non-null status; its failures fall back to the previous info line.
   */
  public final ValueSource infoSource;

  /**
   * Bound to the main looper, so refreshTask is posted to the thread that owns this view.
   */
  public final Handler mainHandler;

  /** Posted while attached to the window. */
  public final ClockTicker refreshTask;

  public static final int DEFAULT_VALUE = 0;

  // How the mark and the wordmark are laid out (see the logo block in onDraw):
  private static final float LOGO_BAND_FRACTION = 0.065f; // mark is a square, this % of min dimension
  private static final float LOGO_WORDMARK_SCALE = 0.78f; // wordmark text size vs mark height
  private static final float LOGO_BASELINE_FRACTION = 0.8f; // wordmark baseline within the mark band
  private static final int BACKGROUND = 0xFF1B1A18;
  private static final int PANEL = 0xFF24221F;
  private static final int PANEL_EDGE = 0xFF3A3732;
  private static final int PAPER = 0xFFF3F0EA;
  private static final int SOFT_PAPER = 0xFFD7D0F5;
  private static final int INK = 0xFF1F1D1A;
  private static final int DIM = 0xFFA8A296;
  private static final int ACCENT = 0xFFFFC4AC;
  private static final int HIGHLIGHT = 0xFFA5B8FF;
  private static final int SKY = 0xFF3759C7;
  private static final int ACTIVE = 0xFF2FB463;
  private static final int INACTIVE = 0xFFE5484D;

  public final Drawable logoDrawable;

  /** Manufacturer and model, blanks and "unknown" left out. */
  public final String deviceName;

  public final Typeface headlineTypeface;

  public final Typeface semiBoldTypeface;

  public final Typeface bodyTypeface;

  public final Typeface boldTypeface;

  /** Reused render state so onDraw doesn't allocate every frame. */
  public final TextPaint textPaint;

  public final Paint paint;

  public final RectF rectBuffer;

  /** Rebuilt only when the surface size or rotation changes. */
  public RadialGradient radialGlow;

  public RadialGradient accentGlow;

  public LinearGradient borderGradient;

  /**
   * Hash of logical size and rotation for the gradients below; starts at 0 and is compared on
   * every draw.
   */
  public int layoutKey;

  /**
   * Degrees passed to canvas.rotate; only 90 and 270 swap the logical width and height.
   */
  public int rotation;

  /**
   * Starts as IDLE, so the idle landing shows until the first successful refresh.
   */
  public ScreenStatus status;

  public InfoText info;

  public PairingStatusView(
      MainActivity context, ValueSource statusSource, ValueSource infoSource) {
    super(context);
    this.statusSource = statusSource;
    this.infoSource = infoSource;
    mainHandler = new Handler(Looper.getMainLooper());

    headlineTypeface = UiUtils.loadFont(context, "fonts/Manrope.ttf", 700);
    semiBoldTypeface = UiUtils.loadFont(context, "fonts/Manrope.ttf", 600);
    bodyTypeface = UiUtils.loadFont(context, "fonts/DMSans.ttf", 400);
    boldTypeface = UiUtils.loadFont(context, "fonts/DMSans.ttf", 700);
    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Object logoAttempt;
    try {
      // Loading the mark may throw; the failure is wrapped so the field ends up null and every
      // draw skips the mark.
      logoAttempt = context.getDrawable(R.drawable.vm_mark);
    } catch (Throwable error) {
      logoAttempt = new ResultFailure(error);
    }
    this.logoDrawable = (Drawable) (logoAttempt instanceof ResultFailure ? null : logoAttempt);
    rectBuffer = new RectF();

    status = StatusKind.IDLE;
    info = new InfoText("", false);
    // Builds the device name from manufacturer and model, dropping blank parts and any part equal
    // to "unknown" ignoring case.
    Iterable rawParts = Lists.asList(new String[]{Build.MANUFACTURER, Build.MODEL});
    ArrayList nonBlankParts = new ArrayList();
    for (Object element : rawParts) {
      String part = (String) element;
      if (!StringUtils.isBlank(part)
          && !part.equalsIgnoreCase("unknown")) {
        nonBlankParts.add(element);
      }
    }
    // The LinkedHashSet drops a repeated part while keeping order, so a model equal to its
    // manufacturer "X1" yields just "X1"; the parts are joined with a single space.
    deviceName =
        Lists.joinToString(
            Lists.toList(new LinkedHashSet(nonBlankParts)), " ", null, 62);
    refreshTask = new ClockTicker(0, this);

    // Makes sure onDraw is invoked for this view.
    setWillNotDraw(false);
    setBackgroundColor(BACKGROUND);
  }

  /** Sizes of a million bytes and up in MB, smaller ones in KB (at least 1). */
  public static String formatSize(long bytes) {
    StringBuilder builder;
    String unit;
    // Decimal units: 2,500,000 bytes gives "2 MB" by integer division; 999,999 gives "999 KB".
    if (bytes >= 1000000L) {
      long megabytes = bytes / 1000000L;
      builder = new StringBuilder();
      builder.append(megabytes);
      unit = " MB";
    } else {
      // Anything under 1000 bytes, including zero or a negative count, is shown as "1 KB".
      long kilobytes = Math.max(1L, bytes / 1000L);
      builder = new StringBuilder();
      builder.append(kilobytes);
      unit = " KB";
    }
    return builder.append(unit).toString();
  }

  /**
   * Pulls the current status and info line while visible and redraws if either changed. A failing
   * or empty status source leaves everything as it is; a failing info source keeps the old info.
   */
  public final void refreshState() {
    // Hidden or gone views skip polling entirely, so no redraw is scheduled while invisible.
    if (getVisibility() == View.VISIBLE) {
      Object statusAttempt;
      try {
        statusAttempt = statusSource.invoke();
      } catch (Throwable error) {
        statusAttempt = new ResultFailure(error);
      }
      ScreenStatus newStatus = (ScreenStatus) (statusAttempt instanceof ResultFailure ? null : statusAttempt);
      if (newStatus != null) {
        Object infoAttempt;
        try {
          infoAttempt = infoSource.invoke();
        } catch (Throwable error) {
          infoAttempt = new ResultFailure(error);
        }
        InfoText newInfo = (InfoText) (infoAttempt instanceof ResultFailure ? null : infoAttempt);
        if (newInfo == null) {
          newInfo = info;
        }
        // Status uses its own equals, info a null-tolerant comparison; invalidate runs only on a
        // real change to avoid needless redraws.
        if (!newStatus.equals(status) || !ObjectUtils.areEqual(newInfo, info)) {
          status = newStatus;
          info = newInfo;
          invalidate();
        }
      }
    }
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    mainHandler.post(refreshTask);
  }

  @Override
  public final void onDetachedFromWindow() {
    // Removed before the superclass detaches, so no queued post of the task remains on the main
    // handler afterwards.
    mainHandler.removeCallbacks(refreshTask);
    super.onDetachedFromWindow();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    // For a 1080 by 1920 view at rotation 90 the logical space is 1920 by 1080, and all layout
    // below uses these logical sizes.
    boolean rotated = rotation == 90 || rotation == 270;
    float logicalWidth = rotated ? getHeight() : getWidth();
    float logicalHeight = rotated ? getWidth() : getHeight();
    // Nothing is drawn before the view has been measured to a non-zero size.
    if (logicalWidth <= 0 || logicalHeight <= 0) {
      return;
    }
    canvas.save();
    // Moving to the view centre, rotating, then stepping back by half the logical size puts the
    // logical origin at the rotated top-left corner.
    canvas.translate(getWidth() / 2f, getHeight() / 2f);
    canvas.rotate(rotation);
    canvas.translate(-logicalWidth / 2f, -logicalHeight / 2f);

    // Everything below is laid out in the rotated, logical coordinate space.
    canvas.drawColor(BACKGROUND);

    // For 1920 by 1080 at rotation 0 the key is 1920 shifted left 16 bits XOR 1080, so gradients
    // are rebuilt only when size or rotation changes.
    int key = ((int) logicalWidth << 16) ^ (int) logicalHeight ^ rotation;
    if (key != layoutKey) {
      layoutKey = key;
      float radius = Math.max(logicalWidth, logicalHeight) * 0.62f;
      radialGlow =
          new RadialGradient(
              logicalWidth * 0.92f,
              logicalHeight * 0.05f,
              radius,
              new int[] {UiUtils.withAlpha(SKY, 70), UiUtils.withAlpha(SKY, 0)},
              null,
              Shader.TileMode.CLAMP);
      // A warm counterpart to the cool glow, bottom-left.
      float warmRadius = Math.max(logicalWidth, logicalHeight) * 0.5f;
      accentGlow =
          new RadialGradient(
              logicalWidth * 0.05f,
              logicalHeight * 1.02f,
              warmRadius,
              new int[] {UiUtils.withAlpha(ACCENT, 26), UiUtils.withAlpha(ACCENT, 0)},
              null,
              Shader.TileMode.CLAMP);
      // Horizontal rule that fades in and out at both ends.
      borderGradient =
          new LinearGradient(
              0,
              0,
              logicalWidth,
              0,
              new int[] {UiUtils.withAlpha(HIGHLIGHT, 0), UiUtils.withAlpha(HIGHLIGHT, 90), UiUtils.withAlpha(HIGHLIGHT, 0)},
              null,
              Shader.TileMode.CLAMP);
    }
    // Background: a cool glow top-right, a warm glow bottom-left and a faint dot grid.
    paint.setShader(radialGlow);
    canvas.drawRect(0, 0, logicalWidth, logicalHeight, paint);
    paint.setShader(accentGlow);
    canvas.drawRect(0, 0, logicalWidth, logicalHeight, paint);
    paint.setShader(null);
    paint.setColor(UiUtils.withAlpha(DIM, 26));
    // Dot pitch is one twenty-second of the shorter side; at 1080 that is about 49 pixels with a
    // dot radius near 2.5.
    float pixel = Math.min(logicalWidth, logicalHeight) / 22f;
    for (float y = pixel; y < logicalHeight; y += pixel) {
      for (float x = pixel; x < logicalWidth; x += pixel) {
        canvas.drawCircle(x, y, pixel * 0.05f, paint);
      }
    }

    float min = Math.min(logicalWidth, logicalHeight);
    float pad = 0.06f * min;
    // The 5 percent margin keeps near-square surfaces on the landscape layouts.
    boolean portrait = logicalHeight > logicalWidth * 1.05f;

    // The idle landing draws its own larger centred mark, so the corner mark and wordmark appear
    // only for other states.
    if (!ObjectUtils.areEqual(status, StatusKind.IDLE)) {
      float logoSize = LOGO_BAND_FRACTION * min;
      if (logoDrawable != null) {
        logoDrawable.setBounds(
            (int) (pad), (int) (pad), (int) (pad + logoSize), (int) (pad + logoSize));
        logoDrawable.draw(canvas);
      }
      // Wordmark next to the mark, with a coloured trailing dot.
      textPaint.setTypeface(boldTypeface);
      textPaint.setTextSize(logoSize * LOGO_WORDMARK_SCALE);
      textPaint.setLetterSpacing(-0.04f);
      textPaint.setColor(PAPER);
      // With min 1080 the mark is 70.2 pixels and pad 64.8, so the wordmark starts at x 152.55
      // with text size about 54.8.
      float wordmarkX = logoSize * 1.25f + pad;
      float wordmarkY = logoSize * LOGO_BASELINE_FRACTION + pad;
      canvas.drawText("lumora", wordmarkX, wordmarkY, textPaint);
      float wordmarkWidth = textPaint.measureText("lumora");
      textPaint.setColor(HIGHLIGHT);
      // The dot is placed at the measured end of the wordmark, so it follows whatever width the
      // font gives the word.
      canvas.drawText(".", wordmarkWidth + wordmarkX, wordmarkY, textPaint);
      textPaint.setLetterSpacing(0f);
    }

    // Status line along the bottom edge
    float statusFontSize = 0.028f * min;
    float statusBaseline = logicalHeight - pad;
    // Dot radius is a third of the font size and its centre sits one radius above the baseline, so
    // it rests on the text baseline.
    int dotColor = info.active ? ACTIVE : INACTIVE;
    paint.setColor(dotColor);
    float dotRadius = 0.33f * statusFontSize;
    canvas.drawCircle(
        0.35f * statusFontSize + pad,
        statusBaseline - dotRadius,
        dotRadius,
        paint);
    textPaint.setTypeface(bodyTypeface);
    textPaint.setTextSize(statusFontSize);
    textPaint.setColor(DIM);
    float infoX = 1.1f * statusFontSize + pad;
    canvas.drawText(info.text, infoX, statusBaseline, textPaint);
    // Right-aligned by subtracting the measured width from the right padding edge.
    float rightTextWidth = textPaint.measureText("Lumora 2.0.16");
    float right = logicalWidth - pad;
    canvas.drawText("Lumora 2.0.16", right - rightTextWidth, statusBaseline, textPaint);
    // The device name is centred only when the logical width exceeds 1.2 times the shorter side;
    // otherwise it goes one line above the info text.
    if (deviceName.length() > 0 && logicalWidth > min * 1.2f) {
      canvas.drawText(deviceName, (logicalWidth - textPaint.measureText(deviceName)) / 2f, statusBaseline, textPaint);
    } else if (deviceName.length() > 0) {
      // Above the info line when there is no room for a centred third column.
      canvas.drawText(deviceName, infoX, statusBaseline - 1.6f * statusFontSize, textPaint);
    }

    // Accent rule above the status line
    paint.setShader(borderGradient);
    float wide = 1.2f * min;
    // The rule sits 2.2 font sizes above the baseline in wide layouts but 3.8 when the device name
    // takes the extra line, so it clears that line; it is at least one pixel thick.
    float lineY = statusBaseline - (logicalWidth > wide ? 2.2f : 3.8f) * statusFontSize;
    canvas.drawRect(pad, lineY, right, Math.max(1f, 0.0015f * min) + lineY, paint);
    paint.setShader(null);

    if (status instanceof PairedStatus) {
      // The pairing code is run through chunked(3) and joined with single spaces before it goes on
      // the badge.
      String code = Lists.joinToString(StringUtils.chunked(3, ((PairedStatus) status).code), " ", null, 62);
      if (!portrait) {
        // Landscape: label, headline and intro on the left, the pairing card on the right.
        float leftX = pad;
        float headlineTop = logicalHeight * 0.30f;
        drawLabel(canvas, "CONNECT YOUR SCREEN", leftX, headlineTop, min, ACCENT);
        float gap = min * 0.1f;
        // The headline and intro get the left half minus padding, leaving the card from 54 percent
        // of the width to the right edge.
        float columnWidth = logicalWidth * 0.5f - pad;
        drawHeadline(canvas, leftX, headlineTop + gap, min * 0.085f, columnWidth);
        float bodyOffset = min * 0.4f;
        drawBody(canvas, "Pair it once. Then everything you schedule plays here, even when the Wi-Fi drops.", leftX, headlineTop + bodyOffset, 0.034f * min, columnWidth);

        float cardLeft = logicalWidth * 0.54f;
        float cardTop = logicalHeight * 0.24f;
        drawPanel(canvas, cardLeft, cardTop, right, logicalHeight * 0.84f, min);
        float cardWidth = right - cardLeft;
        float cardPadding = cardWidth * 0.08f;
        textPaint.setTypeface(semiBoldTypeface);
        textPaint.setTextSize(0.045f * min);
        textPaint.setColor(PAPER);
        float cardInnerLeft = cardLeft + cardPadding;
        float cardNameTop = cardTop + cardPadding;
        canvas.drawText("Pair this screen", cardInnerLeft, textPaint.getTextSize() + cardNameTop, textPaint);
        // The badge spans from one gap below the card title to 0.31 of the shorter side below it,
        // about 0.21 of min tall.
        drawBadge(canvas, code, cardInnerLeft, cardNameTop + gap, right - cardPadding, min * 0.31f + cardNameTop, min);
        drawBody(canvas, "On your phone, open lumora.example/get and type this code.", cardInnerLeft, cardNameTop + bodyOffset, min * 0.032f, cardWidth - 2f * cardPadding);
      } else {
        float headlineTop = logicalHeight * 0.17f;
        float contentWidth = logicalWidth - 2f * pad;
        drawLabel(canvas, "CONNECT YOUR SCREEN", pad, headlineTop, min, ACCENT);
        drawHeadline(canvas, pad, min * 0.11f + headlineTop, min * 0.1f, contentWidth);
        // Card below the headline, full width.
        float cardTop = logicalHeight * 0.42f;
        drawPanel(canvas, pad, cardTop, right, logicalHeight * 0.8f, min);
        float cardPadding = contentWidth * 0.07f;
        textPaint.setTypeface(semiBoldTypeface);
        textPaint.setTextSize(0.055f * min);
        textPaint.setColor(PAPER);
        float cardInnerLeft = pad + cardPadding;
        float cardNameTop = cardTop + cardPadding;
        canvas.drawText("Pair this screen", cardInnerLeft, textPaint.getTextSize() + cardNameTop, textPaint);
        drawBadge(canvas, code, cardInnerLeft, min * 0.12f + cardNameTop, right - cardPadding, min * 0.42f + cardNameTop, min);
        drawBody(canvas, "On your phone, open lumora.example/get and type this code.", cardInnerLeft, min * 0.53f + cardNameTop, min * 0.042f, contentWidth - 2f * cardPadding);
      }
      // Both pairing layouts restore the canvas and return here, so the status card code below
      // never runs for a paired status.
      canvas.restore();
      return;
    }

    // Main card — "PAIRED" / "OFFLINE"
    float cardWidth = Math.min(logicalWidth - 2f * pad, min * 1.25f);
    float cardLeft = (logicalWidth - cardWidth) / 2f;
    float cardTop = 0.36f * logicalHeight;
    boolean downloading = status instanceof ContentStatus;
    CardText card;
    if (downloading) {
      ContentStatus content = (ContentStatus) status;
      int count = content.count;
      String detail;
      // The file index is capped at the count, so index 2 of 5 reads "3 of 5 files" and a final
      // index never shows more files than exist.
      if (count > 0) {
        detail =
            Math.min(content.index + 1, count)
                + " of "
                + count
                + " files · "
                + formatSize(content.position)
                + " of "
                + formatSize(content.duration)
                + ". It starts playing by itself.";
      } else {
        detail = "Fetching this screen\u2019s playlist. It starts playing by itself.";
      }
      card = new CardText("PAIRED", "Getting your content ready", detail, HIGHLIGHT);
    } else if (ObjectUtils.areEqual(status, StatusKind.EMPTY)) {
      card = new CardText("PAIRED", "Nothing to play yet", "Add a playlist to this screen in the console: v2.lumora.example → Screens.", HIGHLIGHT);
    } else if (status instanceof OfflineStatus) {
      String detail =
          ((OfflineStatus) status).hasCache
              ? "Checking again… This screen plays its saved content whenever it has some."
              : "Checking again… Check the Wi-Fi or network cable.";
      card = new CardText("OFFLINE", "Can’t reach Lumora", detail, ACCENT);
    } else {
      // Fallback for IDLE and any other status kind: no label, the headline and a starting
      // message.
      card = new CardText("", "Make every screen mean something.", "Starting…", HIGHLIGHT);
    }

    boolean idleLanding = ObjectUtils.areEqual(status, StatusKind.IDLE);
    if (idleLanding) {
      // Idle: the mark centred, with the headline and body centred below it.
      float markSize = min * 0.18f;
      if (logoDrawable != null) {
        float markTop = logicalHeight * 0.30f;
        logoDrawable.setBounds((int) ((logicalWidth - markSize) / 2f), (int) markTop, (int) ((logicalWidth + markSize) / 2f), (int) (markTop + markSize));
        logoDrawable.draw(canvas);
      }

      textPaint.setTypeface(headlineTypeface);
      textPaint.setTextSize(pad);
      textPaint.setColor(PAPER);
      float centerX = logicalWidth / 2f;
      // The headline and body sit 0.12 and 0.2 of the shorter side below the mark, centred by
      // subtracting half their measured width.
      float markBottom = logicalHeight * 0.30f + markSize;
      canvas.drawText(card.headline, centerX - textPaint.measureText(card.headline) / 2f, min * 0.12f + markBottom, textPaint);

      textPaint.setTypeface(bodyTypeface);
      textPaint.setTextSize(min * 0.032f);
      textPaint.setColor(DIM);
      canvas.drawText(card.body, centerX - textPaint.measureText(card.body) / 2f, min * 0.2f + markBottom, textPaint);
    } else {
      drawLabel(canvas, card.label, cardLeft, cardTop, min, card.color);
      textPaint.setTypeface(headlineTypeface);
      textPaint.setTextSize(min * 0.075f);
      textPaint.setColor(PAPER);
      // usedHeight is the last headline baseline plus a small gap, so the progress bar or body
      // starts just below however many lines the headline wrapped to.
      float usedHeight = min * 0.04f + drawWrappedText(canvas, card.headline, cardLeft, cardTop + min * 0.1f, cardWidth, textPaint.getTextSize() * 1.15f);
      float bodyGap;
      if (downloading) {
        ContentStatus content = (ContentStatus) status;
        long total = content.duration;
        // A zero total skips the bar, which also avoids dividing by zero in the fill width.
        if (total > 0L) {
          // Progress bar: a dim track with the downloaded share on top.
          float barHeight = Math.max(4f, 0.012f * min);
          paint.setColor(UiUtils.withAlpha(DIM, 60));
          float barBottom = usedHeight + barHeight;
          rectBuffer.set(cardLeft, usedHeight, cardLeft + cardWidth, barBottom);
          float barRadius = barHeight / 2f;
          canvas.drawRoundRect(rectBuffer, barRadius, barRadius, paint);
          paint.setColor(HIGHLIGHT);
          // The fill fraction is a float division of position by total, passed through clamp with
          // 0.02 before scaling to the card width.
          rectBuffer.set(cardLeft, usedHeight, ObjectUtils.clamp((float) content.position / total, 0.02f) * cardWidth + cardLeft, barBottom);
          canvas.drawRoundRect(rectBuffer, barRadius, barRadius, paint);
          bodyGap = pad + barHeight;
        } else {
          bodyGap = min * 0.02f;
        }
      } else {
        bodyGap = min * 0.02f;
      }
      drawBody(canvas, card.body, cardLeft, bodyGap + usedHeight, min * 0.036f, cardWidth);
    }

    canvas.restore();
  }

  /** Translucent rounded panel with a thin edge. */
  public final void drawPanel(Canvas canvas, float left, float top, float right, float bottom, float cornerRadius) {
    // cornerRadius is the shorter side here; with min 1080 the corners are about 37.8 pixels and
    // the edge about 2.2 pixels thick.
    float radius = 0.035f * cornerRadius;
    paint.setColor(UiUtils.withAlpha(PANEL, 235));
    rectBuffer.set(left, top, right, bottom);
    canvas.drawRoundRect(rectBuffer, radius, radius, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1f, cornerRadius * 0.002f));
    paint.setColor(PANEL_EDGE);
    canvas.drawRoundRect(rectBuffer, radius, radius, paint);
    // The shared paint is put back to FILL, otherwise later fills from other helpers would draw
    // only outlines.
    paint.setStyle(Paint.Style.FILL);
  }

  /** The pairing code, centred on a light rounded badge and shrunk to fit its width. */
  public final void drawBadge(Canvas canvas, String label, float left, float top, float right, float bottom, float cornerRadius) {
    float radius = cornerRadius * 0.025f;
    paint.setColor(SOFT_PAPER);
    rectBuffer.set(left, top, right, bottom);
    canvas.drawRoundRect(rectBuffer, radius, radius, paint);

    textPaint.setTypeface(headlineTypeface);
    textPaint.setColor(INK);
    textPaint.setLetterSpacing(0.06f);
    // The code starts at 62 percent of the badge height and is scaled down proportionally when it
    // is wider than 90 percent of the badge.
    textPaint.setTextSize((bottom - top) * 0.62f);
    float measuredWidth = textPaint.measureText(label);
    float maxTextWidth = (right - left) * 0.9f;
    if (measuredWidth > maxTextWidth) {
      textPaint.setTextSize(maxTextWidth / measuredWidth * textPaint.getTextSize());
    }
    Paint.FontMetrics metrics = textPaint.getFontMetrics();
    // Ascent is negative, so with ascent -40 and descent 10 the baseline lands 15 pixels below the
    // badge centre and the glyphs are vertically centred.
    float baseline = (top + bottom) / 2f - (metrics.ascent + metrics.descent) / 2f;
    canvas.drawText(label, (left + right) / 2f - textPaint.measureText(label) / 2f, baseline, textPaint);
    textPaint.setLetterSpacing(0f);
  }

  /** Small, widely tracked label. */
  public final void drawLabel(Canvas canvas, String text, float left, float top, float totalHeight, int color) {
    textPaint.setTypeface(boldTypeface);
    // totalHeight is the shorter side at every call, so the label is 2.8 percent of it.
    textPaint.setTextSize(totalHeight * 0.028f);
    textPaint.setLetterSpacing(0.14f);
    textPaint.setColor(color);
    canvas.drawText(text, left, top, textPaint);
    textPaint.setLetterSpacing(0f);
  }

  /** The two-line headline, scaled down so the wider line fits {@code maxWidth}. */
  public final void drawHeadline(Canvas canvas, float left, float top, float fontSize, float maxWidth) {
    textPaint.setTypeface(headlineTypeface);
    textPaint.setTextSize(fontSize);
    textPaint.setLetterSpacing(-0.03f);
    // Both fixed lines are measured at the requested size and scaled together by the wider one,
    // keeping them the same size.
    float block = Math.max(textPaint.measureText("Make every screen"), textPaint.measureText("mean something."));
    if (block > maxWidth) {
      textPaint.setTextSize(fontSize * maxWidth / block);
    }
    textPaint.setColor(PAPER);
    canvas.drawText("Make every screen", left, textPaint.getTextSize() + top, textPaint);
    textPaint.setColor(SOFT_PAPER);
    // The second baseline is 2.15 font sizes below top, so the two lines are 1.15 font sizes
    // apart.
    canvas.drawText("mean something.", left, textPaint.getTextSize() * 2.15f + top, textPaint);
    textPaint.setLetterSpacing(0f);
  }

  /** Body text in the dim colour, wrapped to {@code maxWidth}. */
  public final void drawBody(Canvas canvas, String text, float left, float top, float fontSize, float maxWidth) {
    textPaint.setTypeface(bodyTypeface);
    textPaint.setTextSize(fontSize);
    textPaint.setColor(DIM);
    // Line spacing is 1.45 times the font size.
    drawWrappedText(canvas, text, left, top, maxWidth, fontSize * 1.45f);
  }

  /* Wraps a String on spaces. Returns the baseline y of the last line drawn. */
  public final float drawWrappedText(
      Canvas canvas, String text, float left, float top, float maxWidth, float lineHeight) {
    // The first baseline sits 0.8 line heights below top.
    float y = 0.8f * lineHeight + top;
    StringBuilder line = new StringBuilder();
    Iterable words = StringUtils.split(text, new char[] {' '});
    for (Object element : words) {
      String word = (String) element;
      String candidate = line.length() == 0 ? word : line + " " + word;
      // Greedy wrap: a line is flushed only when it already has a word, so a single word wider
      // than maxWidth still gets its own line.
      if (textPaint.measureText(candidate) > maxWidth && line.length() > 0) {
        canvas.drawText(line.toString(), left, y, textPaint);
        y += lineHeight;
        line = new StringBuilder(word);
      } else {
        line = new StringBuilder(candidate);
      }
    }
    if (line.length() > 0) {
      canvas.drawText(line.toString(), left, y, textPaint);
    }
    // Empty text draws nothing but still returns the first baseline, which callers use as a layout
    // offset.
    return y;
  }
}
