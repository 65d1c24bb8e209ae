/*
 * Robolectric tests that drive the bell through the JavaScript bridge MainActivity registers and
 * through the messaging service and mute receiver. They check stored settings, sound preview, the
 * permission request, topic subscriptions and the notifications posted. State is read back from
 * the same preferences file BellPrefs writes, from the notification manager and from the topic set
 * the messaging instance records.
 */
package online.tormera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.web.BellBridge;

import bell.BellPrefs;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BellTest {

    /**
     * Captured before the tests change it, so restoreLocale can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("tormera_bell", Context.MODE_PRIVATE);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    /**
     * The set of topics the messaging instance records, which the subscription tests compare
     * against.
     */
    private final Set<String> topics = FirebaseMessaging.getInstance().topics;

    @Before
    public void english() {
        // English keeps formatted notification text stable, and clearing topics keeps each test
        // independent.
        Locale.setDefault(Locale.ENGLISH);
        topics.clear();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static BellBridge bell(MainActivity activity) {
        // Fetches the bridge object MainActivity registered on its WebView under the name
        // TormeraBell.
        return (BellBridge) ((ShadowWebView) shadowOf(activity.webView)).getJavascriptInterface("TormeraBell");
    }

    @Test
    public void settingsAreStoredAndReadBack() {
        BellBridge bell = bell(main());
        // The fifth bell channel exists right after activity setup, so channels are registered
        // during startup.
        assertNotNull(notifications.getNotificationChannel("tormera_bell_v2_5"));
        bell.setSound(4);
        assertEquals(4, bell.getSound());
        // Sound 6 is outside 1 to 5 and is stored as 1. A stored 0 also reads back as 1, and the
        // count of 5 matches the five bell channels.
        bell.setSound(6);
        assertEquals(1, prefs.getInt("sound", 0));
        prefs.edit().putInt("sound", 0).commit();
        assertEquals(1, bell.getSound());
        assertEquals(5, bell.soundCount());

        bell.setSilentMode(true);
        bell.setQuietHours(true);
        bell.setEnabled(false);
        assertTrue(bell.isSilentMode());
        assertTrue(bell.isQuietHours());
        assertFalse(bell.isEnabled());
        // The silent channel must exist with a description once silent mode is switched on.
        assertNotNull(notifications.getNotificationChannel("tormera_bell_silent_v2").getDescription());
    }

    @Test
    public void previewPlaysTheChosenBell() {
        // Gives every media source a 300 ms duration so the shadow player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        BellBridge bell = bell(main());
        bell.previewSound(3);
        assertEquals(R.raw.bell3, shadowOf(bell.player).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bell.player).getState());
        // An out-of-range sound such as 9 falls back to bell1.
        bell.previewSound(9);
        assertEquals(R.raw.bell1, shadowOf(bell.player).getSourceResId());
    }

    @Test
    public void ensurePermissionAsksForNotifications() {
        MainActivity activity = main();
        bell(activity).ensurePermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void subscribeThenUnsubscribe() {
        BellBridge bell = bell(main());
        bell.subscribe("A B/1");
        assertTrue(bell.isSubscribed("A B/1"));
        // The id is stored raw and returned as a JSON array, where the slash is escaped as \/. The
        // FCM topic strips the space and slash, giving q_AB1.
        assertEquals("[\"A B\\/1\"]", bell.getSubscriptions());
        assertEquals(Set.of("q_AB1"), topics);
        bell.unsubscribe("A B/1");
        assertFalse(bell.isSubscribed("A B/1"));
        assertEquals("[]", bell.getSubscriptions());
        assertTrue(topics.isEmpty());
    }

    /**
     * A push payload for one crossing. With the English locale, wait 135 formats as 2 h 15 min,
     * since 135 = 2 × 60 + 15, and change -3 formats as "▼ down by 3".
     */
    private static Map<String, String> message(String ppid) {
        Map<String, String> data = new HashMap<>();
        data.put("ppid", ppid);
        data.put("name_en", "Gate 7");
        data.put("queue", "12");
        data.put("change", "-3");
        data.put("wait", "135");
        return data;
    }

    private TormeraMessagingService service() {
        return Robolectric.buildService(TormeraMessagingService.class).create().get();
    }

    @Test
    public void messageForSubscribedCrossingPostsNotification() {
        BellPrefs.subscribe(context, "p7");
        // Sound 4 routes the notification to channel tormera_bell_v2_4.
        prefs.edit().putInt("sound", 4).commit();
        service().onMessageReceived(new RemoteMessage(message("p7")));
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("tormera_bell_v2_4", n.getChannelId());
        assertEquals("Gate 7", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Queue now: 12 veh. (▼ down by 3) • ⏳ ~2 h 15 min wait", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Mute", n.actions[0].title);
        assertEquals("online.tormera.app.ACTION_MUTE", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

        // The tap intent carries a page link naming the crossing. Building MainActivity from that
        // intent must load that exact URL in the WebView.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("https://queue-portal.example/en/tormera-online#kp=p7", tap.getDataString());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(tap.getDataString(), shadowOf(opened.webView).getLastLoadedUrl());

        // With silent mode on, the same message posts to the silent channel instead.
        prefs.edit().putBoolean("silent", true).commit();
        service().onMessageReceived(new RemoteMessage(message("p7")));
        assertEquals("tormera_bell_silent_v2", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void mutedUnsubscribedOrEmptyMessagesPostNothing() {
        BellPrefs.subscribe(context, "p7");
        // An unsubscribed id, an empty payload and a disabled bell each post nothing, so the count
        // stays 0.
        service().onMessageReceived(new RemoteMessage(message("p8")));
        service().onMessageReceived(new RemoteMessage(new HashMap<>()));
        BellPrefs.setEnabled(context, false);
        service().onMessageReceived(new RemoteMessage(message("p7")));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void deletedMessagesTurnEveryBellOff() {
        BellPrefs.subscribe(context, "p1");
        BellPrefs.subscribe(context, "p2");
        // Deleted messages clear every stored subscription and every FCM topic.
        service().onDeletedMessages();
        assertTrue(BellPrefs.subscriptions(context).isEmpty());
        assertTrue(topics.isEmpty());
    }

    @Test
    public void muteActionTurnsBellOffAndClearsNotifications() {
        BellPrefs.subscribe(context, "p7");
        service().onMessageReceived(new RemoteMessage(message("p7")));
        // An intent with a different action is ignored, so the posted notification stays.
        new MuteReceiver().onReceive(context, new Intent("other"));
        assertEquals(1, shadowOf(notifications).size());
        new MuteReceiver().onReceive(context, new Intent("online.tormera.app.ACTION_MUTE"));
        // The default true in getBoolean proves enabled was actually written as false.
        assertFalse(prefs.getBoolean("enabled", true));
        assertEquals(0, shadowOf(notifications).size());
    }
}
