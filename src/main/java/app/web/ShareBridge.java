/*
 * Lets page script start a share: a null title or text becomes an empty string, then a ShareAction
 * is posted to the UI thread, since script calls arrive off it.
 */
package app.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import actions.ShareAction;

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
        String t = title != null ? title : "";
        String txt = text != null ? text : "";
        activity.runOnUiThread(new ShareAction(this, t, txt, 2));
    }
}
