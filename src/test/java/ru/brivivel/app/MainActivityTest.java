/*
 * Starts MainActivity under Robolectric and checks the start URL, plugin registration, the hidden
 * status bar, the splash and VPN notice, and the error overlay. Overlay tests use the Engine
 * helper, which calls the installed WebViewErrorClient in the order a WebView navigation does:
 * page started, an optional error, then page finished. Network state is faked by setting
 * NetworkCapabilities on the active network before a load. The overlay is found by its title text.
 */
package ru.brivivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheWebAppWithPluginsAndShowsTheSplash() throws Exception {
        MainActivity activity = AppTest.start();

        assertEquals("https://streaklearn.example/dashboard",
                shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf(activity.getBridge().getWebView()).getWebViewClient() instanceof WebViewErrorClient);
        // Calling a method that does not exist must return the no-method error that names the
        // plugin, once for each of the three plugin ids.
        for (String plugin : new String[] {"BrivivelBuild", "BrivivelCrashlytics", "BrivivelWidget"}) {
            JSONObject result = AppTest.call(activity, plugin, "missing", new JSONObject());
            assertEquals("No method missing on plugin " + plugin, result.getJSONObject("error").getString("message"));
        }

        WindowInsetsController controller = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        // Masking with statusBars checks that the status bar is not among the requested visible
        // types, so it was hidden.
        assertEquals(0, controller.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());

        ArrayList<View> splash = new ArrayList<>();
        // The splash is found by its content description and must be the only view that has it.
        activity.getWindow().getDecorView().findViewsWithText(splash, activity.getString(R.string.splashDescription),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, splash.size());
        // After 1 s of main-looper time, the splash draws splashTitle as its first text.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        splash.get(0).draw(canvas);
        assertEquals(activity.getString(R.string.splashTitle), shadowOf(canvas).getDrawnTextEvent(0).text);

        // Three more seconds, 4 in all, remove the splash's container from its parent, so the
        // whole splash layer is gone.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(splash.get(0).getParent().getParent());
    }

    @Test
    public void mainFrameLoadErrorShowsTheOverlayOverTheSplash() {
        MainActivity activity = AppTest.start();
        Engine engine = new Engine(activity);

        // A null response makes the main-frame load fail with a network error.
        engine.load("https://streaklearn.example/dashboard", null);

        TextView title = overlayTitle(activity, R.string.offlineTitle);
        assertTrue(title.isShown());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is the last child of the content view and has a higher elevation than the
        // child beneath it, so it covers that child.
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertTrue(overlay.getElevation() > content.getChildAt(content.getChildCount() - 2).getElevation());
        assertNotNull(AppTest.findText(overlay, activity.getString(R.string.offlineMessage)));
    }

    @Test
    public void overlayFollowsTheErrorRulesAndTheNetwork() {
        MainActivity activity = AppTest.start();
        Engine engine = new Engine(activity);
        String url = "https://streaklearn.example/dashboard";

        // Connected but not validated counts as offline; onPageFinished after the error keeps it up.
        setNetwork(activity, false, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        engine.load(url, null);
        assertTrue(overlayTitle(activity, R.string.offlineTitle).isShown());
        // After the failed load, a main-frame 404 with no headers leaves the offline overlay
        // hidden.
        engine.load(url, response(404, Collections.emptyMap()));
        assertFalse(overlayTitle(activity, R.string.offlineTitle).isShown());

        // With both INTERNET and VALIDATED the network counts as online, so a 500 shows the online
        // title and message instead.
        setNetwork(activity, false, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        engine.load(url, response(500, Collections.singletonMap("X-Brivivel-Handled-Error", "0")));
        TextView title = overlayTitle(activity, R.string.onlineTitle);
        assertTrue(title.isShown());
        assertNotNull(AppTest.findText(title.getRootView(), activity.getString(R.string.onlineMessage)));

        // The handled-error header is matched regardless of case. The value 1 keeps the overlay
        // hidden for the 503, where 0 above did not.
        engine.load(url, response(503, Collections.singletonMap("x-brivivel-handled-error", "1")));
        assertFalse(title.isShown());
        // An error on a subresource such as app.js, whose isForMainFrame is false, does not bring
        // the overlay back.
        engine.client.onPageStarted(engine.webView, url, null);
        engine.client.onReceivedError(engine.webView, request("https://streaklearn.example/app.js", false), error());
        engine.client.onPageFinished(engine.webView, url);
        assertFalse(title.isShown());
    }

    @Test
    public void retryLoadsTheFailedUrlAgain() {
        MainActivity activity = AppTest.start();
        Engine engine = new Engine(activity);
        String failed = "https://streaklearn.example/lessons";
        engine.load(failed, response(502, null));
        TextView retry = AppTest.findText(activity.getWindow().getDecorView(), activity.getString(R.string.retryLabel));

        // Clicking retry shows the retrying label, disables the button, dims it to 0.7 alpha and
        // loads the failed URL again.
        retry.performClick();

        assertEquals(activity.getString(R.string.retryingLabel), retry.getText().toString());
        assertFalse(retry.isEnabled());
        assertEquals(0.7f, retry.getAlpha(), 0f);
        assertEquals(failed, shadowOf(engine.webView).getLastLoadedUrl());

        // The next error resets the button; with no failed URL left, retry reloads the page.
        engine.load(failed, null);
        assertEquals(activity.getString(R.string.retryLabel), retry.getText().toString());
        assertTrue(retry.isEnabled());
        assertEquals(1f, retry.getAlpha(), 0f);
        // A 200 triggers no error callback. The later reload count of 1 shows that retry called
        // reload rather than loadUrl.
        engine.load(failed, response(200, null));
        retry.performClick();
        assertEquals(1, shadowOf(engine.webView).getReloadInvocations());
    }

    @Test
    public void statusBarIsHiddenAgainOnResumeAndFocus() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WindowInsetsController insets = controller.get().getWindow().getInsetsController();

        // The status bar is shown by hand, and a pause and resume must hide it again; the same
        // holds for regaining window focus.
        insets.show(WindowInsets.Type.statusBars());
        controller.pause().resume();
        assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());

        insets.show(WindowInsets.Type.statusBars());
        controller.get().onWindowFocusChanged(true);
        assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
    }

    @Test
    public void vpnOnTheActiveNetworkShowsTheNoticeOnTheSplash() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // Capabilities are set before setup, so the check made while the activity starts sees
        // TRANSPORT_VPN on the active network.
        setNetwork(activity, true);

        controller.setup();

        TextView notice = AppTest.findText(activity.getWindow().getDecorView(), activity.getString(R.string.vpnNotice));
        assertTrue(notice.isShown());
        // The notice starts fully transparent and fades to full opacity within 1 s of main-looper
        // time.
        assertEquals(0f, notice.getAlpha(), 0f);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f, notice.getAlpha(), 0f);
    }

    private static TextView overlayTitle(MainActivity activity, int title) {
        return AppTest.findText(activity.getWindow().getDecorView(), activity.getString(title));
    }

    private static void setNetwork(MainActivity activity, boolean vpn, int... capabilityList) {
        // A fresh capabilities object replaces whatever the active network had, so only the VPN
        // transport and the listed capabilities are present.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (vpn) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        for (int capability : capabilityList) shadowOf(capabilities).addCapability(capability);
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Calls the installed client as the WebView engine does for one main-frame navigation. */
    private static final class Engine {
        final WebView webView;
        final WebViewErrorClient client;

        Engine(MainActivity activity) {
            webView = activity.getBridge().getWebView();
            // The client is read back from the WebView, so the tests call the same instance the
            // activity installed.
            client = (WebViewErrorClient) shadowOf(webView).getWebViewClient();
        }

        /** A null response stands for a load error; a response below 400 loads cleanly. */
        void load(String url, WebResourceResponse response) {
            client.onPageStarted(webView, url, null);
            if (response == null) client.onReceivedError(webView, request(url, true), error());
            else if (response.getStatusCode() >= 400) client.onReceivedHttpError(webView, request(url, true), response);
            client.onPageFinished(webView, url);
            // Idling lets any UI changes the client posted take effect before the test asserts.
            ShadowLooper.idleMainLooper();
        }
    }

    private static WebResourceResponse response(int status, Map<String, String> headers) {
        // The body is empty. headers may be null, as in the 502 retry case.
        return new WebResourceResponse("text/html", "utf-8", status, "Status", headers,
                new ByteArrayInputStream(new byte[0]));
    }

    private static WebResourceError error() {
        // Every error callback in these tests uses this same fixed failure.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary. Every request is a plain GET that is not a
        // redirect, has no gesture and carries no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
