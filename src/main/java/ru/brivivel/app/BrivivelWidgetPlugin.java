/*
 * Exposes widget control to the Capacitor web layer by writing the same shared preferences the
 * widget provider reads. Each write call first checks both URLs with the provider's host rule and
 * rejects the call otherwise. sync stores a ready payload and redraws at once, configure stores
 * only the URLs and triggers a network refresh, and clear wipes the store so the widget falls back
 * to its empty state.
 */
package ru.brivivel.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "BrivivelWidget")
public class BrivivelWidgetPlugin extends Plugin {

  private boolean isSafeHttpsUrl(String raw) {
    return BrivivelStreakWidgetProvider.isAllowedHttpsUrl(raw);
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(
        BrivivelStreakWidgetProvider.PREFERENCES,
        Context.MODE_PRIVATE
    );
  }

  @PluginMethod
  public void sync(PluginCall call) {
    String endpoint = call.getString("endpoint", "");
    String actionUrl = call.getString("actionUrl", "");
    String payload = call.getString("payload", "");
    // Missing arguments default to empty strings, which fail this check.
    if (!isSafeHttpsUrl(endpoint) || !isSafeHttpsUrl(actionUrl)) {
      call.reject("Widget URLs must be HTTPS on streaklearn.example");
      return;
    }
    try {
      // Enforces the same ok flag the provider's parser requires, so the widget never stores a
      // payload that would render as empty.
      if (!new JSONObject(payload).optBoolean("ok", false)) {
        call.reject("Invalid widget payload");
        return;
      }
    } catch (JSONException error) {
      call.reject("Invalid widget payload", error);
      return;
    }
    preferences()
        .edit()
        .putString(BrivivelStreakWidgetProvider.KEY_ENDPOINT, endpoint)
        .putString(BrivivelStreakWidgetProvider.KEY_ACTION_URL, actionUrl)
        .putString(BrivivelStreakWidgetProvider.KEY_PAYLOAD, payload)
        .apply();
    // Redraws synchronously from the new cache without a network fetch.
    BrivivelStreakWidgetProvider.renderAll(getContext());
    call.resolve();
  }

  @PluginMethod
  public void configure(PluginCall call) {
    String endpoint = call.getString("endpoint", "");
    String actionUrl = call.getString("actionUrl", "");
    if (!isSafeHttpsUrl(endpoint) || !isSafeHttpsUrl(actionUrl)) {
      call.reject("Widget URLs must be HTTPS on streaklearn.example");
      return;
    }
    preferences()
        .edit()
        .putString(BrivivelStreakWidgetProvider.KEY_ENDPOINT, endpoint)
        .putString(BrivivelStreakWidgetProvider.KEY_ACTION_URL, actionUrl)
        .apply();
    BrivivelStreakWidgetProvider.requestRefresh(getContext());
    call.resolve();
  }

  @PluginMethod
  public void refresh(PluginCall call) {
    BrivivelStreakWidgetProvider.requestRefresh(getContext());
    call.resolve();
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Removes the endpoint too, so later background refreshes return early until configure or sync
    // runs again.
    preferences().edit().clear().apply();
    BrivivelStreakWidgetProvider.renderAll(getContext());
    call.resolve();
  }
}
