/*
 * Keeps a widget's pages inside its WebView, reports main-frame load errors to the widget's
 * logger, and survives a crashed or killed page renderer by dropping the WebView and showing a
 * message instead of letting the app die.
 */
package unnamed;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WidgetWebClient extends WebViewClient {
    public final WidgetView widget;

    public WidgetWebClient(WidgetView widget) {
        this.widget = widget;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request == null || !request.isForMainFrame() || view != widget.webView) {
            return;
        }
        widget.logger.invoke("widget: " + widget.spec.type + ": page error " + error.getErrorCode() + " " + error.getDescription() + " (" + request.getUrl() + ")");
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view == widget.webView) {
            boolean crashed = detail != null && detail.didCrash();
            widget.logger.invoke("widget: " + widget.spec.type + ": web page renderer " + (crashed ? "crashed" : "was stopped"));
            widget.showMessage("This page stopped working.");
        } else {
            // A WebView already let go of: make sure it is gone.
            try {
                view.destroy();
            } catch (Throwable ignored) {
            }
        }
        return true;
    }
}
