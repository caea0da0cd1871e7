/*
 * Hosts the Capacitor web app and layers two native screens over its WebView: an animated splash
 * at launch and an error overlay for failed main-frame loads. WebViewErrorClient calls showError
 * and onPageReady, which switch to the UI thread to show or hide the overlay, and the overlay's
 * retry button hands the reload back to that client. The overlay is built on the first error and
 * afterwards only toggled, while the splash detaches itself after fading out. The status bar is
 * re-hidden at creation, resume, regained focus and each overlay display.
 */
package ru.brivivel.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.ThreadLocalRandom;

public class MainActivity extends BridgeActivity {

    /**
     * Set in onCreate after super.onCreate, since the bridge it wraps exists only then; reloadPage
     * does nothing while it is null.
     */
    private WebViewErrorClient errorClient;

    /**
     * Created together by ensureOverlay and null before the first error; showOfflineOverlay calls
     * that method before touching them.
     */
    private FrameLayout overlay;
    private TextView titleView;
    private TextView messageView;
    private TextView retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the Capacitor bridge with
        // whatever has been registered so far.
        registerPlugin(BrivivelBuildPlugin.class);
        registerPlugin(BrivivelCrashlyticsPlugin.class);
        registerPlugin(BrivivelWidgetPlugin.class);
        super.onCreate(savedInstanceState);
        errorClient = new WebViewErrorClient(getBridge(), this);
        getBridge().setWebViewClient(errorClient);
        updateStatusBar();
        // Skipped when the activity is recreated with saved state, so a configuration change does
        // not replay the splash.
        if (savedInstanceState == null) showSplash();
    }

    /**
     * Canvas-drawn splash content: the icon fades and grows, and the two text lines fade and rise,
     * each on its own schedule once startAnimation records a start time.
     */
    private final class SplashView extends View {

        private final Drawable icon;
        private final Paint titlePaint;
        private final Paint subtitlePaint;
        private final String titleText;
        private final String subtitleText;
        /**
         * Zero until startAnimation. While it is zero, onDraw treats time as 0, where every eased
         * value is 0, so only the background shows.
         */
        private long startTime;

        SplashView(MainActivity context) {
            super(context);
            setContentDescription(context.getString(StringRes.splashDescription));
            icon = context.getDrawable(DrawableRes.appIcon).mutate();
            titleText = context.getString(StringRes.splashTitle);
            // Each splash picks one of the two taglines at random.
            boolean firstTagline = ThreadLocalRandom.current().nextBoolean();
            subtitleText = context.getString(firstTagline ? StringRes.splashSubtitle : StringRes.splashSubtitleAlt);

            titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            titlePaint.setColor(context.getColor(ColorRes.primaryText));
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setTextSize(context.spToPx(34));
            titlePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

            subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            subtitlePaint.setColor(context.getColor(ColorRes.toastBackground));
            subtitlePaint.setTextAlign(Paint.Align.CENTER);
            subtitlePaint.setTextSize(context.spToPx(20));
            subtitlePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }

        /**
         * Quadratic ease-out: the elapsed fraction t is clamped to 0..1 and the result is 1 - (1 -
         * t)^2. It is 0 before the delay and 1 after delay + duration; for example, time 400,
         * delay 140 and duration 520 give t = 0.5 and 0.75.
         */
        private float easedProgress(long time, long delay, long duration) {
            float raw = (time - delay) / (float) duration;
            float progress = 1f - Math.max(0f, Math.min(1f, raw));
            return 1f - progress * progress;
        }

        /**
         * Called by showSplash 350 ms after attaching; once a start time is recorded, onDraw
         * advances time and keeps requesting frames.
         */
        void startAnimation() {
            startTime = SystemClock.uptimeMillis();
            postInvalidateOnAnimation();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(MainActivity.this.getColor(ColorRes.overlayBackground));

            long time = startTime == 0 ? 0 : SystemClock.uptimeMillis() - startTime;
            // Staggered windows: the logo runs 0-600 ms, the title 140-660 ms and the subtitle
            // 280-800 ms after start.
            float logo = easedProgress(time, 0, 600);
            float title = easedProgress(time, 140, 520);
            float subtitle = easedProgress(time, 280, 520);
            float size = dpToPx(158);
            float gap = dpToPx(18);
            float lineGap = dpToPx(9);
            Paint.FontMetrics titleFont = titlePaint.getFontMetrics();
            Paint.FontMetrics subtitleFont = subtitlePaint.getFontMetrics();
            // Height of the icon, gap, title line, gap and subtitle line, used to center the whole
            // block vertically.
            float contentHeight = size + gap
                    + (titleFont.descent - titleFont.ascent)
                    + lineGap
                    + (subtitleFont.descent - subtitleFont.ascent);
            float left = (getWidth() - size) / 2f;
            float contentTop = (getHeight() - contentHeight) / 2f;
            float centerX = getWidth() / 2f;
            float scale = 0.88f + logo * 0.12f;
            int iconLeft = Math.round(left);
            int iconTop = Math.round(contentTop);
            int iconRight = Math.round(left + size);
            int iconBottom = Math.round(contentTop + size);
            canvas.save();
            // Scaling around the icon's center makes it grow in place; save and restore keep the
            // scale off the text drawn next.
            canvas.scale(scale, scale, (iconLeft + iconRight) / 2f, (iconTop + iconBottom) / 2f);
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            icon.setAlpha(Math.round(logo * 255f));
            icon.draw(canvas);
            canvas.restore();

            // Ascent is negative, so subtracting it puts the top of the title just below the gap
            // under the icon.
            float titleBaseline = contentTop + size + gap - titleFont.ascent;
            titlePaint.setAlpha(Math.round(title * 255f));
            // The title starts 8 dp below its baseline and rises to it as its progress reaches 1.
            canvas.drawText(titleText, centerX, titleBaseline + dpToPx(8) * (1f - title), titlePaint);
            float subtitleBaseline = titleBaseline + titleFont.descent + lineGap - subtitleFont.ascent;
            subtitlePaint.setAlpha(Math.round(subtitle * 255f));
            canvas.drawText(subtitleText, centerX, subtitleBaseline + dpToPx(8) * (1f - subtitle), subtitlePaint);

            // Frames are requested until 900 ms after start, past the subtitle's 800 ms end, so
            // the final frame shows everything fully drawn. Before the start no frame loop runs.
            if (startTime != 0 && time < 900) postInvalidateOnAnimation();
        }
    }

    /**
     * Builds the error overlay once and attaches it over the whole window; later calls return at
     * once and reuse the same views.
     */
    private void ensureOverlay() {
        if (overlay != null) return;
        overlay = new FrameLayout(this);
        // Clickable and focusable so touches and focus stop at the overlay instead of reaching the
        // WebView beneath.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        // Its 64 dp elevation keeps the overlay above the 32 dp splash when both are attached.
        overlay.setElevation(dpToPx(64));
        overlay.setBackgroundColor(getColor(ColorRes.overlayBackground));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dpToPx(28), dpToPx(32), dpToPx(28), dpToPx(32));

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getDrawable(DrawableRes.appIcon));
        icon.setContentDescription(null);
        content.addView(icon, new LinearLayout.LayoutParams(dpToPx(104), dpToPx(104)));

        titleView = new TextView(this);
        titleView.setTextColor(getColor(ColorRes.primaryText));
        titleView.setTextSize(27);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleLayout.topMargin = dpToPx(24);
        content.addView(titleView, titleLayout);

        messageView = new TextView(this);
        messageView.setTextColor(getColor(ColorRes.toastBackground));
        messageView.setTextSize(17);
        messageView.setGravity(Gravity.CENTER);
        messageView.setLineSpacing(0, 1.12f);
        LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        messageLayout.topMargin = dpToPx(12);
        content.addView(messageView, messageLayout);

        retryButton = new TextView(this);
        retryButton.setText(StringRes.retryLabel);
        retryButton.setTextColor(getColor(android.R.color.white));
        retryButton.setTextSize(17);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        retryButton.setPadding(dpToPx(24), dpToPx(14), dpToPx(24), dpToPx(14));
        retryButton.setClickable(true);
        retryButton.setFocusable(false);
        GradientDrawable retryBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { 0xff8f00ff, 0xff6300d6 });
        retryBackground.setCornerRadius(dpToPx(16));
        retryButton.setBackground(retryBackground);
        retryButton.setOnClickListener(this::onRetryClick);
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(54));
        buttonLayout.topMargin = dpToPx(26);
        content.addView(retryButton, buttonLayout);

        FrameLayout.LayoutParams contentLayout =
            new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        contentLayout.gravity = Gravity.CENTER;
        contentLayout.setMargins(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24));
        overlay.addView(content, contentLayout);

        addContentView(overlay, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Builds the VPN notice bubble. showSplash adds it to the splash root, so it fades out and is
     * detached along with the splash.
     */
    private TextView createMessageView() {
        TextView view = new TextView(this);
        view.setText(StringRes.vpnNotice);
        view.setTextColor(getColor(android.R.color.white));
        view.setTextSize(15);
        view.setGravity(Gravity.CENTER);
        view.setLineSpacing(0, 1.08f);
        view.setPadding(dpToPx(18), dpToPx(13), dpToPx(18), dpToPx(13));
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setElevation(dpToPx(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(getColor(ColorRes.toastBackground));
        background.setCornerRadius(dpToPx(16));
        view.setBackground(background);
        return view;
    }

    /**
     * True only when the active network reports internet capability and has been validated; a
     * missing manager, network or capabilities counts as offline. showOfflineOverlay uses it to
     * choose its wording.
     */
    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        android.net.Network network = manager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Hides the status bar and lets a swipe reveal it only temporarily; callers repeat this at
     * resume, on regained focus and whenever the overlay appears.
     */
    private void updateStatusBar() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.statusBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Looks only at the active network's transports; any missing piece yields false, so no notice
     * is shown.
     */
    private boolean isVpnActive() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        android.net.Network network = manager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * Timeline: the splash covers the screen at once. After 350 ms the canvas animation starts and
     * a 500 ms fade is queued with an 1800 ms delay, so the splash is gone about 2650 ms after
     * this call and is then detached.
     */
    private void showSplash() {
        FrameLayout root = new FrameLayout(this);
        SplashView content = new SplashView(this);
        root.setClickable(true);
        root.setFocusable(true);
        root.setElevation(dpToPx(32));
        root.setBackgroundColor(getColor(ColorRes.overlayBackground));
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        DecelerateInterpolator interpolator = new DecelerateInterpolator();

        if (isVpnActive()) {
            TextView vpnNotice = createMessageView();
            FrameLayout.LayoutParams vpnLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            vpnLayout.gravity = Gravity.BOTTOM;
            vpnLayout.setMargins(dpToPx(24), 0, dpToPx(24), dpToPx(48));
            root.addView(vpnNotice, vpnLayout);
            // The notice starts transparent and 12 dp low, then after 500 ms it slides up and
            // fades in over 350 ms.
            vpnNotice.setAlpha(0f);
            vpnNotice.setTranslationY(dpToPx(12));
            vpnNotice.postDelayed(() -> vpnNotice.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(350)
                .setInterpolator(interpolator)
                .start(), 500);
        }
        addContentView(root, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.postDelayed(() -> {
            content.startAnimation();
            root.animate()
                .alpha(0f)
                .setStartDelay(1800)
                .setDuration(500)
                .setInterpolator(interpolator)
                .withEndAction(() -> {
                    // Detaches only if the splash still has a ViewGroup parent, so the faded view
                    // stops drawing and taking touches.
                    ViewParent parent = root.getParent();
                    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(root);
                })
                .start();
        }, 350);
    }

    private void onRetryClick(View view) {
        reloadPage();
    }

    /**
     * Does nothing until the overlay exists. Afterwards the button stays dimmed, disabled and
     * labelled as retrying: only showOfflineOverlay restores it on the next failure, while a
     * successful load just hides the overlay.
     */
    private void reloadPage() {
        if (retryButton == null || errorClient == null) return;
        retryButton.setText(StringRes.retryingLabel);
        retryButton.setEnabled(false);
        retryButton.setAlpha(0.7f);
        errorClient.retryLoad(getBridge().getWebView());
    }

    private void hideOverlay() {
        if (overlay != null) overlay.setVisibility(View.GONE);
    }

    private void showOfflineOverlay() {
        ensureOverlay();
        // A failure while the device counts as online gets the online title and message; otherwise
        // it gets the offline pair.
        boolean online = isOnline();
        titleView.setText(online ? StringRes.onlineTitle : StringRes.offlineTitle);
        messageView.setText(online ? StringRes.onlineMessage : StringRes.offlineMessage);
        retryButton.setText(StringRes.retryLabel);
        retryButton.setEnabled(true);
        retryButton.setAlpha(1f);
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
        updateStatusBar();
    }

    /**
     * Called from the WebView client. runOnUiThread runs the work at once when already on the UI
     * thread and otherwise posts it there.
     */
    void onPageReady() {
        runOnUiThread(this::hideOverlay);
    }

    void showError(boolean httpError) {
        runOnUiThread(this::showOfflineOverlay);
    }

    /**
     * Rounds to whole pixels: at density 2.75, 18 dp is 49.5 and becomes 50.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private float spToPx(int sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatusBar();
    }

    /**
     * Regaining focus, for example after a dialog closes, re-hides the status bar.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) updateStatusBar();
    }
}
