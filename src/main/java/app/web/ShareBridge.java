package app.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.emoji2.text.m_2;

public final class ShareBridge {

    public final Activity activity;

    public ShareBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean isAvailable() {
        return true;
    }

    @JavascriptInterface
    public void share(String title, String text) {
        // Null values from the page become empty strings before they reach the UI thread.
        String t = title != null ? title : "";
        String txt = text != null ? text : "";
        // Sharing is started on the UI thread because bridge calls arrive on another thread.
        activity.runOnUiThread(new m_2(this, t, txt, 2));
    }
}
