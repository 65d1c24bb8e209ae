/*
 * Parses the bridge's colour string when run and passes the parsed colour int to the MainActivity
 * behind the bridge.
 */
package actions;

import android.graphics.Color;

import app.web.AppBridge;

import online.tormera.app.MainActivity;

/** Applies a page colour from the bridge to MainActivity as onCreate does (kind 12). */
public final class PageColorAction implements Runnable {

    public final AppBridge bridge;
    public final String bg;

    public PageColorAction(AppBridge bridge, int kind, String bg) {
        this.bridge = bridge;
        this.bg = bg;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) bridge.activity;
        int color;
        // A malformed colour changes nothing.
        try {
            // The trim lets padded input such as " #FF0000 " parse to 0xFFFF0000. A null bg throws
            // inside the try and is dropped like any other bad value.
            color = Color.parseColor(bg.trim());
        } catch (Exception ignored) {
            return;
        }
        activity.applyPageColor(color);
    }
}
