/*
 * Handles the mute broadcast: turns the bell off through BellPrefs and cancels all of this app's
 * shown notifications. Any other action, or a null intent, is ignored.
 */
package online.tormera.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bell.BellPrefs;

public class MuteReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !"online.tormera.app.ACTION_MUTE".equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        BellPrefs.setEnabled(app, false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancelAll();
    }
}
