/*
 * Groups static wrappers that each make one platform call or field assignment on a notification
 * channel, a Configuration or a Canvas, with one method doing nothing; none keep state.
 * NotificationChannel, and with it every channel helper here, needs API 26 or later.
 */
package app.web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;

/** Static helpers for notification channels, configuration colour mode and canvas clipping. */
public abstract class NotificationChannels {

    public static void setChannelPublic(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void setSilentDescription(NotificationChannel channel) {
        channel.setDescription("Border queue change alerts without sound");
    }

    public static void clearChannelSound(NotificationChannel channel) {
        // Passing null for both sound and audio attributes leaves the channel with no sound.
        channel.setSound(null, null);
    }

    public static NotificationChannel createBellSilentChannel() {
        // Low importance means notifications on this channel make no sound.
        return new NotificationChannel("tormera_bell_silent_v2", "Bell (silent)", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getFallbackChannel(NotificationManager manager) {
        // Returns null when the manager holds no channel with this id.
        return manager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static NotificationChannel createFallbackChannel(String name) {
        // Uses the same id that getFallbackChannel looks up.
        return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createChannel(String id, String name) {
        // High importance lets notifications appear as heads-up alerts.
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void doNothing() {
    }

    public static void disableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        canvas.clipOutRect(rect);
    }
}
