package app.web;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.webkit.JavascriptInterface;

import actions.BridgeUiAction;

import app.task.CallbackDispatcher;
import app.task.Task;
import app.task.TaskSupport;

import bell.BellPrefs;
import bell.RawResourceName;

import com.google.firebase.messaging.FirebaseMessaging;

import concurrent.SimpleExecutor;

import java.util.HashSet;

import online.tormera.app.MainActivity;

import org.json.JSONArray;

import topics.TopicContinuation;

/**
 * Page-facing bell settings, stored in the "tormera_bell" preferences. Calls arrive on a WebView
 * thread, not the UI thread.
 */
public final class BellBridge {

    public final Activity activity;
    /** Application context — never leaks the Activity; used for SharedPreferences and FCM. */
    public final Context context;
    public MediaPlayer player;

    public BellBridge(Activity activity) {
        this.activity = activity;
        this.context  = activity.getApplicationContext();
    }

    /** Lets the web side detect the native environment. */
    @JavascriptInterface
    public boolean isAvailable() {
        return true;
    }

    /** Asks for the notification permission on Android 13+ when running inside MainActivity. */
    @JavascriptInterface
    public void ensurePermission() {
        if (activity instanceof MainActivity) {
            // The notification permission is a runtime permission only from API 33. Older versions
            // make no request.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.runOnUiThread(new BridgeUiAction(17, activity));
            }
        }
    }

    @JavascriptInterface
    public boolean isEnabled() {
        // Defaults to enabled when nothing has been stored.
        return context.getSharedPreferences("tormera_bell", Context.MODE_PRIVATE)
            .getBoolean("enabled", true);
    }

    @JavascriptInterface
    public void setEnabled(boolean enabled) {
        BellPrefs.setEnabled(context, enabled);
    }

    @JavascriptInterface
    public int getSound() {
        int sound = context
            .getSharedPreferences("tormera_bell", Context.MODE_PRIVATE)
            .getInt("sound", 1);
        // Out-of-range stored values read back as 1. The valid range 1..5 matches soundCount.
        return sound >= 1 && sound <= 5 ? sound : 1;
    }

    @JavascriptInterface
    public void setSound(int sound) {
        // Out-of-range input is stored as 1. For example, 0 or 6 saves 1.
        if (sound < 1 || sound > 5) sound = 1;
        context.getSharedPreferences("tormera_bell", Context.MODE_PRIVATE)
            .edit()
            .putInt("sound", sound)
            .apply();
    }

    /** Plays sound n in-app as a preview. */
    @JavascriptInterface
    public void previewSound(int sound) {
        if (sound < 1 || sound > 5) sound = 1;
        // Looks up a raw resource by name at runtime. An id of 0 means it does not exist, and
        // nothing plays.
        int resId = context.getResources().getIdentifier(RawResourceName.of("bell", sound), "raw", context.getPackageName());
        if (resId == 0) return;
        try {
            // The previous preview is released first so only one plays at a time and its native
            // resources are freed.
            if (player != null) {
                player.release();
                player = null;
            }
            // MediaPlayer.create returns null on failure, so the listener and start are skipped.
            player = MediaPlayer.create(context, resId);
            if (player != null) {
                player.setOnCompletionListener(new SoundCompletionListener(this));
                player.start();
            }
        } catch (Exception ignore) {
            // Playback failures are ignored for a preview.
        }
    }

    /** Number of selectable sound presets. */
    @JavascriptInterface
    public int soundCount() {
        // Must stay equal to the upper bound used by getSound, setSound and previewSound.
        return 5;
    }

    /** True when silent mode is switched on. */
    @JavascriptInterface
    public boolean isSilentMode() {
        return context.getSharedPreferences("tormera_bell", Context.MODE_PRIVATE)
            .getBoolean("silent", false);
    }

    @JavascriptInterface
    public void setSilentMode(boolean silent) {
        context.getSharedPreferences("tormera_bell", Context.MODE_PRIVATE)
            .edit().putBoolean("silent", silent).apply();
        // The flag is written first. apply() updates the in-memory preferences at once, so the
        // channel is rebuilt from the new value.
        BellPrefs.reapplyChannel(context);
    }

    /** True when quiet hours are switched on. */
    @JavascriptInterface
    public boolean isQuietHours() {
        return context.getSharedPreferences("tormera_bell", Context.MODE_PRIVATE)
            .getBoolean("quiet", false);
    }

    @JavascriptInterface
    public void setQuietHours(boolean quiet) {
        context.getSharedPreferences("tormera_bell", Context.MODE_PRIVATE)
            .edit().putBoolean("quiet", quiet).apply();
        // Same order as setSilentMode: store the flag, then rebuild the channel.
        BellPrefs.reapplyChannel(context);
    }

    /** Returns a JSON array string of the stored subscriptions. */
    @JavascriptInterface
    public String getSubscriptions() {
        HashSet<String> subs = BellPrefs.subscriptions(context);
        // HashSet has no stable order, so the array order is arbitrary.
        return new JSONArray(subs).toString();
    }

    /** Returns true if the given topic is among the stored subscriptions. */
    @JavascriptInterface
    public boolean isSubscribed(String topic) {
        return BellPrefs.subscriptions(context).contains(topic);
    }

    /** Asks for the notification permission, refreshes the channel and subscribes to the topic. */
    @JavascriptInterface
    public void subscribe(String topic) {
        // Permission and channel are prepared before subscribing, so the first alert has a channel
        // to land on.
        ensurePermission();
        BellPrefs.reapplyChannel(context);
        BellPrefs.subscribe(context, topic);
    }

    /** Removes the topic from the stored subscriptions and unsubscribes from its FCM topic. */
    @JavascriptInterface
    public void unsubscribe(String topic) {
        // A null or empty topic is ignored entirely, with no FCM call.
        if (topic == null || topic.isEmpty()) return;
        HashSet<String> subs = BellPrefs.subscriptions(context);
        // Preferences are rewritten only when the topic was actually stored.
        if (subs.remove(topic)) {
            context.getSharedPreferences("tormera_bell", Context.MODE_PRIVATE)
                .edit().putStringSet("subs", subs).apply();
        }
        // The FCM unsubscribe runs even if the topic was not in the stored set.
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // Characters outside FCM's topic alphabet are stripped, and "q_" is added in front. For
        // example, "A B/1" becomes "q_AB1". Different topics can therefore map to one FCM name.
        String fcmTopic = BellPrefs.fcmTopic(topic);
        // Chain the unsubscription onto the messaging topic task.
        TopicContinuation continuation = new TopicContinuation(fcmTopic, 0);
        Task subscriberTask = messaging.h;
        SimpleExecutor executor = TaskSupport.sharedExecutor;
        // The result task is not kept, so the page never learns whether unsubscribing succeeded.
        Task result = new Task();
        CallbackDispatcher listener = new CallbackDispatcher(executor, continuation, result);
        subscriberTask.listeners.add(listener);
        subscriberTask.flushListeners();
    }
}
