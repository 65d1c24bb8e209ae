/*
 * Robolectric tests that start MainActivity through an ActivityController and check its WebView
 * through ShadowWebView, covering the start URL, link routing, the offline screen, pull to
 * refresh, back handling, full-screen video, geolocation, renderer loss, lifecycle hooks and the
 * JavaScript bridges. Helpers build the activity, fake the network state and read hidden fields by
 * reflection. The controller field holds the latest activity, so newIntent and pause act on it.
 * The default Locale is changed by start() and by some tests, and restoreLocale puts it back after
 * each test. Network state must be set before start() when a test checks the cache mode, because
 * that mode is chosen at start.
 */
package online.tormera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.AppBridge;
import app.web.ShareBridge;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The English start page. It is the expected URL whenever the locale is English, and the page
     * whose load errors are expected to bring up the offline screen.
     */
    private static final String START = "https://queue-portal.example/en/live";
    /**
     * JUnit makes a new instance for each test, so this captures the default before the test
     * changes it.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Set by start(Intent). The latest activity built is the one that newIntent and pause reach.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity's onResume has
     * already run when this returns.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Forces English so the start page loaded is START.
     */
    private MainActivity start() {
        Locale.setDefault(Locale.ENGLISH);
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * An ACTION_VIEW intent, the form a link opened from another app arrives in.
     */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    /**
     * Offline means the active network has capabilities without NET_CAPABILITY_INTERNET, not that
     * there is no network. Each call replaces the capabilities, so online and offline can be
     * switched within one test.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void startLoadsStartPageForLanguageOrAllowedLinkAndRegistersBridges() {
        setOnline(true);
        Locale.setDefault(Locale.GERMAN);
        MainActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // A German locale puts its language code into the path (/de/live).
        assertEquals("https://queue-portal.example/de/live", web(activity).getLastLoadedUrl());
        for (String name : new String[] {"TormeraBell", "NativeShare", "NativeApp"}) {
            assertNotNull(name, web(activity).getJavascriptInterface(name));
        }
        WebSettings settings = activity.webView.getSettings();
        // The activity appends this token to WebView's own user agent.
        assertTrue(settings.getUserAgentString().endsWith(" TormeraOnline/2.1.4"));
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        // The stub glue records the value passed to setAlgorithmicDarkeningAllowed. FALSE rather
        // than null shows the call was made.
        assertEquals(Boolean.FALSE, SupportLibReflectionUtil.darkeningAllowed);

        // Spanish does not get its own page: a rejected link falls back to the English start page.
        Locale.setDefault(new Locale("es"));
        // The allowed host over plain http is rejected, and the start page loads instead.
        assertEquals("https://queue-portal.example/en/live", web(start(link("http://queue-portal.example/x"))).getLastLoadedUrl());
        assertEquals("https://m.crossing-app.example/q", web(start(link("https://m.crossing-app.example/q"))).getLastLoadedUrl());
        // A host that only ends with the allowed name is not accepted.
        assertEquals("https://queue-portal.example/en/live", web(start(link("https://xqueue-portal.example/q"))).getLastLoadedUrl());
    }

    @Test
    public void startOfflinePrefersCache() {
        setOnline(false);
        // Offline at start gives LOAD_CACHE_ELSE_NETWORK, while online gives LOAD_DEFAULT (checked
        // above).
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, start().webView.getSettings().getCacheMode());
    }

    @Test
    public void newIntentLoadsAllowedLinksOnly() {
        MainActivity activity = start();
        controller.newIntent(link("https://crossing-mirror.example/a"));
        assertEquals("https://crossing-mirror.example/a", web(activity).getLastLoadedUrl());
        // A link to a host that is not allowed is ignored, and the page loaded before stays the
        // last one loaded.
        controller.newIntent(link("https://elsewhere.example/b"));
        assertEquals("https://crossing-mirror.example/a", web(activity).getLastLoadedUrl());
    }

    /**
     * Every method of this proxy returns the parsed Uri. Only getUrl gives a usable answer, and a
     * method with another return type would fail when called.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void routingKeepsAllowedHostsAndSendsOthersToTheBrowser() {
        MainActivity activity = start();
        WebViewClient client = web(activity).getWebViewClient();
        // The host is matched without regard to case. Returning false keeps the load inside the
        // WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://QUEUE-PORTAL.example/x")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Returning true hands the URL to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://maps.example/y")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://maps.example/y", browser.getDataString());
        // From here startActivity throws when no activity resolves the intent. The market: link
        // still returns true without throwing, so the activity is expected to catch that failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("market://details?id=x")));
    }

    @Test
    public void offlineScreenOnOwnPageErrorsAndRetry() {
        setOnline(true);
        MainActivity activity = start();
        WebViewClient client = web(activity).getWebViewClient();
        // An error for another host is ignored, and so is ERROR_UNKNOWN on START. Only the host
        // lookup error on START shows the offline view.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "x", "https://maps.example/");
        client.onReceivedError(activity.webView, WebViewClient.ERROR_UNKNOWN, "x", START);
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "x", START);
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
        // A new page start hides the offline view again.
        client.onPageStarted(activity.webView, START, null);
        assertEquals(View.GONE, activity.offlineView.getVisibility());

        // Retrying while still offline keeps the offline view and hides the WebView.
        setOnline(false);
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());

        setOnline(true);
        // After this link, retry loads START and not the last URL loaded, so retry does not just
        // reload the current page.
        controller.newIntent(link("https://queue-portal.example/other"));
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(START, web(activity).getLastLoadedUrl());
    }

    /**
     * SwipeRefreshLayout has no getter for its listener, so the private mListener is read by
     * reflection. Refreshing is set first, as a real pull would do, so the test can see when the
     * activity clears it.
     */
    private static void pull(MainActivity activity) {
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.swipeRefresh, "mListener");
        activity.swipeRefresh.setRefreshing(true);
        listener.onRefresh();
    }

    @Test
    public void pullToRefreshRunsPageScriptOrReloads() {
        MainActivity activity = start();
        // On this page a pull runs a script naming reloadBtn instead of reloading. The spinner
        // stays until the script's callback returns.
        controller.newIntent(link("https://queue-portal.example/budget/admin/contract/7"));
        pull(activity);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("reloadBtn"));
        assertTrue(activity.swipeRefresh.isRefreshing());
        // evaluateJavascript passes JSON, so a string result arrives quoted. This answer ends the
        // refresh.
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
        assertFalse(activity.swipeRefresh.isRefreshing());

        controller.newIntent(link("https://queue-portal.example/en/list.php"));
        pull(activity);
        // The list page gets a script that calls refresh().
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("refresh()"));

        controller.newIntent(link(START));
        pull(activity);
        // The start page has no script hook, so a full reload runs. The count is 1 because the two
        // earlier pulls never reloaded.
        assertEquals(1, web(activity).getReloadInvocations());

        ((AppBridge) web(activity).getJavascriptInterface("NativeApp")).setPtrEnabled(false);
        // The bridge's setPtrEnabled(false) disables the SwipeRefreshLayout itself.
        assertFalse(activity.swipeRefresh.isEnabled());
    }

    /**
     * Counts onCustomViewHidden calls, so tests can check a video callback ran exactly once or not
     * at all.
     */
    private static class Hidden implements WebChromeClient.CustomViewCallback {
        int calls;

        @Override
        public void onCustomViewHidden() {
            calls++;
        }
    }

    @Test
    public void backKeyClosesVideoThenAsksThePage() {
        MainActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        Hidden hidden = new Hidden();
        web(activity).getWebChromeClient().onShowCustomView(new View(activity), hidden);
        // While a video is shown, back closes it, runs its callback once and consumes the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(activity.customView);
        assertEquals(1, hidden.calls);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no video shown, back asks the page through a handleBack script.
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("handleBack"));
        // "1" means the page handled back itself, so there is no goBack and the task is not moved
        // back.
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(0, web(activity).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        web(activity).setCanGoBack(true);
        // The same callback is invoked again with "0". It checks canGoBack at that moment: with
        // history it goes back, and without history (next call) the task moves to the back.
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, web(activity).getGoBackInvocations());
        web(activity).setCanGoBack(false);
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void progressBarShowsUntilLoaded() {
        MainActivity activity = start();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // Below 100 the bar is shown and set to the given value. At 100 it is hidden.
        assertEquals(40, activity.progressBar.getProgress());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    /**
     * Mask for the two bar types that full-screen video hides and restores.
     */
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    private static int requestedBars(MainActivity activity) {
        // getRequestedVisibleTypes is not public API, so it is called by reflection. Masking
        // leaves only the status and navigation bits.
        int visible = ReflectionHelpers.callInstanceMethod(activity.getWindow().getInsetsController(), "getRequestedVisibleTypes");
        return visible & BARS;
    }

    @Test
    public void fullScreenVideoShownOnceAndHidden() {
        MainActivity activity = start();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        View video = new View(activity);
        Hidden first = new Hidden();
        Hidden second = new Hidden();
        chrome.onShowCustomView(video, first);
        // A second video while one is shown is refused: its callback runs at once, and the first
        // video stays attached to the decor view with both bars hidden (0).
        chrome.onShowCustomView(new View(activity), second);
        assertSame(decor, video.getParent());
        assertEquals(0, requestedBars(activity));
        assertEquals(0, first.calls);
        assertEquals(1, second.calls);
        chrome.onHideCustomView();
        // The second hide does nothing, since first.calls stays 1. The first hide detached the
        // video and asked for both bars again.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, first.calls);
        assertEquals(BARS, requestedBars(activity));
    }

    @Test
    public void geolocationGrantedAtOnceOrAskedThenAnswered() {
        MainActivity activity = start();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", (origin, allow, retain) -> answers.add(origin + allow + retain));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // With no permission granted yet, the activity requests it with code 4102 and holds the
        // prompt's answer until the result comes back.
        assertEquals(4102, asked.requestCode);
        assertTrue(answers.isEmpty());
        activity.onRequestPermissionsResult(4102, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted result answers allow true and retain false.
        assertEquals(List.of("https://a.example" + "truefalse"), answers);

        // Once coarse location is granted, the next prompt is answered at once without a new
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", (origin, allow, retain) -> answers.add(origin + allow + retain));
        assertEquals("https://b.example" + "truefalse", answers.get(1));
    }

    @Test
    public void renderProcessGoneRecreatesTheActivity() {
        MainActivity activity = start();
        // Returning true marks the crash as handled. The WebView reference is cleared at once, but
        // the new activity only appears after the main looper runs the queued recreate.
        assertTrue(web(activity).getWebViewClient().onRenderProcessGone(activity.webView, null));
        assertNull(activity.webView);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
        assertNotNull(controller.get().webView);
    }

    @Test
    public void resumeRunsPageHooksAndPausePausesWebView() {
        MainActivity activity = start();
        assertTrue(web(activity).wasOnResumeCalled());
        // Resume both resumes the WebView and runs the page's FindMe._onAppResume() hook.
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("FindMe._onAppResume()"));
        controller.pause();
        assertTrue(web(activity).wasOnPauseCalled());
    }

    @Test
    public void nativeAppStoresAndAppliesThemeAndOpensSettings() {
        MainActivity activity = start();
        AppBridge app = (AppBridge) web(activity).getJavascriptInterface("NativeApp");
        app.setSplashTheme("#101820", "#FFD500", "#FFFFFF");
        // The background is stored in the same "tormera_splash" preferences under "bg" that
        // SplashActivity reads.
        assertEquals("#101820", activity.getSharedPreferences("tormera_splash", Context.MODE_PRIVATE).getString("bg", null));
        // "#101820" is parsed to opaque 0xFF101820 and applied to both the WebView and the root
        // layout.
        assertEquals(0xFF101820, web(activity).getBackgroundColor());
        assertEquals(0xFF101820, ((ColorDrawable) activity.findViewById(R.id.rootLayout).getBackground()).getColor());
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        // A dark background turns light status-bar icons off.
        assertFalse(bars.isAppearanceLightStatusBars());
        app.setSplashTheme("not a colour", "", "");
        // A malformed colour is ignored, and the previous colour stays.
        assertEquals(0xFF101820, web(activity).getBackgroundColor());

        app.openSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Settings opens the app-details screen for this app's own package.
        assertEquals("package:online.tormera.app", settings.getDataString());
    }

    @Test
    public void shareOpensTheShareSheet() {
        MainActivity activity = start();
        ((ShareBridge) web(activity).getJavascriptInterface("NativeShare")).share("Queue", "12 cars");
        // share wraps a text/plain ACTION_SEND in a chooser, with the title as the subject and the
        // text as EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("12 cars", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Queue", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
