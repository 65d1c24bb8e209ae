/*
 * Builds a plain-text ACTION_SEND intent from the stored title and text and starts it from the
 * bridge's activity.
 */
package actions;

import android.content.Intent;

import app.web.ShareBridge;

/** Opens the system share sheet with the bridge's text (kind 2). */
public final class ShareAction implements Runnable {

    public final ShareBridge bridge;
    public final String title;
    public final String text;

    public ShareAction(ShareBridge bridge, String title, String text, int kind) {
        this.bridge = bridge;
        this.title = title;
        this.text = text;
    }

    @Override
    public final void run() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        // The title serves as both the subject extra and the chooser heading. Wrapping the intent
        // in a chooser makes a picker appear instead of a default app.
        bridge.activity.startActivity(Intent.createChooser(send, title));
    }
}
