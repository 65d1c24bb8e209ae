/*
 * Keeps the bell settings in one private preferences file, registers the notification channels
 * notifications are posted to, and keeps the stored subscription set in step with FCM topic
 * subscriptions. Every read of subscriptions returns a fresh copy, and every edit writes that copy
 * back asynchronously with apply.
 */
package bell;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import app.web.NotificationChannels;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.HashSet;

/** The "tormera_bell" preferences: bell switch, notification channels and subscriptions. */
public final class BellPrefs {

    /**
     * All settings in this class go through this one file name, so callers elsewhere must use the
     * same name to read them.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tormera_bell", Context.MODE_PRIVATE);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
    }

    /** Registers the silent channel and the five bell channels that notifications post to. */
    public static void reapplyChannel(Context context) {
        // Notification channels only exist from API 26, so older devices skip registration
        // entirely.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The silent channel has no sound and no vibration and shows on the lock screen. It is
        // meant for posting while silent mode is on.
        NotificationChannel silent = NotificationChannels.createBellSilentChannel();
        NotificationChannels.setSilentDescription(silent);
        NotificationChannels.clearChannelSound(silent);
        NotificationChannels.disableChannelVibration(silent);
        NotificationChannels.setChannelPublic(silent);
        manager.createNotificationChannel(silent);
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Channels 1 to 5 match the five raw bell sounds. Each channel's sound is fixed at
        // creation, so the chosen bell is selected by channel id rather than per notification.
        for (int n = 1; n <= 5; n++) {
            NotificationChannel channel = NotificationChannels.createChannel("tormera_bell_v2_" + n, "Bell " + n);
            // Looks up raw resources bell1 to bell5 by name. getIdentifier returns 0 when a name
            // is missing.
            int resId = context.getResources().getIdentifier(RawResourceName.of("bell", n), "raw", context.getPackageName());
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + resId), audio);
            NotificationChannels.enableChannelVibration(channel);
            NotificationChannels.setChannelPublic(channel);
            manager.createNotificationChannel(channel);
        }
    }

    /** A copy of the stored subscriptions. */
    public static HashSet<String> subscriptions(Context context) {
        // Copying is required because a set returned by getStringSet must not be modified in
        // place. Edits go to this new set, and it is written back whole.
        return new HashSet<>(prefs(context).getStringSet("subs", Collections.emptySet()));
    }

    public static void subscribe(Context context, String topic) {
        HashSet<String> subs = subscriptions(context);
        subs.add(topic);
        // Subscribing twice to the same topic still rewrites the set unchanged and resubscribes to
        // the FCM topic.
        prefs(context).edit().putStringSet("subs", subs).apply();
        FirebaseMessaging.getInstance().subscribeToTopic(fcmTopic(topic));
    }

    /** Removes the subscription id and unsubscribes its FCM topic. */
    public static void disable(Context context, String id) {
        HashSet<String> subs = subscriptions(context);
        // The preference write happens only when the id was present. The FCM unsubscribe below
        // runs either way, so it also clears a topic that was never stored.
        if (subs.remove(id)) {
            prefs(context).edit().putStringSet("subs", subs).apply();
        }
        FirebaseMessaging.getInstance().unsubscribeFromTopic(fcmTopic(id));
    }

    /** "q_" plus the topic without the characters outside FCM's topic alphabet. */
    public static String fcmTopic(String topic) {
        // Example: "A B/1" loses the space and slash and becomes "q_AB1". A topic made only of
        // stripped characters becomes just "q_".
        return "q_" + topic.replaceAll("[^a-zA-Z0-9_.~%-]", "");
    }
}
