// Stand-in for Capacitor's Bridge (Capacitor is not served here): owns the WebView, the plugins
// keyed by their @CapacitorPlugin name, and the one JavaScript interface through which the page
// calls a plugin method and gets its result back.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient(this));
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                // Only the context is set in this stub, unlike Capacitor, which also hands each
                // plugin its bridge and calls its load() hook once it is registered.
                plugin.context = activity;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), error);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    /**
     * Takes {pluginId, methodName, options, callbackId} from the page and runs that @PluginMethod
     * method; an unknown plugin or method is rejected.
     */
    @JavascriptInterface
    public void postMessage(String json) throws JSONException {
        JSONObject message = new JSONObject(json);
        PluginCall call = new PluginCall(this, message);
        String pluginId = message.optString("pluginId");
        String methodName = message.optString("methodName");
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // The plugin method runs right here on the WebView's JavaScript-bridge thread in this
            // stub, unlike Capacitor, which queues plugin calls onto its own background handler
            // thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject("No method " + methodName + " on plugin " + pluginId);
        } catch (ReflectiveOperationException error) {
            call.reject("Error in " + pluginId + "." + methodName, error);
        }
    }

    void sendResult(JSONObject message, boolean success, JSONObject data) {
        Map<String, Object> result = new HashMap<>();
        result.put("callbackId", message.opt("callbackId"));
        result.put("pluginId", message.opt("pluginId"));
        result.put("methodName", message.opt("methodName"));
        result.put("success", success);
        result.put(success ? "data" : "error", data);
        String script = "window.Capacitor.fromNative(" + new JSONObject(result) + ")";
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }
}
