/*
 * Builds the content of one screen widget from its PageSpec type and properties. Clock, QR and
 * text widgets become native views. Weather, YouTube and web widgets get a WebView, and unknown
 * types get a message asking for a newer app. The WebView and its refresh timer are owned by this
 * view: releaseWebView stops both, and showMessage calls it before replacing all children with a
 * grey-on-dark message.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Renders one widget of the screen: clock, text, QR code, or a web/HTML page.
 */
public final class WidgetView extends FrameLayout {

    public final PageSpec spec;
    public final Action logger;
    public WebView webView;
    /**
     * Zero unless a web widget sets a positive refreshSec.
     */
    public long refreshMillis;

    /** Posted after refreshMillis while a web page is shown. */
    public final ClockTicker refresher = new ClockTicker(6, this);

    public WidgetView(Context context, PageSpec spec, String html, String playerUrl, boolean lowMemory, Action logger) {
        super(context);
        this.spec = spec;
        this.logger = logger;
        JSONObject properties = spec.properties;
        switch (spec.type) {
            case "clock" -> addView(new ClockView(context, spec));
            case "qr" -> addView(new QrView(context, spec));
            case "text" -> {
                View text;
                // Only mode "static" gets a plain centred label; any other mode, including a
                // missing one, uses DynamicTextView.
                if ("static".equals(properties.optString("mode"))) {
                    TextView label = new TextView(getContext());
                    label.setText(properties.optString("text"));
                    label.setGravity(Gravity.CENTER);
                    label.setTextColor(spec.optColor(Color.WHITE, "color"));
                    label.setBackgroundColor(spec.optColor(Color.BLACK, "background"));
                    label.setTypeface(CommonUtils.typefaceFor(spec));
                    int pad = 48;
                    label.setPadding(pad, pad, pad, pad);
                    label.addOnLayoutChangeListener(new ViewLayoutListener(this, label, 1));
                    text = label;
                } else text = new DynamicTextView(context, spec);
                addView(text);
            }
            // Weather, YouTube and web widgets all go through fillWeb, which tells web apart from
            // the others by spec.type.
            case "weather" -> fillWeb(html,
                    playerUrl,
                    lowMemory);
            case "youtube" -> fillWeb(html,
                    playerUrl,
                    lowMemory);
            case "web" -> fillWeb(html,
                    playerUrl,
                    lowMemory);
            // Unknown types show a message instead of throwing, so one unsupported widget does not
            // break the screen.
            default ->
                    showMessage("This widget needs a newer box app.");
        }
    }

    /**
     * Shows a web view: a "web" widget loads its url and may reload it every
     * refreshSec seconds, the other types show the given HTML.
     */
    private void fillWeb(String html, String playerUrl, boolean lowMemory) {
        JSONObject properties = spec.properties;
        boolean isWeb = "web".equals(spec.type);
        // Non-web types need the HTML to be passed in; without it they show a waiting message and
        // create no WebView.
        if (!isWeb && html == null) {
            showMessage("Waiting for the internet to show this.");
            return;
        }
        if (lowMemory) {
            logger.invoke("widget: not enough free memory on this box for a web page");
            showMessage("This box has too little free memory to show web pages.");
            return;
        }
        WebView view;
        try {
            // Creating a WebView can throw on boxes without a usable implementation, so the
            // failure becomes an on-screen message.
            view = new WebView(getContext());
        } catch (Exception e) { // no WebView implementation on this device
            logger.invoke("widget: no web view on this box: " + e.getMessage());
            showMessage("This box cannot show web pages.");
            return;
        }
        // Stored before it is set up so that releaseWebView can always find and destroy it.
        webView = view;
        view.setBackgroundColor(Color.BLACK);
        view.setFocusable(false);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets pages start media without a touch, since nobody taps the screen.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true); // page may lay out wider than the view
        settings.setLoadWithOverviewMode(true);
        view.setWebViewClient(new WidgetWebClient(this));
        addView(view,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (!isWeb) {
            // The trailing "/" makes relative links in the HTML resolve under playerUrl.
            view.loadDataWithBaseURL(playerUrl + "/",
                    html,
                    "text/html",
                    "utf-8",
                    null);
            return;
        }
        int zoom = properties.optInt("zoom", 100);
        // A zoom of 100 leaves the WebView's default scale untouched; any other value is passed as
        // the initial scale, for example 150.
        if (zoom != 100) view.setInitialScale(zoom);
        view.loadUrl(properties.optString("url"));
        // Multiplies by a long so large refreshSec values do not overflow int, for example 300
        // gives 300000 ms. A zero or negative value starts no timer.
        refreshMillis = properties.optInt("refreshSec", 0) * 1000L;
        if (refreshMillis > 0) postDelayed(refresher, refreshMillis);
    }

    /** Releases the web view completely — the refresh timer must not outlive it. */
    public void releaseWebView() {
        WebView web = webView;
        if (web == null) return;
        // Cleared first so a second call returns at once and nothing else uses a WebView that is
        // being destroyed.
        webView = null;
        removeCallbacks(refresher);
        removeView(web);
        try {
            web.stopLoading();
            web.loadUrl("about:blank");
            // Replaces WidgetWebClient so late callbacks from the page no longer reach this view.
            web.setWebViewClient(new WebViewClient());
            web.removeAllViews();
            web.destroy();
        } catch (Throwable ignored) {
        }
    }

    public void showMessage(String message) {
        // Releasing first also cancels the refresh timer before the WebView is dropped with the
        // other children.
        releaseWebView();
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText(message);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.rgb(0xC8, 0xC8, 0xC8));
        label.setBackgroundColor(Color.rgb(0x18, 0x18, 0x1B));
        label.setTextSize(28);
        label.setPadding(64, 64, 64, 64);
        addView(label);
    }
}
