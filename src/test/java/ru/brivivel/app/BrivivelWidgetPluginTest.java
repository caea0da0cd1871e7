/*
 * Calls the BrivivelWidget plugin over the Capacitor bridge as the page does, with widget 7 bound
 * before the activity starts. Each test checks what one method leaves in the provider's
 * SharedPreferences, how widget 7 is drawn, and how many requests reach a local HTTPS server.
 */
package ru.brivivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrivivelWidgetPluginTest {

    private static final String PAYLOAD = "{\"ok\":true,\"visible\":true,\"streak\":{\"current\":5}}";

    private final AppWidgetManager manager = AppTest.placeWidget(7);
    private final MainActivity activity = AppTest.start();
    private MockWebServer web;

    @After
    public void stopServer() throws Exception {
        if (web != null) web.shutdown();
    }

    @Test
    public void syncStoresThePayloadAndRedrawsWithoutTheNetwork() throws Exception {
        web = AppTest.httpsServer();

        // sync gets the payload from the page, so it stores both URLs and the payload and redraws
        // from them. The server's request count of 0 shows no fetch was made, and current 5 reads
        // 5 дней.
        JSONObject result = call("sync", urls(AppTest.endpoint(web), "https://app.streaklearn.example/dashboard")
                .put("payload", PAYLOAD));
        AppTest.awaitRefresh();

        assertTrue(result.getBoolean("success"));
        assertEquals(AppTest.endpoint(web), stored(BrivivelStreakWidgetProvider.KEY_ENDPOINT));
        assertEquals("https://app.streaklearn.example/dashboard", stored(BrivivelStreakWidgetProvider.KEY_ACTION_URL));
        assertEquals(PAYLOAD, stored(BrivivelStreakWidgetProvider.KEY_PAYLOAD));
        assertEquals("5 дней", countText());
        assertEquals(0, web.getRequestCount());
    }

    @Test
    public void syncRejectsUnsafeUrlsAndBadPayloads() throws Exception {
        String urlError = "Widget URLs must be HTTPS on streaklearn.example";
        // Two cases fail on a URL and two on the payload, one lacking ok and one not JSON; each
        // case keeps valid values in the other fields.
        String[][] cases = {
            {"http://streaklearn.example/api", "https://streaklearn.example/", PAYLOAD, urlError},
            {"https://streaklearn.example/api", "https://evilstreaklearn.example/", PAYLOAD, urlError},
            {"https://streaklearn.example/api", "https://streaklearn.example/", "{\"visible\":true}", "Invalid widget payload"},
            {"https://streaklearn.example/api", "https://streaklearn.example/", "not json", "Invalid widget payload"},
        };
        for (String[] rejected : cases) {
            JSONObject result = call("sync", urls(rejected[0], rejected[1]).put("payload", rejected[2]));
            assertFalse(result.getBoolean("success"));
            assertEquals(rejected[3], result.getJSONObject("error").getString("message"));
        }
        // Even the payload failures, whose URLs are acceptable, store nothing, so validation ends
        // before any key is written.
        assertTrue(AppTest.prefs().getAll().isEmpty());
    }

    @Test
    public void configureStoresTheUrlsKeepsThePayloadAndRefreshes() throws Exception {
        AppTest.prefs().edit().putString(BrivivelStreakWidgetProvider.KEY_PAYLOAD, PAYLOAD).apply();
        web = AppTest.httpsServer();
        // A 204 reply has no body. The cached payload still draws 5 дней afterwards, so configure
        // keeps the cache when the fetch brings nothing back.
        web.enqueue(new MockResponse().setResponseCode(204));

        // configure takes only the two URLs, stores them and starts a background fetch of the new
        // endpoint.
        JSONObject result = call("configure", urls(AppTest.endpoint(web), "https://streaklearn.example/dashboard"));
        AppTest.awaitRefresh();

        assertTrue(result.getBoolean("success"));
        assertEquals("https://streaklearn.example/dashboard", stored(BrivivelStreakWidgetProvider.KEY_ACTION_URL));
        assertEquals(PAYLOAD, stored(BrivivelStreakWidgetProvider.KEY_PAYLOAD));
        assertEquals("/api/widget", web.takeRequest().getPath());
        assertEquals("5 дней", countText());
    }

    @Test
    public void refreshFetchesTheStoredEndpoint() throws Exception {
        web = AppTest.httpsServer();
        web.enqueue(new MockResponse().setBody(PAYLOAD));
        AppTest.prefs().edit().putString(BrivivelStreakWidgetProvider.KEY_ENDPOINT, AppTest.endpoint(web)).apply();

        // refresh takes no options and fetches the endpoint already stored; awaitRefresh waits for
        // that fetch and the redraw.
        JSONObject result = call("refresh", new JSONObject());
        AppTest.awaitRefresh();

        assertTrue(result.getBoolean("success"));
        assertEquals(1, web.getRequestCount());
        assertEquals("5 дней", countText());
    }

    @Test
    public void clearDropsAllStateAndShowsTheEmptyView() throws Exception {
        AppTest.prefs().edit()
                .putString(BrivivelStreakWidgetProvider.KEY_ENDPOINT, "https://streaklearn.example/api")
                .putString(BrivivelStreakWidgetProvider.KEY_PAYLOAD, PAYLOAD)
                .apply();

        // No awaitRefresh follows: by the time the result is returned, every key is gone and
        // widget 7 already shows the empty view.
        JSONObject result = call("clear", new JSONObject());

        assertTrue(result.getBoolean("success"));
        assertTrue(AppTest.prefs().getAll().isEmpty());
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(7).findViewById(R.id.streak_empty).getVisibility());
    }

    private JSONObject call(String methodName, JSONObject options) throws Exception {
        return AppTest.call(activity, "BrivivelWidget", methodName, options);
    }

    private static JSONObject urls(String endpoint, String actionUrl) throws Exception {
        return new JSONObject().put("endpoint", endpoint).put("actionUrl", actionUrl);
    }

    private static String stored(String key) {
        return AppTest.prefs().getString(key, null);
    }

    private String countText() {
        // Reads the streak count text from widget 7 as it was last drawn.
        return ((TextView) shadowOf(manager).getViewFor(7).findViewById(R.id.streak_count_text)).getText().toString();
    }
}
