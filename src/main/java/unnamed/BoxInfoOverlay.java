/*
 * Builds and drives a full-screen overlay showing box status, playback and start-up settings, and
 * action buttons, plus a PIN keypad that gates protected actions. Every change of state (showing,
 * a PIN key, a settings change) ends in relayout(), which discards all child views and rebuilds
 * them from the fields and the current manifest in getBox().scheduleStore. The rebuilt panel is
 * sized from a 720-pixel reference, so its layout is the same at any resolution, and is rotated to
 * the requested orientation. Protected actions go through requestPinUnlock(), which either runs
 * the WorkHandle at once or keeps it in callback until onPinKey() accepts "OK". A main-looper
 * Handler hides the overlay 30 s after show().
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtanix.box.MainActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A FrameLayout with a dimmed backdrop that hosts one rotated panel. All mutable state is read and
 * written on the main thread, because the handler is bound to the main looper and views are
 * rebuilt in place.
 */
public final class BoxInfoOverlay extends FrameLayout {
    /**
     * Shared palette. makeButton, makeText and the panel builders pick colours only from these
     * constants, so changing one restyles every matching element.
     */
    public static final int colorPanelDark = Color.rgb(27, 26, 24);
    public static final int colorCard = Color.rgb(37, 36, 32);
    public static final int colorTextPrimary = Color.rgb(246, 247, 249);
    public static final int colorTextSecondary = Color.rgb(185, 179, 168);
    public static final int colorBorder = Color.rgb(69, 66, 60);
    public static final int colorAccentBlue = Color.rgb(165, 184, 255);
    public static final int colorScrimDark = Color.rgb(20, 22, 31);
    public static final int colorOkGreen = Color.rgb(127, 216, 164);
    public static final int colorWarnOrange = Color.rgb(255, 184, 107);
    public static final int colorErrorPink = Color.rgb(255, 180, 168);
    public static final int colorErrorBorder = Color.rgb(107, 58, 51);

    /**
     * Panel rotation in degrees, always kept in 0..359 by show().
     */
    public int rotation;
    /**
     * True once a PIN has been accepted during the current showing. show() resets it, so every new
     * showing asks for the PIN again.
     */
    public boolean unlocked;
    /**
     * Pending protected action waiting for a correct PIN. While it is non-null, relayout() draws
     * the keypad instead of the info panels.
     */
    public WorkHandle callback;
    /**
     * Wrong PIN attempts since the last lockout. It goes back to 0 when it reaches 5 and a lockout
     * starts.
     */
    public int wrongPinCount;
    /**
     * SystemClock.elapsedRealtime() value in milliseconds until which keys are ignored. 0 means
     * there is no lockout.
     */
    public long lockoutUntil;
    public int volume;
    /**
     * Text for the update button while a check runs. It survives relayout() because
     * buildActionsPanel reads it, and show() clears it.
     */
    public String checkingLabel;
    /**
     * Label of the orientation most recently chosen from this overlay. buildPlaybackPanel shows it
     * in place of the computed label.
     */
    public String saveNote;
    public final ActivityHolder activityHolder;
    public final Handler handler;
    public final DispatchTask hideTask;
    /**
     * Pixels per layout unit, recomputed by relayout() as the shorter screen side divided by 720.
     */
    public float scale;
    /**
     * Digits typed so far, at most 8 characters. The keypad shows only dots for it, never the
     * digits.
     */
    public String pinEntry;

    /**
     * Starts hidden (GONE) with no children. show() builds the first layout, so nothing is drawn
     * before it is called.
     */
    public BoxInfoOverlay(MainActivity host, ActivityHolder activityHolder) {
        super(host);
        this.activityHolder = activityHolder;
        // Bound to the main looper, so hideTask always runs on the UI thread whichever thread
        // posts it.
        this.handler = new Handler(Looper.getMainLooper());
        this.hideTask = new DispatchTask(13, this);
        this.scale = 1.0f;
        this.pinEntry = "";
        setBackgroundColor(Color.argb(160, 10, 10, 12));
        // A clickable root consumes touches that miss the panel, so they never reach the views
        // underneath the translucent backdrop.
        setClickable(true);
        setVisibility(View.GONE);
    }

    /**
     * Hands the restart to the box controller with a reason string. The overlay itself is not
     * hidden here.
     */
    public static void onRestartClick(BoxInfoOverlay overlay, View view) {
        overlay.getBox().restartApp("restarted from Box info");
    }

    /**
     * Cycles the box orientation to the next entry of PageSizes.orientations. It then saves the
     * choice and rebuilds the panel so the button shows the new label.
     */
    public static void onOrientationClick(BoxInfoOverlay overlay, PlayerSettings settings, boolean isPortrait) {
        // The settings passed in are a fallback. When a manifest is loaded, its current settings
        // take over, so the cycle starts from the stored state.
        Manifest manifest = overlay.getBox().scheduleStore.current;
        if (manifest != null) {
            settings = manifest.settings;
        }
        // An empty orientation means none has been set yet. It is taken as the current display
        // shape, so the search starts from the matching plain entry.
        String orientation = settings.orientation;
        if (orientation.length() == 0) {
            orientation = isPortrait ? "portrait" : "landscape";
        }
        int degrees = settings.rotation;
        List<OrientationOption> options = PageSizes.orientations;
        int index = 0;
        boolean found = false;
        for (OrientationOption option : options) {
            if (option.name.equals(orientation) && option.degrees == degrees) {
                found = true;
                break;
            }
            index++;
        }
        // A miss gives -1, so the modulo step picks entry 0. With 4 options and a match at index
        // 3, (3+1)%4 wraps to 0. The list must not be empty, because size 0 would make the modulo
        // throw ArithmeticException.
        if (!found) {
            index = -1;
        }
        // Cycle to the option after the current one
        OrientationOption next = options.get((index + 1) % options.size());
        // saveNote is set after applySettings, so the rebuilt button and its note text reflect the
        // choice just sent.
        BoxController.savePanelSettings(overlay.getBox(), null, next, 1);
        overlay.saveNote = next.label;
        overlay.relayout();
    }

    /**
     * Starts an update check on the box executor, off the UI thread. Both the field and the
     * pressed button get the "Checking…" text, so the label also survives any relayout that
     * happens during the check.
     */
    public static void onCheckUpdateClick(BoxInfoOverlay overlay, View view) {
        overlay.checkingLabel = "Checking…";
        ((Button) view).setText("Checking…");
        // UpdateCheckCallback keeps this overlay and the pressed button, so the result can be
        // shown on that same view.
        BoxController box = overlay.getBox();
        UpdateCheckCallback updateCallback = new UpdateCheckCallback(overlay, view);
        box.worker.execute(new MultiTaskRunnable(box, updateCallback, 9));
    }

    /**
     * Shows the new level at once and then pushes it to the box settings. A level of 0 is shown as
     * "Muted", not as "0".
     */
    public static void onVolumeChanged(BoxInfoOverlay overlay, int volume, TextView view) {
        overlay.volume = volume;
        view.setText(volume == 0 ? "Muted" : String.valueOf(volume));
        // The local volume field is updated first, so a relayout caused by applySettings already
        // draws the new value.
        BoxController.savePanelSettings(overlay.getBox(), volume, null, 2);
    }

    /**
     * Routes one keypad key: "⌫" removes a digit, "OK" checks the entry, and any other key must be
     * a digit string for Integer.parseInt.
     */
    public static void onPinKey(String key, BoxInfoOverlay overlay, View view) {
        try {
            // Backspace is passed to onPinDigit as a null digit.
            if (Compare.areEqual(key, "⌫")) {
                overlay.onPinDigit(null);
            } else if (Compare.areEqual(key, "OK")) {
                // With no manifest or no PIN configured, the check below is skipped and "OK"
                // unlocks directly.
                Manifest manifest = overlay.getBox().scheduleStore.current;
                PinConfig pin = manifest != null ? manifest.pin : null;
                if (pin != null) {
                    String entry = overlay.pinEntry;
                    // The stored hash is the hex SHA-256 of "salt:pin"
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    Charset charset = Encodings.UTF_8;
                    // The salt and the typed entry are joined with ':' and hashed as UTF-8. For
                    // salt "s" and entry "1234", the bytes of "s:1234" are hashed.
                    byte[] hash = digest.digest((pin.salt + ":" + entry).getBytes(charset));
                    StringBuilder builder = new StringBuilder();
                    builder.append("");
                    // Each digest byte becomes two lowercase hex digits with nothing between them.
                    // A 32-byte SHA-256 digest therefore gives a 64-character string to compare
                    // with pin.hash.
                    int count = 0;
                    for (byte b : hash) {
                        if (++count > 1) {
                            builder.append("");
                        }
                        builder.append(String.format("%02x", Byte.valueOf(b)));
                    }
                    builder.append("");
                    byte[] entered = builder.toString().getBytes(charset);
                    byte[] expected = pin.hash.getBytes(charset);
                    // Compares the byte forms of both hex strings with MessageDigest.isEqual.
                    // Arrays of different lengths, or any case difference in the stored hash,
                    // count as a mismatch.
                    if (!MessageDigest.isEqual(entered, expected)) {
                        overlay.pinEntry = "";
                        // The fifth consecutive miss starts a 60 000 ms lockout and resets the
                        // counter. The relayout then disables every key and shows the lockout
                        // hint. Earlier misses only show "Wrong PIN" in the dots view.
                        if (++overlay.wrongPinCount >= 5) {
                            overlay.wrongPinCount = 0;
                            overlay.lockoutUntil = SystemClock.elapsedRealtime() + 60000L;
                            // Once the minute is over the keypad is drawn again, so its keys come back.
                            overlay.handler.postDelayed(() -> {
                                if (overlay.getShowing() && overlay.callback != null) overlay.relayout();
                            }, 60000L);
                            overlay.relayout();
                            return;
                        }
                        TextView dots = overlay.findViewWithTag("pin-dots");
                        if (dots != null) {
                            dots.setText("Wrong PIN");
                        }
                        return;
                    }
                }
                // Marks the overlay unlocked before running the pending action. The callback field
                // is cleared before proceed(), so an action that requests another unlock starts
                // from a clean state.
                overlay.unlocked = true;
                WorkHandle pending = overlay.callback;
                overlay.callback = null;
                if (pending != null) {
                    pending.proceed();
                }
                // The pending action may have hidden the overlay. A relayout happens only while it
                // is still visible, and it swaps the keypad for the info panels.
                if (overlay.getShowing()) {
                    overlay.relayout();
                }
            } else {
                // Keys other than "⌫" and "OK" come from the fixed digit list in relayout, so
                // parseInt receives "0" to "9".
                overlay.onPinDigit(Integer.parseInt(key));
            }
        } catch (Throwable t) {
            // Any failure, including the checked exception that MessageDigest.getInstance may
            // throw, is rethrown unchanged and not wrapped.
            throw rethrow(t);
        }
    }

    /**
     * The box controller is fetched from AppHolder on every call, not cached in a field.
     */
    private final BoxController getBox() {
        return AppHolder.requireBox();
    }

    public final boolean getShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Converts layout units to pixels with the current scale, rounding to the nearest pixel. At
     * scale 1.5, scale(18) returns 27.
     */
    public final int scale(int dp) {
        return Math.round(dp * this.scale);
    }

    /**
     * Text size is set in raw pixels (unit 0), so spSize is multiplied by the overlay scale
     * instead of being scaled by the system font setting. Font padding is turned off so the text
     * is packed tighter.
     */
    public final TextView makeText(int spSize, int color, String text, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        // Example: at scale 1.5, a 28-unit title is drawn at 42 pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, spSize * this.scale);
        textView.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textView.setIncludeFontPadding(false);
        return textView;
    }

    /**
     * The corner radius is given in layout units and scaled here. strokeWidth is used as raw
     * pixels, so callers pass it already scaled.
     */
    public final GradientDrawable roundedBackground(int color, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(scale(radius));
        // A strokeColor of 0 or a width of 0 means no outline at all. This is how primary and
        // warning buttons get borderless default backgrounds.
        if (strokeColor != 0 && strokeWidth > 0) {
            gradientDrawable.setStroke(strokeWidth, strokeColor);
        }
        return gradientDrawable;
    }

    // A set flag bit drops the matching option: 0x2 primary, 0x4 danger, 0x8 warning,
    // 0x10 centered, 0x20 accessibility label
    public static Button makeButton(BoxInfoOverlay overlay, String text, boolean primary, String accessibilityLabel, Action onClick, int flags) {
        // Worked flags: 44 (32|8|4) gives a centred key with no warning or danger look, with
        // primary kept as passed, which is how "OK" alone is blue. 14 also clears primary but
        // keeps the label. 38 keeps warning, so "Allow" is orange. 60 keeps primary and
        // left-aligns, 62 is a plain left-aligned button, and 58 keeps danger, giving the exit
        // button pink text and a red border.
        if ((flags & 2) != 0) {
            primary = false;
        }
        boolean danger = (flags & 4) == 0;
        boolean warning = (flags & 8) == 0;
        boolean centered = (flags & 16) == 0;
        if ((flags & 32) != 0) {
            accessibilityLabel = null;
        }
        Button button = new Button(overlay.getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setContentDescription(accessibilityLabel != null ? accessibilityLabel : text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (centered ? 18 : 19) * overlay.scale);
        // Bold text marks filled buttons. Primary and warning buttons have a coloured fill, while
        // danger only changes the text and border colours.
        button.setTypeface((primary || warning) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        button.setGravity(centered ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(overlay.scale(centered ? 12 : 18), 0, overlay.scale(centered ? 12 : 18), 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        // Primary takes precedence over warning. Any other button uses the dark panel fill
        // whatever its danger flag.
        int color = primary ? colorAccentBlue : warning ? colorWarnOrange : colorPanelDark;
        // Dark text is used on the light filled buttons. Danger buttons get pink text and the rest
        // get the primary text colour.
        button.setTextColor(ColorStateList.valueOf((primary || warning) ? colorScrimDark : danger ? colorErrorPink : colorTextPrimary));
        // StateListDrawable uses the first state that matches. So focused comes before pressed,
        // and the empty state set, which matches anything, must stay last.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, overlay.roundedBackground(color, 12, colorTextPrimary, overlay.scale(3)));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, overlay.roundedBackground(color, 12, colorTextPrimary, overlay.scale(3)));
        // Focused and pressed states draw a 3-unit light outline for remote or keypad navigation.
        // The resting state has a 1-unit outline, or none for filled buttons.
        stateListDrawable.addState(new int[0], overlay.roundedBackground(color, 12, (primary || warning) ? 0 : danger ? colorErrorBorder : colorBorder, overlay.scale(1)));
        button.setBackground(stateListDrawable);
        button.setFocusable(true);
        button.setOnClickListener(new ButtonClickListener(overlay, onClick));
        return button;
    }

    /**
     * Resets all per-showing state, reads the volume from the manifest (0 without one), makes the
     * overlay visible and builds it. It then restarts the 30 s auto-hide.
     */
    public final void show(int rotationDegrees) {
        // Brings any angle into 0..359, negative ones included. For -90 this is ((-90 % 360) +
        // 360) % 360 = 270, and 450 becomes 90.
        this.rotation = ((rotationDegrees % 360) + 360) % 360;
        this.unlocked = false;
        this.callback = null;
        this.checkingLabel = null;
        Manifest manifest = getBox().scheduleStore.current;
        // The volume is copied at show time. Later changes go through onVolumeChanged, so relayout
        // never reads the manifest volume again.
        this.volume = manifest != null ? manifest.settings.volume : 0;
        setVisibility(View.VISIBLE);
        relayout();
        // Removing hideTask before posting it again means repeated show() calls keep a single
        // timer, counted from the latest call.
        this.handler.removeCallbacks(this.hideTask);
        this.handler.postDelayed(this.hideTask, 30000L);
    }

    /**
     * Does nothing when the overlay is not visible. Otherwise it cancels the timer, drops the
     * views so they are rebuilt on the next show(), and asks the activity to hide the system UI.
     */
    public final void hide() {
        if (getShowing()) {
            this.handler.removeCallbacks(this.hideTask);
            setVisibility(View.GONE);
            removeAllViews();
            // The host activity is reached through activityHolder, not through getContext().
            this.activityHolder.activity.hideSystemUi();
        }
    }

    /**
     * Rebuilds the whole view tree from the current fields. It chooses one of three layouts: the
     * PIN keypad when a callback is pending, a single portrait column, or three landscape columns.
     */
    public final void relayout() {
        int displayWidth;
        int displayHeight;
        removeAllViews();
        // Before the first layout pass the view has size 0, so the display metrics stand in for
        // each measured side.
        Integer measuredWidth = getWidth() > 0 ? Integer.valueOf(getWidth()) : null;
        if (measuredWidth != null) {
            displayWidth = measuredWidth.intValue();
        } else {
            displayWidth = getResources().getDisplayMetrics().widthPixels;
        }
        Integer measuredHeight = getHeight() > 0 ? Integer.valueOf(getHeight()) : null;
        if (measuredHeight != null) {
            displayHeight = measuredHeight.intValue();
        } else {
            displayHeight = getResources().getDisplayMetrics().heightPixels;
        }
        // At 90 or 270 degrees the rotated panel sees the display sideways. Width and height are
        // swapped, so a 1920×1080 display gives a 1080×1920 portrait panel.
        boolean quarterTurn = this.rotation == 90 || this.rotation == 270;
        int screenWidth = quarterTurn ? displayHeight : displayWidth;
        int screenHeight = quarterTurn ? displayWidth : displayHeight;
        // Scale comes from the shorter side divided by 720. For 1920×1080 this is 1080/720 = 1.5
        // in either rotation.
        this.scale = Math.min(screenWidth, screenHeight) / 720.0f;
        boolean isPortrait = screenHeight > screenWidth;
        int width = screenWidth;
        int height = screenHeight;
        LinearLayout sections;
        // The keypad takes priority over both panel layouts whenever a protected action is
        // waiting.
        if (this.callback != null) {
            LinearLayout column = createColumn(scale(18));
            column.setPadding(scale(40), scale(32), scale(40), scale(32));
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            column.addView(makeText(28, colorTextPrimary, "Enter the box PIN", true));
            // While locked out, the hint changes and every key is disabled below, so taps do
            // nothing until the minute has passed.
            boolean lockedOut = SystemClock.elapsedRealtime() < this.lockoutUntil;
            String hint = lockedOut ? "Too many wrong tries. Try again in a minute." : "Set in the console under Account → Device profile, where it can also be changed.";
            TextView hintText = makeText(17, colorTextSecondary, hint, false);
            hintText.setGravity(Gravity.CENTER);
            column.addView(hintText);
            // An empty entry shows "–" and otherwise one dot per digit. onPinDigit later updates
            // this same view through its "pin-dots" tag.
            String dots = this.pinEntry.length() == 0 ? "–" : StringUtils.repeat(this.pinEntry.length(), "•");
            TextView dotsText = makeText(34, colorAccentBlue, dots, true);
            dotsText.setTag("pin-dots");
            column.addView(dotsText);
            GridLayout grid = new GridLayout(getContext());
            grid.setColumnCount(3);
            // Keys are added row by row into 3 columns, giving 1-2-3 / 4-5-6 / 7-8-9 / ⌫-0-OK.
            for (String pinKey : Lists.listOf(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "OK"})) {
                // Only "OK" is passed as primary. Flags 44 centre the key and clear the
                // accessibility label, so each key's content description is its own text, which
                // findUpdateButton looks for as "1".
                Button pinButton = makeButton(this, pinKey, Compare.areEqual(pinKey, "OK"), null, new OverlayAction(pinKey, this), 44);
                pinButton.setEnabled(!lockedOut);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                layoutParams.width = scale(96);
                layoutParams.height = scale(56);
                layoutParams.setMargins(scale(6), scale(6), scale(6), scale(6));
                grid.addView(pinButton, layoutParams);
            }
            column.addView(grid);
            // Every child gets wrap-content params with horizontal centring, so the title, hint,
            // dots and grid all sit centred in the column.
            int childCount = column.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = column.getChildAt(i);
                LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                childParams.gravity = Gravity.CENTER_HORIZONTAL;
                child.setLayoutParams(childParams);
            }
            sections = column;
        } else if (isPortrait) {
            LinearLayout column = createColumn(scale(18));
            column.setPadding(scale(28), scale(28), scale(28), scale(28));
            column.addView(buildHeader());
            column.addView(buildSection("This box", buildStatusPanel()));
            column.addView(buildSection("Playback", buildPlaybackPanel()));
            column.addView(buildSection("Start-up", buildStartupPanel()));
            // true asks for the two-column button grid, which fits the narrower portrait width.
            column.addView(buildActionsPanel(true), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            sections = column;
        } else {
            LinearLayout column = createColumn(scale(22));
            column.setPadding(scale(32), scale(28), scale(32), scale(28));
            column.addView(buildHeader());
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(buildSection("This box", buildStatusPanel()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            LinearLayout middleColumn = createColumn(scale(20));
            middleColumn.addView(buildSection("Playback", buildPlaybackPanel()));
            middleColumn.addView(buildSection("Start-up", buildStartupPanel()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            LinearLayout.LayoutParams middleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            middleParams.setMargins(scale(20), 0, scale(20), 0);
            row.addView(middleColumn, middleParams);
            row.addView(buildSection("Actions", buildActionsPanel(false)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            column.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            sections = column;
        }
        // The keypad panel has a fixed 600×560 units. The info panel fills the screen minus
        // margins: in portrait at scale 1.5, a width of 1080 gives 1080 - 96 = 984 pixels.
        int panelWidth = this.callback != null ? scale(600) : width - (isPortrait ? scale(64) : scale(96));
        int panelHeight = this.callback != null ? scale(560) : height - scale(isPortrait ? 80 : 64);
        sections.setBackground(roundedBackground(colorPanelDark, 20, 0, 0));
        sections.setElevation(scale(24));
        // The frame has the unrotated screen size and is rotated around its centre. At 90 degrees
        // a 1080×1920 frame, centred in a 1920×1080 overlay, therefore covers it exactly.
        FrameLayout frameRoot = new FrameLayout(getContext());
        frameRoot.addView(sections, new FrameLayout.LayoutParams(panelWidth, panelHeight, Gravity.CENTER));
        frameRoot.setRotation(this.rotation);
        addView(frameRoot, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        // Posted to the panel so that the task runs after the new views have been attached.
        sections.post(new DispatchTask(this, sections, 14));
    }

    /**
     * Vertical LinearLayout whose children are spaced by gapPx. The gap comes from an invisible
     * divider drawable of that height shown only between children (mode 2).
     */
    public final LinearLayout createColumn(int gapPx) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Mode 2 means dividers only between children, so there is no gap above the first child or
        // below the last.
        linearLayout.setShowDividers(2);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setSize(1, gapPx);
        linearLayout.setDividerDrawable(gradientDrawable);
        return linearLayout;
    }

    /**
     * Header row with the box icon, a title and subtitle that take the spare width, and a
     * right-aligned close hint.
     */
    public final LinearLayout buildHeader() {
        Manifest manifest = getBox().scheduleStore.current;
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        BoxIconView boxIconView = new BoxIconView(Objects.requireNonNull(getContext()));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(scale(40), scale(40));
        iconParams.setMarginEnd(scale(16));
        row.addView(boxIconView, iconParams);
        LinearLayout titles = createColumn(scale(2));
        String myScreen;
        // An empty screen name counts as missing, so both cases fall back to "This screen".
        if (manifest != null) {
            myScreen = manifest.screen;
            if (myScreen.length() == 0) {
                myScreen = null;
            }
            if (myScreen == null) {
                myScreen = "This screen";
            }
        } else {
            myScreen = "This screen";
        }
        titles.addView(makeText(28, colorTextPrimary, myScreen, true));
        // The item count drives the subtitle: 0 gives "nothing to play", 1 gives "playing 1 item",
        // and 5 gives "playing 5 items".
        int size = manifest != null ? manifest.items.size() : 0;
        String workspace;
        // An empty workspace becomes null, so listOfNotNull drops it. For example, workspace
        // "Lobby" with 3 items gives "Lobby · playing 3 items", and no workspace gives just
        // "playing 3 items".
        if (manifest == null || (workspace = manifest.workspace).length() == 0) {
            workspace = null;
        }
        String subtitle = Lists.joinToString(Lists.listOfNotNull(new String[]{workspace,
                size == 0 ? "nothing to play" : "playing ".concat(size == 1 ? "1 item" : size + " items")}), " · ", null, 62);
        // The hint text matches the 30 000 ms delay posted in show().
        titles.addView(makeText(17, colorTextSecondary, subtitle, false));
        row.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView closeHint = makeText(16, colorTextSecondary, "Back to close\nCloses by itself after 30 s", false);
        closeHint.setGravity(Gravity.END);
        row.addView(closeHint);
        return row;
    }

    /**
     * Card with an upper-cased, letter-spaced title above content that fills the card width.
     */
    public final LinearLayout buildSection(String title, ViewGroup content) {
        LinearLayout section = createColumn(scale(12));
        section.setPadding(scale(22), scale(20), scale(22), scale(20));
        section.setBackground(roundedBackground(colorCard, 14, 0, 0));
        // Locale.ROOT keeps the upper-casing the same under any device language.
        String upperTitle = title.toUpperCase(Locale.ROOT);
        TextView titleText = makeText(15, colorTextSecondary, upperTitle, false);
        titleText.setLetterSpacing(0.08f);
        section.addView(titleText);
        section.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return section;
    }

    /**
     * Collects device facts into label/value rows: the memory and storage of the files directory,
     * network, server contact and process uptime. Each row has a fixed 112-unit label column.
     */
    public final LinearLayout buildStatusPanel() {
        String networkText;
        Object networkResult;
        Object systemService = getContext().getSystemService("activity");
        ActivityManager activityManager = (ActivityManager) systemService;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        File file = getContext().getFilesDir();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Any failure while reading network info is turned into a ResultFailure, which is then
        // treated the same as no connection.
        try {
            Context context = getContext();
            networkResult = AppHolder.networkInfo(context);
        } catch (Throwable th) {
            networkResult = new ResultFailure(th);
        }
        // Only a successful result is cast to JSONObject. A failure becomes null and falls to "Not
        // connected".
        JSONObject network = (JSONObject) (networkResult instanceof ResultFailure ? null : networkResult);
        String type = network != null ? network.optString("type") : null;
        // A missing, empty or "none" type all show as "Not connected".
        if (type == null || type.equals("") || type.equals("none")) {
            networkText = "Not connected";
        } else if (type.equals("wifi")) {
            // The signal level maps as 3 or more to Strong, 2 to Fair and 0–1 to Weak. A missing
            // signal gives -1 and an empty word, which is dropped when the parts are joined.
            int signal = network.optInt("signal", -1);
            String strength = "";
            if (signal >= 3) {
                strength = "Strong";
            } else if (signal == 2) {
                strength = "Fair";
            } else if (signal >= 0) {
                strength = "Weak";
            }
            ArrayList<String> parts = new ArrayList<>();
            // Empty parts are left out. Signal 2 with an ip value gives "Wi‑Fi · Fair · <ip>", and
            // no ip gives "Wi‑Fi · Fair".
            for (String part : Lists.listOf(new String[]{"Wi\u2011Fi", strength, network.optString("ip")})) {
                if (part.length() > 0) {
                    parts.add(part);
                }
            }
            networkText = Lists.joinToString(parts, " · ", null, 62);
        } else {
            // Other types are shown with the first letter upper-cased, so "ethernet" becomes
            // "Ethernet", followed by the ip if there is one.
            String typeName = network.optString("type");
            if (typeName.length() > 0) {
                String firstChar = String.valueOf(typeName.charAt(0));
                String upperCase = firstChar.toUpperCase(Locale.ROOT);
                typeName = upperCase + typeName.substring(1);
            }
            ArrayList<String> parts = new ArrayList<>();
            for (String part : Lists.listOf(new String[]{typeName, network.optString("ip")})) {
                if (part.length() > 0) {
                    parts.add(part);
                }
            }
            networkText = Lists.joinToString(parts, " · ", null, 62);
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Counted as connected only when stateSince is set and not older than lastUpdate. The
        // shown age is the seconds since stateSince, formatted by PageSizes.formatDuration.
        boolean isConnected = getBox().stateSince > 0L && getBox().stateSince >= getBox().lastUpdate;
        String serverText = isConnected
                ? StringUtils.concat("Connected · ", PageSizes.formatDuration((elapsedRealtime - getBox().stateSince) / 1000L), " ago")
                : "Can't reach the server";
        ArrayList<String> boxParts = new ArrayList<>();
        // Blank parts and the literal "unknown" are skipped, so a device reporting an unknown
        // manufacturer shows only its model.
        for (String part : Lists.listOf(new String[]{Build.MANUFACTURER, Build.MODEL})) {
            if (!StringUtils.isBlank(part) && !part.equals("unknown")) {
                boxParts.add(part);
            }
        }
        // Byte counts are divided by 1048576 before formatting, so formatSize receives whole
        // mebibytes. Uptime is measured from this process's start.
        List<InfoRow> rows = Lists.listOf(new InfoRow[]{
                new InfoRow("App", "2.0.16 (26)"),
                new InfoRow("Box", Lists.joinToString(boxParts, " ", null, 62)),
                new InfoRow("Android", Build.VERSION.RELEASE),
                new InfoRow("Screen", displayMetrics.widthPixels + " × " + displayMetrics.heightPixels),
                new InfoRow("Memory", PageSizes.formatSize((memoryInfo.totalMem - memoryInfo.availMem) / 1048576L) + " of " + PageSizes.formatSize(memoryInfo.totalMem / 1048576L) + " used"),
                new InfoRow("Storage", PageSizes.formatSize(file.getUsableSpace() / 1048576L) + " free of " + PageSizes.formatSize(file.getTotalSpace() / 1048576L)),
                new InfoRow("Network", networkText),
                new InfoRow("Server", serverText),
                new InfoRow("Running", PageSizes.formatDuration((SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()) / 1000L))});
        // Values are cut to one line with an ellipsis, so long network or device strings never
        // push rows apart.
        LinearLayout list = createColumn(scale(11));
        for (InfoRow infoRow : rows) {
            String label = (String) infoRow.first;
            String value = (String) infoRow.second;
            LinearLayout line = new LinearLayout(getContext());
            line.addView(makeText(18, colorTextSecondary, label, false), new LinearLayout.LayoutParams(scale(112), LinearLayout.LayoutParams.WRAP_CONTENT));
            int color = colorTextPrimary;
            // Only the Server value is coloured: green when connected and orange otherwise.
            if (Compare.areEqual(label, "Server")) {
                color = isConnected ? colorOkGreen : colorWarnOrange;
            }
            TextView valueText = makeText(18, color, value, false);
            valueText.setMaxLines(1);
            valueText.setEllipsize(TextUtils.TruncateAt.END);
            line.addView(valueText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            list.addView(line);
        }
        return list;
    }

    /**
     * Volume controls and the orientation cycler. Without a manifest a default BatteryStatus is
     * used, so the panel still builds.
     */
    public final LinearLayout buildPlaybackPanel() {
        Manifest manifest = getBox().scheduleStore.current;
        // A new BatteryStatus gives the defaults when no manifest has been loaded.
        PlayerSettings settings = manifest != null ? manifest.settings : new PlayerSettings();
        LinearLayout panel = createColumn(scale(14));
        LinearLayout volumeRow = new LinearLayout(getContext());
        volumeRow.setGravity(Gravity.CENTER_VERTICAL);
        volumeRow.addView(makeText(18, colorTextSecondary, "Volume", false), new LinearLayout.LayoutParams(scale(112), LinearLayout.LayoutParams.WRAP_CONTENT));
        // When the console has muted the box, no buttons are offered and only a note is shown.
        if (settings.muted) {
            volumeRow.addView(makeText(18, colorTextPrimary, "Muted in the console", false));
        } else {
            int currentVolume = this.volume;
            String volumeLabel = currentVolume == 0 ? "Muted" : String.valueOf(currentVolume);
            TextView volumeText = makeText(18, colorTextPrimary, volumeLabel, true);
            volumeText.setGravity(Gravity.CENTER);
            // One PageSink wraps the volume label. Both step buttons share it, so either button
            // updates the same text.
            PageSink pageSink = new PageSink(this, volumeText, 9);
            volumeRow.addView(makeButton(this, "−", false, "Volume down", new VolumeStep(pageSink, this, 0), 14),
                    new LinearLayout.LayoutParams(scale(44), scale(44)));
            volumeRow.addView(volumeText, new LinearLayout.LayoutParams(scale(56), LinearLayout.LayoutParams.WRAP_CONTENT));
            volumeRow.addView(makeButton(this, "+", false, "Volume up", new VolumeStep(pageSink, this, 1), 14),
                    new LinearLayout.LayoutParams(scale(44), scale(44)));
        }
        panel.addView(volumeRow);
        LinearLayout orientationRow = new LinearLayout(getContext());
        orientationRow.setGravity(Gravity.CENTER_VERTICAL);
        orientationRow.addView(makeText(18, colorTextSecondary, "Orientation", false), new LinearLayout.LayoutParams(scale(112), LinearLayout.LayoutParams.WRAP_CONTENT));
        // The fallback shape here comes from the raw display metrics, not from the rotated panel,
        // and is the same value onOrientationClick receives.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        boolean isPortrait = displayMetrics.heightPixels > displayMetrics.widthPixels;
        String orientation = settings.orientation;
        int degrees = settings.rotation;
        // An empty orientation is replaced by the display shape so that it can match a plain
        // entry.
        if (orientation.length() == 0) {
            orientation = isPortrait ? "portrait" : "landscape";
        }
        OrientationOption match = null;
        // The first entry whose name and degrees both match gives the label.
        for (OrientationOption orientationOption : PageSizes.orientations) {
            if (orientationOption.name.equals(orientation) && orientationOption.degrees == degrees) {
                match = orientationOption;
                break;
            }
        }
        String label;
        // Without a match a label is built instead. "landscape" at 180 degrees becomes "Landscape,
        // turned 180°".
        if (match != null) {
            label = match.label;
        } else {
            if (orientation.length() > 0) {
                String firstChar = String.valueOf(orientation.charAt(0));
                String upperCase = firstChar.toUpperCase(Locale.ROOT);
                orientation = upperCase + orientation.substring(1);
            }
            // The ▸ suffix added below marks the button as cycling to the next option on each
            // press.
            label = orientation + ", turned " + degrees + "°";
        }
        // Flags 46 give a centred neutral button. RotationListener carries the same settings and
        // shape into onOrientationClick.
        TextView orientationButton = makeButton(this, label.concat("  ▸"), false, null, new RotationListener(this, settings, isPortrait), 46);
        // Once an orientation has been picked here, its label replaces the computed one, and the
        // note text below switches to the saved message.
        String note = this.saveNote;
        if (note != null) {
            orientationButton.setText(note.concat("  ▸"));
        }
        orientationRow.addView(orientationButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, scale(44)));
        panel.addView(orientationRow);
        // The explanatory line changes with saveNote.
        panel.addView(makeText(15, colorTextSecondary, this.saveNote != null ? "Saved. The screen switches when its content for the new shape is ready." : "Changes here also show in the console. The TV's own volume is set on the TV.", false));
        return panel;
    }

    /**
     * Three status rows with a tick or cross and, where a permission is missing, an "Allow" button
     * that asks for it.
     */
    public final LinearLayout buildStartupPanel() {
        Manifest manifest = getBox().scheduleStore.current;
        PlayerSettings currentSettings = manifest != null ? manifest.settings : new PlayerSettings();
        LinearLayout panel = createColumn(scale(12));
        int sdk = Build.VERSION.SDK_INT;
        boolean startOnPower = currentSettings.startOnPower;
        BoxController box = getBox();
        ArrayList permissions = DeviceInfo.getPermissions(box.app);
        // Below API 29 the overlay capability counts as granted without checking. The same holds
        // for installing below API 26.
        boolean overlayAllowed = sdk < 29 || permissions.contains("overlay");
        boolean installAllowed = sdk < 26 || permissions.contains("install-packages");
        // The power-on row is ticked only when the console setting is on and the overlay
        // permission is present. It still offers "overlay" whenever that permission is missing,
        // even if the setting is off.
        List<SettingRow> rows = Lists.listOf(new SettingRow[]{
                new SettingRow(startOnPower ? "Starts after power on" : "Start after power on is off in the console", !overlayAllowed ? "overlay" : null, startOnPower && overlayAllowed),
                new SettingRow("Comes back by itself if it stops", overlayAllowed ? null : "overlay", overlayAllowed),
                new SettingRow("Allowed to install updates", !installAllowed ? "install" : null, installAllowed)});
        // Each row shows a green tick or an orange cross, the label in the spare width and, if
        // present, a 40-unit-high Allow button.
        for (SettingRow settingRow : rows) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            boolean granted = settingRow.granted;
            row.addView(makeText(18, granted ? colorOkGreen : colorWarnOrange, granted ? "✓" : "✗", true), new LinearLayout.LayoutParams(scale(28), LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(makeText(18, colorTextPrimary, settingRow.label, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            String permission = settingRow.permission;
            // A null permission means nothing is missing, so no button is added.
            if (permission != null) {
                row.addView(makeButton(this, "Allow", false, null, new OverlayAction(this, permission), 38),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, scale(40)));
            }
            panel.addView(row);
        }
        return panel;
    }

    /**
     * Six action buttons, placed either in a two-column grid or in a single column with Exit
     * pinned to the bottom.
     */
    public final ViewGroup buildActionsPanel(boolean twoColumns) {
        String label = this.checkingLabel;
        // The update button keeps the "Checking…" text across rebuilds while checkingLabel is set.
        Button updateButton = makeButton(this, label == null ? "Check for update" : label, true, null, new ActionListener(this, 7), 60);
        Button restartButton = makeButton(this, "Restart app", false, null, new ActionListener(this, 8), 62);
        Button wifiButton = makeButton(this, "Wi\u2011Fi settings", false, null, new ActionListener(this, 0), 62);
        Button settingsButton = makeButton(this, "Android settings", false, null, new ActionListener(this, 1), 62);
        // The home-screen label depends on whether the ".HomeAlias" component is explicitly
        // enabled (state 1). The default state 0 reads as not the home screen.
        Context activity = this.activityHolder.activity;
        boolean isHomeScreen = activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, activity.getPackageName() + ".HomeAlias")) == 1;
        Button homeButton = makeButton(this, isHomeScreen ? "Stop using as home screen" : "Use as home screen", false, null, new ActionListener(this, 2), 62);
        Button exitButton = makeButton(this, "Exit ScreenBox", false, null, new ActionListener(this, 3), 58);
        // In the grid, width 0 with a column weight of 1 makes both columns share the width
        // equally, and Integer.MIN_VALUE lets each button take the next free cell.
        if (twoColumns) {
            GridLayout grid = new GridLayout(getContext());
            grid.setColumnCount(2);
            for (Button button : Lists.listOf(new Button[]{updateButton, restartButton, wifiButton, settingsButton, homeButton, exitButton})) {
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(Integer.MIN_VALUE), GridLayout.spec(Integer.MIN_VALUE, 1.0f));
                layoutParams.width = 0;
                layoutParams.height = scale(56);
                layoutParams.setMargins(scale(6), scale(6), scale(6), scale(6));
                grid.addView(button, layoutParams);
            }
            return grid;
        }
        // In the single column, a weighted empty View takes all spare height, which pushes the
        // Exit button to the bottom of the card.
        LinearLayout list = createColumn(scale(12));
        for (Button button : Lists.listOf(new Button[]{updateButton, restartButton, wifiButton, settingsButton, homeButton})) {
            list.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(52)));
        }
        list.addView(new View(getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        list.addView(exitButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(52)));
        return list;
    }

    /**
     * Runs callback immediately when no PIN is configured or one was already accepted in this
     * showing. Otherwise it stores the callback, clears the entry and rebuilds into the keypad,
     * and onPinKey runs the callback after a correct "OK".
     */
    public final void requestPinUnlock(WorkHandle callback) {
        Manifest manifest = getBox().scheduleStore.current;
        // Only one pending action is kept, so a second request before unlocking replaces the
        // first.
        if ((manifest != null ? manifest.pin : null) != null && !this.unlocked) {
            this.callback = callback;
            this.pinEntry = "";
            relayout();
            return;
        }
        // No PIN gate applies here, so the action runs synchronously on the caller's thread.
        callback.proceed();
    }

    // Prefers the update button or the "1" PIN key, else the first enabled button
    public static View findUpdateButton(View root) {
        // Enabled Buttons are returned as they are. A disabled Button, and any view that is
        // neither a Button nor a ViewGroup, yields null.
        if ((root instanceof Button) && ((Button) root).isEnabled()) {
            return root;
        }
        // The first pass accepts a child's result only when its content description is exactly
        // "Check for update" or "1". The second pass returns the first non-null result in child
        // order.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View found = findUpdateButton(group.getChildAt(i));
                if (found != null && (Compare.areEqual(found.getContentDescription(), "Check for update") || Compare.areEqual(found.getContentDescription(), "1"))) {
                    return found;
                }
            }
            // Each subtree is searched again in the fallback pass.
            int childCount2 = group.getChildCount();
            for (int i = 0; i < childCount2; i++) {
                View found = findUpdateButton(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached when nothing in the tree is an enabled Button, for example on the keypad during
        // a lockout.
        return null;
    }

    /**
     * Appends a digit, or removes the last one when digit is null, and redraws the dots in place
     * without a full relayout.
     */
    public final void onPinDigit(Integer digit) {
        String dots;
        // Input is ignored during a lockout, which keeps the entry unchanged until the minute is
        // over.
        if (SystemClock.elapsedRealtime() >= this.lockoutUntil) {
            // The entry is limited to 8 characters by StringUtils.take, so keys pressed after the
            // eighth do not make the entry longer.
            this.pinEntry = digit == null ? StringUtils.dropLastChar(this.pinEntry) : StringUtils.take(8, this.pinEntry + digit);
            TextView dotsText = findViewWithTag("pin-dots");
            if (dotsText != null) {
                if (this.pinEntry.length() == 0) {
                    dots = "–";
                } else {
                    dots = StringUtils.repeat(this.pinEntry.length(), "•");
                }
                dotsText.setText(dots);
            }
        }
    }

    /**
     * Throws any Throwable without wrapping by casting it to the generic T. The RuntimeException
     * return type lets callers write "throw rethrow(t)", so the compiler sees that the branch
     * ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
