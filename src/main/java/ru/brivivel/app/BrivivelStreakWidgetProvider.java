/*
 * Keeps a home-screen streak widget in sync with a JSON payload cached in private shared
 * preferences, redrawing every instance from that cache and refreshing the cache over HTTPS on a
 * single background thread. The system update callback and a custom refresh broadcast both first
 * draw from the cache, then fetch, then draw again once the fetch finishes. Clicks open the main
 * activity on a dashboard or repeat path built from a stored action URL, which must pass the host
 * check or is replaced by the fallback. The endpoint, action URL and payload keys are shared with
 * the web-facing plugin, which writes them.
 */
package ru.brivivel.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrivivelStreakWidgetProvider extends AppWidgetProvider {

  /**
   * Preference file and key names are package-visible so the plugin reads and writes the exact
   * same store.
   */
  static final String PREFERENCES = "brivivel_streak_widget";
  static final String KEY_ENDPOINT = "endpoint";
  static final String KEY_ACTION_URL = "action_url";
  static final String KEY_PAYLOAD = "payload";
  static final String FALLBACK_ACTION_URL = "https://streaklearn.example/dashboard";
  static final String ALLOWED_HOST = "streaklearn.example";

  private static final String ACTION_REFRESH = "ru.brivivel.app.action.REFRESH_STREAK_WIDGET";

  private static final String TAG = "BrivivelWidget";
  /**
   * One worker thread runs refreshes one at a time, so two overlapping fetches never race on the
   * cached payload.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  /**
   * The three day arrays run in parallel: slot i of each targets the i-th entry of the streak's
   * week array, and their length of seven fixes how many days are drawn.
   */
  private static final int[] DAY_CIRCLES = {
      R.id.streak_day_circle_1,
      R.id.streak_day_circle_2,
      R.id.streak_day_circle_3,
      R.id.streak_day_circle_4,
      R.id.streak_day_circle_5,
      R.id.streak_day_circle_6,
      R.id.streak_day_circle_7,
  };

  private static final int[] DAY_ICONS = {
      R.id.streak_day_icon_1,
      R.id.streak_day_icon_2,
      R.id.streak_day_icon_3,
      R.id.streak_day_icon_4,
      R.id.streak_day_icon_5,
      R.id.streak_day_icon_6,
      R.id.streak_day_icon_7,
  };

  private static final int[] DAY_LABELS = {
      R.id.streak_day_label_1,
      R.id.streak_day_label_2,
      R.id.streak_day_label_3,
      R.id.streak_day_label_4,
      R.id.streak_day_label_5,
      R.id.streak_day_label_6,
      R.id.streak_day_label_7,
  };

  /**
   * Targets this provider class explicitly so the broadcast reaches onReceive, which starts a
   * draw-then-fetch cycle.
   */
  public static void requestRefresh(Context context) {
    Intent intent = new Intent(context, BrivivelStreakWidgetProvider.class);
    intent.setAction(ACTION_REFRESH);
    context.sendBroadcast(intent);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The superclass still routes standard widget actions to onUpdate and the other callbacks;
    // only the custom refresh action goes on to fetch.
    super.onReceive(context, intent);
    if (!ACTION_REFRESH.equals(intent.getAction())) {
      return;
    }
    renderAll(context);
    // goAsync keeps the broadcast alive past this method; the worker must call finish on it.
    refreshInBackground(context, goAsync());
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    render(context, appWidgetManager, appWidgetIds);
    refreshInBackground(context, goAsync());
  }

  public static void renderAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] appWidgetIds = manager.getAppWidgetIds(
        new ComponentName(context, BrivivelStreakWidgetProvider.class)
    );
    render(context, manager, appWidgetIds);
  }

  private static void render(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    SharedPreferences prefs = preferences(context);
    JSONObject payload = parsePayload(prefs.getString(KEY_PAYLOAD, ""));
    // The content is shown only if the cache parsed with ok true, has visible true and holds a
    // streak object; otherwise the empty state is shown.
    boolean hasStreak = payload != null && payload.optBoolean("visible") && payload.optJSONObject("streak") != null;

    for (int appWidgetId : appWidgetIds) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_streak);
      views.setViewVisibility(R.id.streak_content, hasStreak ? View.VISIBLE : View.GONE);
      views.setViewVisibility(R.id.streak_empty, hasStreak ? View.GONE : View.VISIBLE);

      // Request codes are unique per widget and per target path
      PendingIntent dashboardIntent = openPathIntent(context, prefs, appWidgetId, 1, "/dashboard");
      PendingIntent repeatIntent = openPathIntent(context, prefs, appWidgetId, 2, "/repeat");
      views.setOnClickPendingIntent(R.id.streak_root, dashboardIntent);
      views.setOnClickPendingIntent(R.id.streak_danger_text, dashboardIntent);
      views.setOnClickPendingIntent(R.id.streak_repeat_text, repeatIntent);

      if (hasStreak) {
        bindPayload(context, views, payload);
      }
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }

  private static void bindPayload(Context context, RemoteViews views, JSONObject payload) {
    JSONObject streak = payload.optJSONObject("streak");
    JSONObject goal = payload.optJSONObject("today_goal");
    if (streak == null) {
      return;
    }

    int current = Math.max(0, streak.optInt("current", 0));
    int freezes = Math.max(0, streak.optInt("freezes", 0));
    boolean hasGoal = goal != null;
    int done = hasGoal ? Math.max(0, goal.optInt("done", 0)) : 0;
    // The target is clamped to at least 1, so a goal of done 1 with no reached or left fields
    // gives reached false, left 2, and the danger text shows 2 lessons left.
    int target = hasGoal ? Math.max(1, goal.optInt("target", 1)) : 0;
    boolean reached = hasGoal && goal.optBoolean("reached", done >= target);
    int left = hasGoal ? Math.max(0, goal.optInt("left", target - done)) : 0;
    boolean danger = hasGoal && !reached && left > 0;

    JSONObject repeat = payload.optJSONObject("repeat");
    int due = repeat == null ? 0 : Math.max(0, repeat.optInt("due", 0));
    // Even when available is true, the repeat line stays hidden unless due is positive.
    boolean hasRepeat = repeat != null && repeat.optBoolean("available", due > 0) && due > 0;

    views.setTextViewText(
        R.id.streak_count_text,
        context.getString(R.string.widget_streak_days, current, dayWord(current))
    );
    views.setTextViewText(R.id.streak_freezes_text, String.valueOf(freezes));
    if (danger) {
      views.setTextViewText(R.id.streak_danger_text, context.getString(R.string.widget_lessons_left, left, lessonWord(left)));
    }
    if (hasRepeat) {
      views.setTextViewText(R.id.streak_repeat_text, context.getString(R.string.widget_repeat_due, due));
    }
    views.setViewVisibility(R.id.streak_details, View.VISIBLE);
    views.setViewVisibility(R.id.streak_danger_text, danger ? View.VISIBLE : View.GONE);
    views.setViewVisibility(R.id.streak_repeat_text, hasRepeat ? View.VISIBLE : View.GONE);
    views.setViewVisibility(
        R.id.streak_mobile_actions,
        danger && hasRepeat ? View.VISIBLE : View.GONE
    );
    // The done row appears only when there is neither a lesson shortfall nor a repeat due; the
    // two-button row needs both.
    views.setViewVisibility(
        R.id.streak_done_row,
        danger || hasRepeat ? View.GONE : View.VISIBLE
    );

    JSONArray week = streak.optJSONArray("week");
    for (int index = 0; index < DAY_ICONS.length; index++) {
      // A missing week array or a missing entry draws that slot as a future day that is not today,
      // so a short array still fills all seven circles.
      JSONObject day = week == null ? null : week.optJSONObject(index);
      String state = day == null ? "future" : day.optString("state", "future");
      boolean today = day != null && day.optBoolean("today", false);
      views.setInt(
          DAY_CIRCLES[index],
          "setBackgroundResource",
          backgroundForState(state, today)
      );
      views.setTextColor(
          DAY_LABELS[index],
          context.getColor(today ? R.color.secondaryText : R.color.shadowColor)
      );
      int icon = iconForState(state);
      // INVISIBLE rather than GONE keeps the icon's space, so future days stay aligned with the
      // others.
      views.setViewVisibility(DAY_ICONS[index], icon == 0 ? View.INVISIBLE : View.VISIBLE);
      if (icon != 0) {
        views.setImageViewResource(DAY_ICONS[index], icon);
      }
    }
  }

  private static int iconForState(String state) {
    if ("done".equals(state)) return R.drawable.ic_streak_check_small;
    if ("frozen".equals(state)) return R.drawable.ic_streak_snowflake_small;
    if ("missed".equals(state)) return R.drawable.ic_streak_close_small;
    return 0;
  }

  /**
   * Each state has its own today variant; any unknown state string falls back to the future
   * background.
   */
  private static int backgroundForState(String state, boolean today) {
    if (today) {
      if ("done".equals(state)) return R.drawable.widget_day_done_today;
      if ("frozen".equals(state)) return R.drawable.widget_day_frozen_today;
      if ("missed".equals(state)) return R.drawable.widget_day_missed_today;
      return R.drawable.widget_day_future_today;
    }
    if ("done".equals(state)) return R.drawable.widget_day_done;
    if ("frozen".equals(state)) return R.drawable.widget_day_frozen;
    if ("missed".equals(state)) return R.drawable.widget_day_missed;
    return R.drawable.widget_day_future;
  }

  private static PendingIntent openPathIntent(
      Context context,
      SharedPreferences prefs,
      int appWidgetId,
      int requestType,
      String path
  ) {
    // Only the scheme, host and port of the stored URL survive, since the path is replaced and the
    // query and fragment are cleared below.
    String actionUrl = prefs.getString(KEY_ACTION_URL, FALLBACK_ACTION_URL);
    if (!isAllowedHttpsUrl(actionUrl)) {
      actionUrl = FALLBACK_ACTION_URL;
    }
    Uri uri = Uri.parse(actionUrl)
        .buildUpon()
        .path(path)
        .clearQuery()
        .fragment(null)
        .build();
    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(uri);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_UPDATE_CURRENT swaps in the latest URI when the same request code is reused on later
    // draws.
    return PendingIntent.getActivity(
        context,
        appWidgetId * 10 + requestType,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static JSONObject parsePayload(String raw) {
    if (raw == null || raw.trim().isEmpty()) {
      return null;
    }
    try {
      JSONObject payload = new JSONObject(raw);
      // Payloads whose ok flag is missing or false count as absent, the same as unreadable JSON.
      return payload.optBoolean("ok", false) ? payload : null;
    } catch (JSONException error) {
      return null;
    }
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  static boolean isAllowedHttpsUrl(String raw) {
    if (raw == null || raw.trim().isEmpty()) {
      return false;
    }
    Uri uri = Uri.parse(raw);
    if (!"https".equalsIgnoreCase(uri.getScheme())) {
      return false;
    }
    String host = uri.getHost();
    if (host == null) {
      return false;
    }
    String normalized = host.trim().toLowerCase();
    // The leading dot means only real subdomains pass; a host that just ends in the same letters
    // without a dot is rejected.
    return normalized.equals(ALLOWED_HOST) || normalized.endsWith("." + ALLOWED_HOST);
  }

  private static void refreshInBackground(Context context, BroadcastReceiver.PendingResult pendingResult) {
    // The application context outlives this receiver call, and the worker uses it after onReceive
    // or onUpdate has returned.
    Context appContext = context.getApplicationContext();
    EXECUTOR.execute(() -> {
      HttpURLConnection connection = null;
      try {
        SharedPreferences prefs = preferences(appContext);
        String endpoint = prefs.getString(KEY_ENDPOINT, "");
        if (!isAllowedHttpsUrl(endpoint)) {
          // This early return still reaches the finally block, so the widget is redrawn and the
          // broadcast is finished.
          return;
        }
        connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // With redirects off, a 302 or 303 reaches the status check below instead of being
        // followed to another host.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        // Sends the WebView's cookies for the endpoint so the request carries the same login
        // session as the app's web content.
        String cookie = CookieManager.getInstance().getCookie(endpoint);
        if (cookie != null && !cookie.trim().isEmpty()) {
          connection.setRequestProperty("Cookie", cookie);
        }

        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
          String raw = readBody(connection.getInputStream());
          JSONObject payload = new JSONObject(raw);
          if (payload.optBoolean("ok", false)) {
            // A 200 whose body lacks ok true leaves the previous cache in place; any other status
            // not listed below also keeps it.
            prefs.edit().putString(KEY_PAYLOAD, raw).apply();
          }
        } else if (
            status == HttpURLConnection.HTTP_UNAUTHORIZED
                || status == HttpURLConnection.HTTP_FORBIDDEN
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
        ) {
          // Session is gone: drop the cached payload
          prefs.edit().remove(KEY_PAYLOAD).apply();
        }
      } catch (Exception error) {
        Log.w(TAG, "Background refresh failed: " + error.getClass().getSimpleName());
      } finally {
        // Always redraws from whatever the cache now holds and releases the pending broadcast,
        // whether the fetch succeeded, failed or was skipped.
        if (connection != null) {
          connection.disconnect();
        }
        renderAll(appContext);
        pendingResult.finish();
      }
    });
  }

  /**
   * Joins lines without separators, so line breaks in the body are dropped before JSON parsing.
   */
  private static String readBody(InputStream inputStream) throws IOException {
    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(inputStream, StandardCharsets.UTF_8)
    )) {
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    }
    return builder.toString();
  }

  // Russian plural form of "day" for the given count
  private static String dayWord(int value) {
    int abs = Math.abs(value);
    int mod100 = abs % 100;
    int mod10 = abs % 10;
    // Uses the usual Russian rule: 1, 21 and 101 take the first form; 11 falls through because
    // mod100 is 11; 2 to 4 and 22 take the second; 12 to 14 and the rest take the third.
    if (mod10 == 1 && mod100 != 11) return "день";
    if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return "дня";
    return "дней";
  }

  // Russian plural form of "lesson" for the given count
  private static String lessonWord(int value) {
    int abs = Math.abs(value);
    int mod100 = abs % 100;
    int mod10 = abs % 10;
    // Follows the same three-way rule as dayWord, for example 3 takes the second form and 13 takes
    // the third.
    if (mod10 == 1 && mod100 != 11) return "урок";
    if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return "урока";
    return "уроков";
  }
}
