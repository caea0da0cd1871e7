/*
 * Tests the streak home-screen widget provider under Robolectric, with one widget bound as id 7.
 * Most tests cache a JSON payload in the provider's SharedPreferences and redraw through
 * renderAll. Others trigger a fetch with an update broadcast or requestRefresh, then wait in
 * AppTest.awaitRefresh until the background fetch and redraw finish. Network tests point the
 * stored endpoint at a local HTTPS MockWebServer that the JDK trusts. Tap tests read back the
 * activity intents that widget clicks start.
 */
package ru.brivivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BrivivelStreakWidgetProviderTest {

    /**
     * This is the full baseline payload: streak 3 with 2 freezes, a three-day week whose second
     * day is today and frozen, 1 of 3 lessons done so 2 are left, and 4 repeats due; days 4 to 7
     * are absent from the week.
     */
    private static final String STREAK = "{\"ok\":true,\"visible\":true,\"streak\":{\"current\":3,\"freezes\":2,"
            + "\"week\":[{\"state\":\"done\"},{\"state\":\"frozen\",\"today\":true},{\"state\":\"missed\"}]},"
            + "\"today_goal\":{\"done\":1,\"target\":3},\"repeat\":{\"due\":4}}";

    private final Context context = AppTest.context();
    /**
     * Binding id 7 when the test object is built gives every test a placed widget before anything
     * renders, and all helpers below read widget 7 back.
     */
    private final AppWidgetManager manager = AppTest.placeWidget(7);
    private MockWebServer web;

    @After
    public void stopServer() throws Exception {
        if (web != null) web.shutdown();
    }

    @Test
    public void widgetDrawsTheCachedStreak() throws Exception {
        // The cache is filled before the broadcast, and no endpoint is stored, so what is drawn
        // comes from this cached payload.
        AppTest.prefs().edit().putString(BrivivelStreakWidgetProvider.KEY_PAYLOAD, STREAK).apply();

        context.sendBroadcast(update());
        AppTest.awaitRefresh();

        View widget = shadowOf(manager).getViewFor(7);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.streak_content).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.streak_empty).getVisibility());
        assertEquals("3 дня", text(widget, R.id.streak_count_text));
        assertEquals("2", text(widget, R.id.streak_freezes_text));
        // A goal of 1 done out of 3 gives 3 - 1 = 2 lessons left, and 2 takes the plural form
        // урока.
        assertEquals(context.getString(R.string.widget_lessons_left, 2, "урока"), text(widget, R.id.streak_danger_text));
        assertEquals(context.getString(R.string.widget_repeat_due, 4), text(widget, R.id.streak_repeat_text));
        // With lessons left and repeats due, the mobile actions row is shown and the done row is
        // hidden.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.streak_mobile_actions).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.streak_done_row).getVisibility());

        // Each week entry picks a circle background and an icon by its state. Among the days
        // checked, only the entry marked today gets the secondary label colour; the others keep
        // the shadow colour.
        assertDay(widget, 1, R.drawable.widget_day_done, R.drawable.ic_streak_check_small, R.color.shadowColor);
        assertDay(widget, 2, R.drawable.widget_day_frozen_today, R.drawable.ic_streak_snowflake_small, R.color.secondaryText);
        assertDay(widget, 3, R.drawable.widget_day_missed, R.drawable.ic_streak_close_small, R.color.shadowColor);
        // Days missing from the week are future days without an icon.
        assertDay(widget, 7, R.drawable.widget_day_future, 0, R.color.shadowColor);
    }

    @Test
    public void countsUsePluralsAndClamps() {
        // Counts follow Russian plural rules: 1 and 21 take день, 3 takes дня, and 5 and 11 take
        // дней. A negative count such as -4 is clamped to 0 before the form is chosen.
        String[][] streaks = {
            {"1", "1 день"}, {"3", "3 дня"}, {"5", "5 дней"}, {"11", "11 дней"}, {"21", "21 день"}, {"-4", "0 дней"},
        };
        for (String[] streak : streaks) {
            assertEquals(streak[1], text(draw("{\"current\":" + streak[0] + ",\"freezes\":-1}", null, null),
                    R.id.streak_count_text));
        }
        // A freeze count of -1 is clamped the same way and reads 0.
        assertEquals("0", text(draw("{\"freezes\":-1}", null, null), R.id.streak_freezes_text));

        // Lessons left is target minus done unless the goal carries left. So 1 - 0 = 1 gives урок
        // and 3 - 1 = 2 gives урока, while the explicit left of 11 wins over 20 - 0 = 20 and gives
        // уроков.
        String[][] goals = {
            {"{\"done\":0,\"target\":1}", "1", "урок"},
            {"{\"done\":1,\"target\":3}", "2", "урока"},
            {"{\"done\":0,\"target\":20,\"left\":11}", "11", "уроков"},
        };
        for (String[] goal : goals) {
            View widget = draw("{}", goal[0], null);
            assertEquals(context.getString(R.string.widget_lessons_left, Integer.parseInt(goal[1]), goal[2]),
                    text(widget, R.id.streak_danger_text));
            // These payloads have no repeat object, and without it both the mobile actions row and
            // the done row stay hidden.
            assertEquals(View.GONE, widget.findViewById(R.id.streak_mobile_actions).getVisibility());
            assertEquals(View.GONE, widget.findViewById(R.id.streak_done_row).getVisibility());
        }

        // A reached goal and a repeat with nothing due leave only the done row.
        View done = draw("{}", "{\"done\":1,\"target\":3,\"reached\":true}", "{\"available\":true,\"due\":0}");
        // reached true hides the lessons-left text even though 1 done is still below the target of
        // 3.
        assertEquals(View.GONE, done.findViewById(R.id.streak_danger_text).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.streak_repeat_text).getVisibility());
        assertEquals(View.VISIBLE, done.findViewById(R.id.streak_done_row).getVisibility());
    }

    @Test
    public void unusablePayloadsShowTheEmptyView() {
        // Each payload fails one requirement: it is absent, not JSON, has ok false, has visible
        // false, or lacks a streak object. Storing null through putString removes the key, so the
        // first case is an empty cache.
        String[] payloads = {
            null, "not json", "{\"ok\":false,\"visible\":true,\"streak\":{}}",
            "{\"ok\":true,\"visible\":false,\"streak\":{}}", "{\"ok\":true,\"visible\":true}",
        };
        for (String payload : payloads) {
            View widget = drawPayload(payload);
            assertEquals(payload, View.VISIBLE, widget.findViewById(R.id.streak_empty).getVisibility());
            assertEquals(payload, View.GONE, widget.findViewById(R.id.streak_content).getVisibility());
        }
    }

    @Test
    public void backgroundRefreshFetchesTheEndpointWithTheWebViewCookies() throws Exception {
        // A real HTTPS fetch is set up: the endpoint is stored, one response is queued, and a
        // session cookie is placed in the WebView CookieManager for the endpoint URL.
        web = AppTest.httpsServer();
        web.enqueue(new MockResponse().setBody(STREAK));
        AppTest.prefs().edit().putString(BrivivelStreakWidgetProvider.KEY_ENDPOINT, AppTest.endpoint(web)).apply();
        CookieManager.getInstance().setCookie(AppTest.endpoint(web), "session=abc");
        AtomicBoolean finished = new AtomicBoolean();

        // The final result receiver of an ordered broadcast runs only after the broadcast has
        // completed. So finished being true shows the provider did not leave the update broadcast
        // pending.
        context.sendOrderedBroadcast(update(), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.set(true);
            }
        }, null, 0, null, null);
        AppTest.awaitRefresh();

        // The recorded request is a GET to the stored path that asks for JSON and carries the
        // CookieManager cookie string unchanged.
        RecordedRequest request = web.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/api/widget", request.getPath());
        assertEquals("application/json", request.getHeader("Accept"));
        assertEquals("session=abc", request.getHeader("Cookie"));
        // The response body is cached verbatim and the widget is redrawn from it, which gives 3
        // дня.
        assertEquals(STREAK, AppTest.prefs().getString(BrivivelStreakWidgetProvider.KEY_PAYLOAD, null));
        assertEquals("3 дня", text(shadowOf(manager).getViewFor(7), R.id.streak_count_text));
        assertTrue(finished.get());
    }

    @Test
    public void refreshStatusesKeepOrDropTheCache() throws Exception {
        web = AppTest.httpsServer();
        AppTest.prefs().edit().putString(BrivivelStreakWidgetProvider.KEY_ENDPOINT, AppTest.endpoint(web)).apply();

        // ok false, a 500 status and a non-JSON body each leave the cached STREAK in place.
        assertEquals(STREAK, refreshWith(new MockResponse().setBody("{\"ok\":false}")));
        assertEquals(STREAK, refreshWith(new MockResponse().setResponseCode(500)));
        assertEquals(STREAK, refreshWith(new MockResponse().setBody("<html>")));
        // Index 0 holds the JSONException message, so the first two cases logged nothing under
        // this tag; the message names only the exception class.
        assertEquals("Background refresh failed: JSONException", ShadowLog.getLogsForTag("BrivivelWidget").get(0).msg);
        // Auth failures and redirects instead drop the cache and show the empty view. The Location
        // header points at /login, which would be fetched if redirects were followed.
        for (int status : new int[] {401, 403, 302, 303}) {
            MockResponse response = new MockResponse().setResponseCode(status).setHeader("Location", "/login");
            assertNull(String.valueOf(status), refreshWith(response));
            assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(7).findViewById(R.id.streak_empty).getVisibility());
        }
        // Three keep cases plus four drop cases make 7 requests, one per refresh, so no redirect
        // to /login was followed.
        assertEquals(7, web.getRequestCount());
    }

    /** Caches the full streak, answers one refresh with this response and returns the cache. */
    private String refreshWith(MockResponse response) throws Exception {
        // Caching STREAK again before each case makes every result start from the same cache, not
        // from the previous case's outcome.
        AppTest.prefs().edit().putString(BrivivelStreakWidgetProvider.KEY_PAYLOAD, STREAK).apply();
        web.enqueue(response);
        BrivivelStreakWidgetProvider.requestRefresh(context);
        AppTest.awaitRefresh();
        return AppTest.prefs().getString(BrivivelStreakWidgetProvider.KEY_PAYLOAD, null);
    }

    @Test
    public void tapsOpenTheAppAtDashboardAndRepeat() {
        // The stored action URL supplies only the scheme and host. Its path, query and fragment
        // are replaced, so /lessons?from=widget#top becomes /dashboard for the root and /repeat
        // for the repeat row.
        AppTest.prefs().edit()
                .putString(BrivivelStreakWidgetProvider.KEY_ACTION_URL, "https://streaklearn.example/lessons?from=widget#top")
                .putString(BrivivelStreakWidgetProvider.KEY_PAYLOAD, STREAK)
                .apply();
        BrivivelStreakWidgetProvider.renderAll(context);
        View widget = shadowOf(manager).getViewFor(7);

        Intent dashboard = tap(widget, R.id.streak_root);
        assertEquals(Intent.ACTION_VIEW, dashboard.getAction());
        assertEquals(MainActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(Uri.parse("https://streaklearn.example/dashboard"), dashboard.getData());
        // The lessons-left text opens the same dashboard URI as the root.
        assertEquals(dashboard.getData(), tap(widget, R.id.streak_danger_text).getData());
        Intent repeat = tap(widget, R.id.streak_repeat_text);
        assertEquals(Uri.parse("https://streaklearn.example/repeat"), repeat.getData());
        // FLAG_NO_CREATE returns an existing PendingIntent or null. A non-null result proves the
        // taps registered request code 71 for the dashboard and 72 for repeat, each with a
        // matching intent.
        assertNotNull(PendingIntent.getActivity(context, 71, dashboard, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        assertNotNull(PendingIntent.getActivity(context, 72, repeat, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        // Starting the app with the dashboard intent loads its URI. Delivering the repeat intent
        // to the running activity through newIntent then loads the repeat URI.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, dashboard).setup();
        assertEquals("https://streaklearn.example/dashboard",
                shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl());
        app.newIntent(repeat);
        assertEquals("https://streaklearn.example/repeat",
                shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void onlyHttpsUrlsOnTheAllowedHostAreUsed() throws Exception {
        String[][] actions = {
            {"https://m.streaklearn.example/x", "https://m.streaklearn.example/dashboard"},
            {"http://streaklearn.example/x", "https://streaklearn.example/dashboard"},
            {"https://evilstreaklearn.example/x", "https://streaklearn.example/dashboard"},
        };
        for (String[] action : actions) {
            AppTest.prefs().edit().putString(BrivivelStreakWidgetProvider.KEY_ACTION_URL, action[0]).apply();
            BrivivelStreakWidgetProvider.renderAll(context);
            assertEquals(action[0], action[1], tap(shadowOf(manager).getViewFor(7), R.id.streak_root).getDataString());
        }

        web = AppTest.httpsServer();
        // The http endpoint uses the live server port, so any request it was allowed to make would
        // be counted.
        for (String endpoint : new String[] {"http://streaklearn.example:" + web.getPort() + "/api/widget",
                "https://evilstreaklearn.example/api/widget"}) {
            AppTest.prefs().edit().putString(BrivivelStreakWidgetProvider.KEY_ENDPOINT, endpoint).apply();
            BrivivelStreakWidgetProvider.requestRefresh(context);
            AppTest.awaitRefresh();
        }
        // Rejected endpoints are skipped silently: no request reaches the server and nothing is
        // logged under the widget tag.
        assertEquals(0, web.getRequestCount());
        assertTrue(ShadowLog.getLogsForTag("BrivivelWidget").isEmpty());
    }

    /** Clicks a widget view and returns the activity intent it started. */
    private static Intent tap(View widget, int id) {
        // Robolectric records activities started through the widget's PendingIntent, and
        // getNextStartedActivity returns the next one and removes it from the queue.
        widget.findViewById(id).performClick();
        return shadowOf(AppTest.context()).getNextStartedActivity();
    }

    /** Draws a visible payload from these streak, today_goal and repeat objects. */
    private View draw(String streak, String goal, String repeat) {
        // A null goal or repeat leaves that key out of the payload entirely rather than writing a
        // JSON null.
        String payload = "{\"ok\":true,\"visible\":true,\"streak\":" + streak
                + (goal == null ? "" : ",\"today_goal\":" + goal)
                + (repeat == null ? "" : ",\"repeat\":" + repeat) + "}";
        return drawPayload(payload);
    }

    /** Caches this payload, redraws the placed widgets as sync does and returns widget 7. */
    private View drawPayload(String payload) {
        AppTest.prefs().edit().putString(BrivivelStreakWidgetProvider.KEY_PAYLOAD, payload).apply();
        BrivivelStreakWidgetProvider.renderAll(context);
        return shadowOf(manager).getViewFor(7);
    }

    private void assertDay(View widget, int day, int background, int icon, int labelColor) {
        int index = day - 1;
        // Day views are found by adding the zero-based index to the first id, which relies on the
        // seven ids of each kind being consecutive in R.
        View circle = widget.findViewById(R.id.streak_day_circle_1 + index);
        assertEquals(background, shadowOf(circle.getBackground()).getCreatedFromResId());
        ImageView image = widget.findViewById(R.id.streak_day_icon_1 + index);
        // An icon of 0 means the icon view must be INVISIBLE, and its drawable is then not
        // checked.
        assertEquals(icon == 0 ? View.INVISIBLE : View.VISIBLE, image.getVisibility());
        if (icon != 0) assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        TextView label = widget.findViewById(R.id.streak_day_label_1 + index);
        assertEquals(context.getColor(labelColor), label.getCurrentTextColor());
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static Intent update() {
        // Builds an explicit update broadcast for widget 7 only, addressed to the provider class.
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(AppTest.context(), BrivivelStreakWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7});
    }
}
