package ru.brivivel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android does and speaks to it as the web page does. */
final class AppTest {

    private AppTest() {
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts one bridge message as the page does and returns the result sent back to the page. */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, JSONObject options)
            throws Exception {
        JSONObject message = new JSONObject()
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .put("callbackId", "cb-" + methodName);
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        ShadowLooper.idleMainLooper();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        JSONObject result = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        if (!("cb-" + methodName).equals(result.getString("callbackId"))) throw new AssertionError(script);
        return result;
    }

    /** The first TextView under root that shows exactly this text, or null. */
    static TextView findText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences(BrivivelStreakWidgetProvider.PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Places a streak widget on the home screen under this id. */
    static AppWidgetManager placeWidget(int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context());
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(appWidgetId, new ComponentName(context(), BrivivelStreakWidgetProvider.class));
        return manager;
    }

    /** Lets pending broadcasts run, then waits for the provider's background refreshes to finish. */
    static void awaitRefresh() throws Exception {
        ShadowLooper.idleMainLooper();
        Field executor = BrivivelStreakWidgetProvider.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * An HTTPS server on this machine for streaklearn.example (the test hosts file points the name
     * here), with a certificate that the JDK is made to trust.
     */
    static MockWebServer httpsServer() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("streaklearn.example")
                .build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        MockWebServer web = new MockWebServer();
        web.useHttps(server.sslSocketFactory(), false);
        web.start();
        return web;
    }

    static String endpoint(MockWebServer web) {
        return "https://streaklearn.example:" + web.getPort() + "/api/widget";
    }
}
