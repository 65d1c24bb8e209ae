package app.web;

import android.media.MediaPlayer;

/** Releases a finished preview player and clears it from the bridge. */
public final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    public final BellBridge owner;

    public SoundCompletionListener(BellBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        mp.release();
        // Clears the field only while it still holds this player, so a newer preview is left
        // alone.
        if (owner.player == mp) owner.player = null;
    }
}
