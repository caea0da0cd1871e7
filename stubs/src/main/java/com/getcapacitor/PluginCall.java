// Stand-in for Capacitor's PluginCall (Capacitor is not served here): one call from the web app,
// with its options, answered once through the Bridge.
package com.getcapacitor;

import java.util.Collections;

import org.json.JSONObject;

public class PluginCall {

    private final Bridge bridge;
    private final JSONObject message;
    private final JSONObject options;

    PluginCall(Bridge bridge, JSONObject message) {
        this.bridge = bridge;
        this.message = message;
        JSONObject given = message.optJSONObject("options");
        this.options = given == null ? new JSONObject() : given;
    }

    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        bridge.sendResult(message, true, new JSONObject());
    }

    public void reject(String msg) {
        reject(msg, null);
    }

    public void reject(String msg, Exception exception) {
        bridge.sendResult(message, false, new JSONObject(Collections.singletonMap("message", msg)));
    }
}
