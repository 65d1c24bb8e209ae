package app.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import online.tormera.app.MainActivity;

/**
 * Handles URL routing: keeps allowed hosts inside the WebView;
 * opens all other URLs in the system browser. Detects offline/DNS errors
 * to show the offline screen.
 */
public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new page load clears any stale offline screen.
        activity.offlineView.setVisibility(View.GONE);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Handle API 24+ navigation interception.
        Uri url = request.getUrl();
        if (MainActivity.isAllowedHost(url.getHost())) return false; // Keep within WebView
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        // Returning true stops the WebView from loading the URL itself, also when no app takes it.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
        return true;
    }

    /**
     * This older overload is called only for main-frame failures, not for subresources.
     */
    @Override
    public final void onReceivedError(
            WebView view, int errorCode, String description, String failingUrl) {
        // Only show the offline screen for failures of the app's own pages.
        boolean isOurDomain =
                failingUrl != null && MainActivity.isAllowedHost(Uri.parse(failingUrl).getHost());
        // Error codes are negative, and ERROR_HOST_LOOKUP is -2. So -2 and lower codes (for
        // example -6 connect or -8 timeout) match, but -1 ERROR_UNKNOWN does not.
        if (errorCode <= ERROR_HOST_LOOKUP && isOurDomain) {
            activity.offlineView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The render process crashed or was killed by the OS. If we don't handle this
        // the app gets killed instead of just restarting the web content.
        Log.w("Waypost", "WebView render process gone (crashed=" + (detail != null && detail.didCrash()) + ") — recovering");
        // Teardown failures are swallowed so the activity is still recreated.
        try {
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                view.destroy();
            }
            // The field is cleared so nothing later touches the destroyed view.
            if (view == activity.webView) {
                activity.webView = null;
            }
        } catch (Exception ignored) {
        }
        // recreate builds a fresh activity and WebView. It is skipped while the activity is
        // finishing.
        if (!activity.isFinishing()) {
            activity.recreate();
        }
        return true; // so Android doesn't kill the app
    }
}
