// Stand-in for Capacitor's BridgeWebViewClient (Capacitor is not served here): the WebViewClient
// that a bridge's WebView starts with, and the base of the app's own client.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    public BridgeWebViewClient(Bridge bridge) {
    }
}
