// Stand-in for Capacitor's BridgeActivity (Capacitor is not served here): collects the plugins
// registered before onCreate, builds the Bridge with its WebView as the content view and loads the
// start URL: the https URL of the VIEW intent that started or reached the activity, else server.url
// from assets/capacitor.config.json.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, pluginClasses);
        setContentView(bridge.getWebView());
        String url = viewUrl(getIntent());
        bridge.getWebView().loadUrl(url != null ? url : serverUrl());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = viewUrl(intent);
        if (url != null) bridge.getWebView().loadUrl(url);
    }

    private static String viewUrl(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        boolean view = intent != null && Intent.ACTION_VIEW.equals(intent.getAction());
        return view && data != null && "https".equals(data.getScheme()) ? data.toString() : null;
    }

    private String serverUrl() {
        try (InputStream input = getAssets().open("capacitor.config.json")) {
            String config = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(config).getJSONObject("server").getString("url");
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("capacitor.config.json has no server.url", error);
        }
    }
}
