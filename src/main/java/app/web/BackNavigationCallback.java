package app.web;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import online.tormera.app.MainActivity;

/**
 * Receives the page's answer to a back press: unless it reports "1", goes back in the
 * WebView history or moves the task to the background.
 */
public final class BackNavigationCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String result) {
        // Only the exact text 1 counts as handled. A JavaScript string result arrives JSON-quoted
        // and does not match.
        boolean handledByJs = "1".equals(result);
        if (!handledByJs) {
            WebView webView = activity.webView;
            if (webView != null && webView.canGoBack()) {
                activity.webView.goBack();
            } else {
                // The activity is sent to the background rather than finished, so its state is
                // kept.
                activity.moveTaskToBack(true);
            }
        }
    }
}
