package app.web;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import actions.BridgeUiAction;
import actions.PageColorAction;
import actions.ToggleAction;

import online.tormera.app.MainActivity;

public final class AppBridge {

    public final Activity activity;

    public AppBridge(Activity activity) {
        this.activity = activity;
    }

    /** Returns true so JS can detect the native environment. */
    @JavascriptInterface
    public boolean isAvailable() {
        return true;
    }

    /** Saves the splash colours and, inside MainActivity, passes the background on to the UI thread. */
    @JavascriptInterface
    public void setSplashTheme(String bg, String accent, String text) {
        // Colours are saved for every host activity. Only MainActivity also gets the background
        // applied at once.
        activity.getSharedPreferences("tormera_splash", Context.MODE_PRIVATE)
                .edit()
                .putString("bg", bg)
                .putString("accent", accent)
                .putString("text", text)
                .apply();
        // Apply immediately on the UI thread
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(new PageColorAction(this, 12, bg));
        }
    }

    /** Enables or disables pull-to-refresh. */
    @JavascriptInterface
    public void setPtrEnabled(boolean enabled) {
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(new ToggleAction(this, enabled, 1));
        }
    }

    /** Opens the settings page on the UI thread. */
    @JavascriptInterface
    public void openSettings() {
        // Unlike the other calls, this is not limited to MainActivity.
        activity.runOnUiThread(new BridgeUiAction(16, this));
    }
}
