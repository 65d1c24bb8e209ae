/*
 * Hosts the web portal in a full-screen WebView and ties it to Android. onCreate must bind the
 * views before anything else runs: it colours the window from a saved page colour, sets up the
 * WebView, its three JavaScript bridges and its clients, and then loads either an allowed https
 * deep link or a default start page chosen by device language. Swipe-to-refresh, Back and resume
 * are first passed to hooks in the loaded page. The public customView, customViewCallback,
 * geolocationCallback and geolocationOrigin fields are only read and cleared here, while this
 * activity is handed to the chrome client, the web client and the bridges.
 */
package online.tormera.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.web.MainWebChromeClient;
import app.web.MainWebViewClient;

import bell.BellPrefs;

import java.util.Locale;

public class MainActivity extends ComponentActivity {
    public WebView webView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    public View offlineView;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public GeolocationPermissions.Callback geolocationCallback;
    public String geolocationOrigin;

    /**
     * Accepts one of three domains exactly, or any subdomain of them. Because the suffix test
     * starts with a dot, a name that only ends in the same letters, with no dot before them, is
     * rejected. A null host gives false, and lowercasing with Locale.ROOT keeps the test free of
     * device-locale case rules.
     */
    public static boolean isAllowedHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("queue-portal.example") || host.endsWith(".queue-portal.example")
            || host.equals("crossing-app.example") || host.endsWith(".crossing-app.example")
            || host.equals("crossing-mirror.example") || host.endsWith(".crossing-mirror.example");
    }

    /** Gives the WebView and the root layout the page colour, then matches the bar icons to it. */
    public final void applyPageColor(int pageBg) {
        webView.setBackgroundColor(pageBg);
        View rootLayout = findViewById(R.id.rootLayout);
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(pageBg);
        }
        applyBarAppearance(pageBg);
    }

    public final void applyBarAppearance(int color) {
        // Dark bar icons on a light colour, light icons on a dark one.
        boolean lightBg = ColorUtils.calculateLuminance(color) >= 0.5;
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat ct = new WindowInsetsControllerCompat(window, decorView);
        ct.setAppearanceLightStatusBars(lightBg);
        ct.setAppearanceLightNavigationBars(lightBg);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Handle window insets
        View rootLayout = findViewById(R.id.rootLayout);
        // The listener returns the insets unchanged, so the root adds no padding for the system
        // bars and the content stays edge-to-edge.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> windowInsets);

        // These must be bound before applyPageColor runs, because it uses webView.
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        offlineView = findViewById(R.id.offlineView);

        // Page colour saved by the last session, or the default.
        int pageBg = 0xFFF6F8FC;
        try {
            String hex = getSharedPreferences("tormera_splash", MODE_PRIVATE).getString("bg", null);
            if (hex != null && !hex.isEmpty()) {
                // parseColor throws on a malformed string; the catch below then keeps the default.
                pageBg = Color.parseColor(hex.trim());
            }
        } catch (Exception ignored) {
            // keep the default
        }
        applyPageColor(pageBg);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Online use the normal cache rules; offline prefer whatever is cached.
        s.setCacheMode(isNetworkAvailable()
            ? WebSettings.LOAD_DEFAULT
            : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Blocks http sub-resources on https pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends the app token to the WebView's default user agent, so every request carries it.
        s.setUserAgentString(s.getUserAgentString() + " TormeraOnline/2.1.4");
        s.setGeolocationEnabled(true);

        // Keep the WebView from darkening the pages on its own.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, false);
        }

        // Pages reach these objects as window.TormeraBell, window.NativeShare and
        // window.NativeApp. Each bridge gets this activity.
        webView.addJavascriptInterface(new app.web.BellBridge(this), "TormeraBell");
        webView.addJavascriptInterface(new app.web.ShareBridge(this), "NativeShare");
        webView.addJavascriptInterface(new app.web.AppBridge(this), "NativeApp");

        BellPrefs.reapplyChannel(this);

        webView.setWebChromeClient(new MainWebChromeClient(this));
        webView.setWebViewClient(new MainWebViewClient(this));

        // Swipe-to-refresh: use the page's own refresh where there is one and stop
        // the spinner once it has run; other pages are reloaded.
        swipeRefresh.setOnRefreshListener(() -> {
            WebView w = webView;
            // While the offline view is shown the WebView is hidden, so only the spinner is
            // stopped.
            if (w == null || w.getVisibility() != View.VISIBLE) {
                swipeRefresh.setRefreshing(false);
                return;
            }
            String url = w.getUrl();
            // A null URL becomes empty, matches no branch and ends in a plain reload.
            if (url == null) url = "";
            if (url.contains("bazar/my")) {
                w.evaluateJavascript(
                        "(function(){var e=document.getElementById('refreshSellerBtn');"
                        + "if(e){e.click();return 'click';}return 'none';})()",
                        result -> swipeRefresh.setRefreshing(false)
                );
            } else if (url.contains("list.php")) {
                // Call the page's refresh().
                w.evaluateJavascript(
                        "(function(){if(typeof refresh==='function'){refresh();return 'ok';}return 'none';})()",
                        result -> swipeRefresh.setRefreshing(false)
                );
            } else if (url.contains("attendance/teacher")) {
                // Call the page's reloadCurrent().
                w.evaluateJavascript(
                        "(function(){if(typeof reloadCurrent==='function'){reloadCurrent();return 'ok';}return 'none';})()",
                        result -> swipeRefresh.setRefreshing(false)
                );
            } else if (url.contains("attendance/parent")) {
                // Same as the teacher view.
                w.evaluateJavascript(
                        "(function(){if(typeof reloadCurrent==='function'){reloadCurrent();return 'ok';}return 'none';})()",
                        result -> swipeRefresh.setRefreshing(false)
                );
            } else if (url.contains("budget/admin/contract")) {
                // Click the page's reload button.
                w.evaluateJavascript(
                        "(function(){var e=document.getElementById('reloadBtn');"
                        + "if(e){e.click();return 'click';}return 'none';})()",
                        result -> swipeRefresh.setRefreshing(false)
                );
            } else if (url.contains("budget/admin")) {
                // Call the page's reloadCurrent().
                w.evaluateJavascript(
                        "(function(){if(typeof reloadCurrent==='function'){reloadCurrent();return 'ok';}return 'none';})()",
                        result -> swipeRefresh.setRefreshing(false)
                );
            } else if (url.contains("budget/")) {
                // Use the page's refresh button or reload the open ticket,
                // otherwise reload the whole page.
                w.evaluateJavascript(
                        "(function(){var b=window.Budget;"
                        + "if(b){var r=document.getElementById('refreshBtn');if(r&&r.style.display!=='none'){r.click();return 'refresh';}"
                        + "if(b.getCurrentTicket&&b.getCurrentTicket()){"
                        + "if(typeof b.loadTicket==='function'&&typeof b.getCurrentYear==='function'){b.loadTicket(b.getCurrentYear());return 'loadTicket';}"
                        + "b.render();return 'render';}}"
                        + "window.location.reload();return 'reload';})()",
                        result -> swipeRefresh.setRefreshing(false)
                );
            } else {
                w.reload();
            }
        });
        // The spinner cycles through these two colours.
        swipeRefresh.setColorSchemeColors(0xFF005BBB, 0xFFFFD500);

        loadStartUrl(getIntent());

        // The offline view is hidden before the check and shown again if still offline.
        // getIntent() is the launching intent, because onNewIntent does not replace it, so a
        // launch deep link is loaded again.
        findViewById(R.id.retryButton).setOnClickListener(v -> {
            offlineView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            if (!isNetworkAvailable()) {
                offlineView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                return;
            }
            loadStartUrl(getIntent());
        });
    }

    /**
     * Only an https link whose host passes isAllowedHost is loaded as given. Anything else falls
     * back to the language default: a German device gets /de/live, and an unlisted language such
     * as Spanish gets /en/live.
     */
    public final void loadStartUrl(Intent intent) {
        String url = null;
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            if ("https".equals(uri.getScheme()) && isAllowedHost(uri.getHost())) {
                url = uri.toString();
            }
        }
        if (url == null) {
            String lang = Locale.getDefault().getLanguage();
            String path;
            switch (lang) {
                case "ru": path = "ru"; break;
                case "uk": path = "uk"; break;
                case "bg": path = "bg"; break;
                case "ro": path = "ro"; break;
                case "hu": path = "hu"; break;
                case "pl": path = "pl"; break;
                case "cs": path = "cs"; break;
                case "sk": path = "sk"; break;
                case "de": path = "de"; break;
                case "fr": path = "fr"; break;
                default:   path = "en"; break;
            }
            url = "https://queue-portal.example/" + path + "/live";
        }
        webView.loadUrl(url);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that fails the scheme or host test is ignored, and the current page stays.
        if (intent.getData() != null && webView != null) {
            Uri uri = intent.getData();
            if ("https".equals(uri.getScheme()) && isAllowedHost(uri.getHost())) {
                webView.loadUrl(uri.toString());
            }
        }
    }

    /**
     * True only when the active network declares internet capability, whether or not it has been
     * validated. No connectivity service or null capabilities give false.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: it first closes full-screen video, then goes to the page, and
        // only if there is no WebView does it send the task to the background instead of
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && customView != null) {
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            Window window = getWindow();
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat ct = new WindowInsetsControllerCompat(window, decorView);
            // Bring the system bars back after full-screen video.
            ct.show(WindowInsetsCompat.Type.systemBars());
            if (customViewCallback != null) {
                // Tells the WebView the full-screen view is gone. Clearing the field afterwards
                // keeps it from being called twice.
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            // The script yields 1 when the page's handleBack exists and returns truthy, else 0.
            // That result goes to BackNavigationCallback, and the key is consumed at once.
            webView.evaluateJavascript(
                "(window.handleBack&&window.handleBack())?1:0",
                new app.web.BackNavigationCallback(this));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0x1006 is handled here.
        if (requestCode == 0x1006) {
            if (geolocationCallback != null) {
                // An empty result array, as when the request is cancelled, counts as a denial.
                boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // Passing false for retain means WebView does not remember the answer for this
                // origin. Clearing both fields makes any later result for the same request a
                // no-op.
                geolocationCallback.invoke(geolocationOrigin, allow, false);
                geolocationCallback = null;
                geolocationOrigin = null;
            }
        }
    }

    @Override
    public final void onPause() {
        // Pauses WebView processing before the activity itself pauses.
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // Runs the page's loadData and FindMe._onAppResume hooks, each only if it exists. The
            // result is discarded.
            webView.evaluateJavascript(
                "if(window.loadData){loadData();}if(window.FindMe&&FindMe._onAppResume){FindMe._onAppResume();}",
                null);
        }
    }
}
