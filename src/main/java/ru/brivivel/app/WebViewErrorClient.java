/*
 * Extends Capacitor's WebView client to detect failed main-frame loads, remember their URL and
 * tell MainActivity to show or hide its error overlay. hasError is cleared when a page starts and
 * by retryLoad, and it is set by either error callback. onPageFinished reports success only while
 * it is still clear, so the finish event of a failed load leaves the overlay up.
 */
package ru.brivivel.app;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.Map;

final class WebViewErrorClient extends BridgeWebViewClient {

    private final MainActivity activity;
    private boolean hasError;
    private String failedUrl;

    WebViewErrorClient(Bridge bridge, MainActivity activity) {
        super(bridge);
        this.activity = activity;
    }

    /**
     * The marker header name matches case-insensitively and its value must be exactly 1; null
     * headers count as unmarked.
     */
    private boolean isHandledError(Map<String, String> headers) {
        if (headers == null) return false;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if ("X-Brivivel-Handled-Error".equalsIgnoreCase(header.getKey()) &&
                "1".equals(header.getValue())) return true;
        }
        return false;
    }

    /**
     * With no recorded URL, or a blank one, the current page is reloaded instead.
     */
    void retryLoad(WebView webView) {
        String url = failedUrl;
        hasError = false;
        if (url == null || url.trim().isEmpty()) webView.reload();
        else webView.loadUrl(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!hasError) {
            failedUrl = null;
            activity.onPageReady();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        hasError = false;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (!request.isForMainFrame()) return;
        hasError = true;
        failedUrl = request.getUrl().toString();
        activity.showError(false);
    }

    @Override
    public void onReceivedHttpError(
        WebView view,
        WebResourceRequest request,
        WebResourceResponse response
    ) {
        super.onReceivedHttpError(view, request, response);
        // Only main-frame responses with status 500 or above count, and responses carrying the
        // marker header are skipped.
        if (!request.isForMainFrame() || response.getStatusCode() < 500) return;
        if (isHandledError(response.getResponseHeaders())) return;
        hasError = true;
        failedUrl = request.getUrl().toString();
        activity.showError(true);
    }
}
