/*
 * Turns each incoming push data message into a local notification for one subscribed ppid, or
 * drops it. Filters run first (global enabled flag, ppid present, ppid subscribed). Then the title
 * and body are built from the data fields in the device language, and the channel comes from the
 * stored sound level and the silent and quiet flags. Tapping opens the main activity on a per-ppid
 * deep link, and a mute action goes to the mute receiver. When pending messages are dropped on the
 * server side, every subscription's bell is disabled.
 */
package online.tormera.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import bell.BellPrefs;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * FCM receiver. Builds a local notification with the localized queue stats
 * (name + queue/wait/diff) for each subscribed ppid, and picks the notification
 * channel from the bell settings (silent channel or bell sound 1..5).
 */
public class TormeraMessagingService extends FirebaseMessagingService {

	/**
	 * Returns the device language when it is one of the ten listed codes, and "en" otherwise; fr,
	 * cs, sk, bg and hu pass here but have no label case below, so their body and mute label fall
	 * back to English.
	 */
	public static String languageCode() {
		final String lang = Locale.getDefault().getLanguage();

		switch (lang) {
			case "de":
			case "pl":
			case "ro":
			case "uk":
			case "ru":
			case "fr":
			case "cs":
			case "sk":
			case "bg":
			case "hu":
				return lang;

			default: return "en";
		}
	}

	@Override
	public final void onMessageReceived(@NonNull final RemoteMessage message) {
		final Map<String, String> data = message.getData();
		if ((data == null) || data.isEmpty()) return;

		// Respect global mute
		if (!getSharedPreferences("tormera_bell", MODE_PRIVATE).getBoolean("enabled", true)) return;

		final String ppid = data.getOrDefault("ppid", null);
		if ((ppid == null) || ppid.isEmpty()) return;

		// Respect per-subscription bell setting
		if (! BellPrefs.subscriptions(this).contains(ppid)) return;

		// Language for the localized labels
		final String loc = languageCode();

		// Name: prefer specific locale field, fallback to name_en then ppid
		String name = data.getOrDefault("uk".equals(loc) ? "name_uk" : "name_en", null);
		// Only uk has its own name field; for other languages the first lookup already read
		// name_en, so this repeat changes nothing for them.
		if ((name == null) || name.isEmpty()) name = data.getOrDefault("name_en", null);
		if ((name == null) || name.isEmpty()) name = ppid;

		int queue  = -1;  // -1: missing/invalid
		int diff = 0;
		int wait = 0;

		String v;

		v = data.getOrDefault("queue", null);
		// Values are trimmed before parsing; a non-numeric value keeps the default without notice,
		// as does an absent key.
		if (v != null) try { queue = Integer.parseInt(v.trim()); } catch (final NumberFormatException ignored) {}

		v = data.getOrDefault("change", null);
		if (v != null) try { diff = Integer.parseInt(v.trim()); } catch (final NumberFormatException ignored) {}

		v = data.getOrDefault("wait", null);
		if (v != null) try { wait = Integer.parseInt(v.trim()); } catch (final NumberFormatException ignored) {}

		// Localized message body.
		String queueLbl;
		String upLbl;
		String downLbl;
		String waitLbl;
		String unit = "veh.";  // universal short fallback

		switch (loc) {
			case "de":
				queueLbl = "Warteschlange jetzt";
				upLbl = "gestiegen um";
				downLbl = "gesunken um";
				unit = "Fz.";
				waitLbl = "Wartezeit";
				break;

			case "pl":
				queueLbl = "Kolejka teraz";
				upLbl = "wzrosła o";
				downLbl = "zmalała o";
				unit = "poj.";
				waitLbl = "oczekiwanie";
				break;

			case "ro":
				queueLbl = "Coadă acum";
				upLbl = "a crescut cu";
				downLbl = "a scăzut cu";
				unit = "veh.";
				waitLbl = "așteptare";
				break;

			case "ru":
				queueLbl = "Очередь сейчас";
				upLbl = "выросла на";
				downLbl = "уменьшилась на";
				unit = "авто";
				waitLbl = "ожидание";
				break;

			case "uk":
				queueLbl = "Черга зараз";
				upLbl = "зросла на";
				downLbl = "зменшилась на";
				unit = "авто";
				waitLbl = "очікування";
				break;

			default:
				queueLbl = "Queue now";
				upLbl = "up by";
				downLbl = "down by";
				waitLbl = "wait";
				break;
		}

		final StringBuilder b = new StringBuilder();
		// A missing or negative queue prints as 0. Example: queue 12, change -3 and wait 75 in
		// English give "Queue now: 12 veh. (▼ down by 3) • ⏳ ~1 h 15 min wait".
		b.append(queueLbl).append(": ").append(Math.max(queue, 0)).append(' ').append(unit);

		// A zero change adds nothing; a negative one prints its absolute value after the down
		// arrow.
		if (diff > 0) {
			b.append(" (▲ ").append(upLbl).append(' ').append(diff).append(')');
		} else if (diff < 0) {
			b.append(" (▼ ").append(downLbl).append(' ').append(-diff).append(')');
		}

		// A zero, negative or unparsable wait leaves the wait part out.
		if (wait > 0) {
			final String w;

			if (wait < 60) {
				w = "~" + wait + " " + (switch (loc) {
					case "uk" -> "хв";
					case "ru" -> "мин";
					case "de" -> "Min";
					case "pl" -> "min";
					case "ro" -> "min";
					default -> "min";
				});
			} else {
				// Example: wait 120 gives h 2 and min 0, so the text is "~2 h" with no minute
				// part.
				final int h = wait / 60;
				final int min = wait % 60;
				final String hUnit = switch (loc) {
					case "uk" -> "год";
					case "ru" -> "ч";
					case "de" -> "Std";
					case "pl" -> "godz";
					case "ro" -> "h";
					default -> "h";
				};

				w = "~" + h + " " + hUnit + (min > 0 ? (" " + min + " " + switch (loc) {
					case "uk" -> "хв";
					case "ru" -> "мин";
					case "de" -> "Min";
					case "pl" -> "min";
					case "ro" -> "min";
					default -> "min";
				}) : "");
			}

			b.append(" • ⏳ ").append(w).append(' ').append(waitLbl);
		}

		final String body = b.toString();

		// Channel selection: silent always, or during quiet hours (21:00-06:00); otherwise the chosen bell
		final Context context = getApplicationContext();
		BellPrefs.reapplyChannel(context);
		int soundLevel = context.getSharedPreferences("tormera_bell", MODE_PRIVATE).getInt("sound", 1);
		// Any stored level outside 1..5 becomes 1, so the channel id and the raw sound name always
		// refer to one of five bells.
		if ((soundLevel < 1) || (soundLevel > 5)) soundLevel = 1;

		// With quiet on, 22:30 and 05:59 fall inside the window while 06:00 and 20:59 do not; the
		// silent flag alone overrides the sound level.
		final boolean silent = context.getSharedPreferences("tormera_bell", MODE_PRIVATE).getBoolean("silent", false)
				|| (context.getSharedPreferences("tormera_bell", MODE_PRIVATE).getBoolean("quiet", false) && ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 21) || (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6)));

		// Example: sound level 3 with silent false selects the channel ending in _v2_3.
		final String channelId = silent ? "tormera_bell_silent_v2" : ("tormera_bell_v2_" + soundLevel);

		// Tap: open MainActivity with a deep link anchored at #kp=PPID
		final String deepUrl = "https://queue-portal.example/" + languageCode() + "/tormera-online#kp=" + ppid;

		final Intent deepLink = new Intent(context, MainActivity.class);
		deepLink.setAction(Intent.ACTION_VIEW);
		deepLink.setData(Uri.parse(deepUrl));
		deepLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Using the ppid hash as the request code keeps one pending intent per subscription;
		// FLAG_UPDATE_CURRENT refreshes it on repeat messages, and an explicit mutability flag is
		// required from Android 12 on.
		final PendingIntent pending = PendingIntent.getActivity(context, ppid.hashCode(), deepLink, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Mute action is delivered to MuteReceiver
		final Intent muteIntent = new Intent(context, MuteReceiver.class);
		muteIntent.setAction("online.tormera.app.ACTION_MUTE");

		// The mute broadcast carries no ppid and uses request code 0, so every notification's
		// action shares this one pending intent.
		final PendingIntent mutePending = PendingIntent.getBroadcast(context, 0, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Priority only takes effect before Android 8; from then on the channel's importance
		// decides.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setColor(0xFF005BBB)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))  // app icon as large icon
				.setContentTitle(name)
				.setContentText(body)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(body))  // full localized body
				.setAutoCancel(true)
				.setPriority(silent ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_STATUS)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(pending);

		// Localized mute action
		final String muteLabel = switch (languageCode()) {
			case "de" -> "Stumm";
			case "pl" -> "Wycisz";
			case "ro" -> "Oprește";
			case "ru" -> "Отключить";
			case "uk" -> "Вимкнути";
			default -> "Mute";
		};

		builder.addAction(new NotificationCompat.Action(0, muteLabel, mutePending));

		// Before Android 8 the sound is set on the notification itself
		if (Build.VERSION.SDK_INT < 26) {
			if (silent) builder.setSilent(true);
			else {
				final String fileName = "bell" + soundLevel;
				// Looks up the raw resource bell1..bell5 by name; 0 means none exists, in which
				// case no sound is set while vibration is still requested.
				final int resId = getResources().getIdentifier(fileName, "raw", getPackageName());

				if (resId != 0) {
					final Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
					builder.setSound(sound);
				}

				builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}
		}

		final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification id hashes "q_" plus the ppid, so a newer message for the same ppid
		// replaces the older notification; a null manager drops it.
		if (mgr != null) {
			// One notification per subscription
			mgr.notify(("q_" + ppid).hashCode(), builder.build());
		}
	}

	/**
	 * Called by the messaging library when the server deleted pending messages before they were
	 * delivered.
	 */
	@Override
	public final void onDeletedMessages() {
		// Turn off the bell of every subscription
		for (final String id : BellPrefs.subscriptions(this)) {
			BellPrefs.disable(this, id);
		}
	}
}
