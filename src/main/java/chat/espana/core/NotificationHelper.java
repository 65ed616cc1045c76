/*
 * Builds and posts the app's status-bar notifications. On Android O and later the constructor
 * registers three channels, channel_system at low importance and channel_mentions and channel_info
 * at high importance, with vibration and lights read from AppSettings at that moment and sound
 * switched off. buildConnectedNotification is a static builder for the ongoing connected notice
 * with a disconnect action; showNotification builds one of three kinds from its type and posts it
 * with the type as id. cancelAll clears posted notices.
 */
package chat.espana.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

import chat.espana.R;
import chat.espana.activity.ChatActivity;
import chat.espana.prefs.AppSettings;

@SuppressWarnings({"deprecation", "unused"})
public class NotificationHelper extends ContextWrapper {

	private final Context context;
	private final NotificationManager notificationManager;
	private final AppSettings settings;
	private Notification notification;
	private NotificationCompat.Builder builder;

	NotificationHelper(Context base) {
		super(base);
		context = base;
		settings = new AppSettings(context);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Read once per construction. On O and later an app cannot change an existing
			// channel's vibration or lights by registering it again, so later changes of these
			// settings do not reach channels already created.
			boolean vibrate = settings.isVibrateHighlight();
			boolean lights = settings.isLedHighlight();

			NotificationChannel system_channel = new NotificationChannel("channel_system", getResources().getString(R.string.channel_system), NotificationManager.IMPORTANCE_LOW);
			system_channel.setDescription(getResources().getString(R.string.channel_system));
			system_channel.enableVibration(vibrate);
			system_channel.enableLights(lights);
			system_channel.setLightColor(Color.GREEN);
			// Null sound makes the channel silent; on O and later the channel, not the
			// notification's defaults, decides sound, so the sound flag of showNotification does
			// not bring it back there.
			system_channel.setSound(null, null);
			system_channel.setImportance(NotificationManager.IMPORTANCE_LOW);
			// The pattern is read as delay, on, off and so on: wait 500 ms, vibrate 500 ms, then
			// the zero entries add nothing; with vibration off the pattern is empty.
			system_channel.setVibrationPattern(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
			system_channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.createNotificationChannel(system_channel);

			NotificationChannel mentions_channel = new NotificationChannel("channel_mentions", getResources().getString(R.string.channel_mentions), NotificationManager.IMPORTANCE_HIGH);
			mentions_channel.setDescription(getResources().getString(R.string.channel_mentions));
			mentions_channel.enableVibration(vibrate);
			mentions_channel.enableLights(lights);
			mentions_channel.setLightColor(Color.GREEN);
			mentions_channel.setSound(null, null);
			mentions_channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
			mentions_channel.setVibrationPattern(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
			mentions_channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.createNotificationChannel(mentions_channel);

			NotificationChannel info_channel = new NotificationChannel("channel_info", getResources().getString(R.string.channel_info), NotificationManager.IMPORTANCE_HIGH);
			info_channel.setDescription(getResources().getString(R.string.channel_info));
			info_channel.enableVibration(vibrate);
			info_channel.enableLights(lights);
			info_channel.setLightColor(Color.GREEN);
			info_channel.setSound(null, null);
			info_channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
			info_channel.setVibrationPattern(vibrate ? new long[]{500, 500, 0, 0, 0} : new long[]{});
			info_channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.createNotificationChannel(info_channel);
		}
	}

	public static Bitmap getLargeIcon(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
	}

	// Needs no instance, but on O and later it posts to channel_system, which the constructor of
	// this class registers.
	public static Notification buildConnectedNotification(Context context) {
		AppSettings settings = new AppSettings(context);
		Intent resultIntent = new Intent(context, ChatActivity.class);
		resultIntent.setAction("android.intent.action.MAIN");
		resultIntent.addCategory("android.intent.category.LAUNCHER");
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

		Intent intent = new Intent(context, BroadcastNotification.class);
		intent.setAction("notification_quit");
		// The action sends a broadcast with action notification_quit to BroadcastNotification;
		// FLAG_UPDATE_CURRENT with request code 0 keeps one PendingIntent, the same one
		// showNotification builds.
		PendingIntent button_disconnect = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			NotificationCompat.Builder notificationBuilder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationBuilder = new NotificationCompat.Builder(context, "channel_system");
			} else {
				notificationBuilder = new NotificationCompat.Builder(context);
			}

			notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
			notificationBuilder.setContentText(context.getResources().getString(R.string.alert_connected));
			notificationBuilder.setSmallIcon(R.drawable.ic_messages_b);
			notificationBuilder.setLargeIcon(getLargeIcon(context));
			notificationBuilder.setWhen(System.currentTimeMillis());
			notificationBuilder.setContentIntent(pendingIntent);
			notificationBuilder.setVibrate(new long[]{});
			notificationBuilder.setLights(Color.GREEN, 3000, 3000);
			notificationBuilder.setCategory("progress");
			notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setOngoing(false);
			notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorMain));
			notificationBuilder.setColorized(true);
			notificationBuilder.addAction(R.drawable.ic_power_button_w, context.getResources().getString(R.string.menu_disconnect), button_disconnect);
			notification = notificationBuilder.build();
		} else {
			notification = new Notification(R.mipmap.icon, context.getResources().getString((R.string.app_name)), System.currentTimeMillis());
			Class<?> noti = notification.getClass();
			try {
				// setLatestEventInfo is looked up by reflection so the call compiles against SDKs
				// that lack it; if the lookup or call fails the error is dropped and the notice
				// keeps only its icon, ticker text and time.
				Method method = noti.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				method.invoke(notification, context, context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.alert_connected), pendingIntent);
			} catch (Exception ignored) {
			}
		}
		// Ongoing
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		// The returned notice has FLAG_ONGOING_EVENT as its only flag, since the assignment above
		// replaces whatever flags the builder set.
		return notification;
	}

	// type selects the behaviour and is also the notification id. 1 is the ongoing system notice,
	// which cannot be cancelled or expanded and carries a disconnect button. 3 is info, and any
	// other value is a mention. number is the count shown on the notification.
	@SuppressWarnings("SameParameterValue")
	public void showNotification(int type, String title, String body, boolean vibrate, boolean sound, boolean led, int number, boolean highlight) {
		// Example: type 1 gives ongoing true, cancelable and expandable false; types 2 or 3 give
		// the reverse.
		boolean ongoing = type == 1;
		boolean cancelable = type != 1;
		boolean expandable = type != 1;

		Intent resultIntent = new Intent(context, ChatActivity.class);
		resultIntent.setAction("android.intent.action.MAIN");
		resultIntent.addCategory("android.intent.category.LAUNCHER");
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

		// Check for Vibrate Setting
		vibrate = vibrate && settings.isVibrateHighlight();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notification = new Notification(R.mipmap.icon, body, System.currentTimeMillis());
			Class<?> noti = notification.getClass();
			try {
				Method method = noti.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				method.invoke(notification, context, title, body, pendingIntent);

				// vibrate was already ANDed with the user's vibrate setting, so a caller's true
				// alone is not enough.
				if (vibrate) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}

				if (sound) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}

				if (led) {
					notification.ledARGB = Color.GREEN;
					// The LED blinks 300 ms on, 1000 ms off.
					notification.ledOnMS = 300;
					notification.ledOffMS = 1000;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				}
			} catch (Exception ignored) {
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channel;

				// Example: type 2 matches neither test and goes to channel_mentions.
				if (type == 1) { // Ongoing
					channel = "channel_system";
				} else if (type == 3) { // Info
					channel = "channel_info";
				} else { // Mention
					channel = "channel_mentions";
				}

				builder = new NotificationCompat.Builder(context, channel);
			} else {
				builder = new NotificationCompat.Builder(context);
			}

			builder.setContentTitle(title);
			builder.setContentText(body);
			// Expandable notices show the whole body when opened; null keeps the collapsed default
			// style for type 1.
			builder.setStyle((expandable ? new NotificationCompat.BigTextStyle().bigText(body) : null));
			builder.setSmallIcon(R.drawable.ic_messages_b);
			builder.setLargeIcon(getLargeIcon(context));
			builder.setWhen(System.currentTimeMillis());
			builder.setContentIntent(pendingIntent);
			builder.setVibrate((vibrate) ? new long[]{500, 500, 0, 0, 0} : new long[]{});
			// These 3000 ms on and off values are overwritten below when led is true, where
			// ledOnMS and ledOffMS become 300 and 1000.
			builder.setLights(Color.GREEN, 3000, 3000);
			builder.setCategory("progress");
			// PRIORITY_HIGH only matters below O; from O on the channel's importance applies.
			builder.setPriority(highlight ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
			builder.setAutoCancel(cancelable);
			builder.setOngoing(ongoing);
			builder.setNumber(number);
			builder.setColorized(true);

			// Only the ongoing notice gets the disconnect action.
			if (ongoing) {
				Intent intent = new Intent(context, BroadcastNotification.class);
				intent.setAction("notification_quit");
				PendingIntent button_disconnect = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				builder.addAction(R.drawable.ic_power_button_w, context.getResources().getString(R.string.menu_disconnect), button_disconnect);
			}

			notification = builder.build();
		}

		// Ongoing Flags
		notification.number = number;
		// For type 1 this assignment replaces every flag the builder set, leaving
		// FLAG_ONGOING_EVENT before the LED bit may be added below.
		if (ongoing) {
			notification.flags = Notification.FLAG_ONGOING_EVENT;
		}

		// Extra Flags (Sound, Vibration and Lights)
		if (sound) {
			// On the pre-Lollipop path these bits were already set; ORing them again leaves
			// defaults unchanged, so both paths end with the same sound, vibration and LED bits.
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		if (led) {
			notification.ledARGB = Color.GREEN;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}

		if (vibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		// The id equals the type, so a second call with the same type replaces the first notice
		// rather than adding one.
		postNotification(type, notification);
	}

	public void cancelNotification(int notifyId) {
		notificationManager.cancel(notifyId);
	}

	public void cancelAll() {
		// Ids 2 and 3 are cancelled one by one before cancelAll, whose failure is ignored, so
		// those two are gone even if cancelAll throws.
		notificationManager.cancel(2);
		notificationManager.cancel(3);

		try {
			notificationManager.cancelAll();
		} catch (Exception ignored) {
		}
	}

	public void postNotification(int id, Notification notification) {
		notificationManager.notify(id, notification);
	}

}
