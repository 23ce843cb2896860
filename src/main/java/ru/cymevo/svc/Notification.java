/*
 * Turns a push payload map into a system notification. It requires a non-empty alert and drops
 * repeats of a seen positive push_id with the same message. It reports a "push received" tracker
 * event and posts a notification whose tap opens MainActivity with every payload entry as an
 * extra. Static helpers create the message channel on API 26 and later, and set sound or vibration
 * on builders or channels.
 */
package ru.cymevo.svc;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.database.DbPushesIdsHelper;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.DateUtils;

public class Notification {
	/**
	 * Payload keys read from the data map. The same keys reach MainActivity as intent extras.
	 */
	public static final String PUSH_ID = "push_id";
	public static final String SENT_AT = "sent_at";
	public static final String TITLE = "title";

	public static final String ALERT = "alert";
	public static final String TABLE = "table";
	public static final String OPEN_ID = "open_id";

	/**
	 * Channel id set on every notification. On API 26 and later a post to a channel that does not
	 * exist is not shown, so setupNotificationChannels has to run first.
	 */
	public static final String CHANNEL_MESSAGE = "ru-mycity-message-201";

	/**
	 * Texts longer than this many characters get BigTextStyle so they can expand.
	 */
	private static final int SMALL_NOTIFICATION_MAX_CHARACTER_LIMIT = 38;
	/**
	 * Id shared by every push without a positive push_id, so each such push replaces the previous
	 * one on screen.
	 */
	private static final int NOTIFICATION_ID = 101;

	/**
	 * The built notification is discarded here. sendNotification returns null whenever nothing is
	 * posted.
	 */
	public void send(final Context context, final Map<String, String> data, final String label)
	{
		sendNotification(context, data, label);
	}

	private android.app.Notification sendNotification(final Context context, final Map<String, String> data, final String label)
	{
		String pushIdStr = data.get(PUSH_ID);
		final String alert = data.get(ALERT);
		if (TextUtils.isEmpty(alert)) {
			return null;
		}
		String message = alert;

		if (("201".length() == 2 && "201".regionMatches(0, "30", 0, 2))) {
			if (message != null) {
				message = message + " [" + (pushIdStr) + "]";
			}
		}

		// pushId stays -1 when push_id is missing or not a decimal long. Only positive ids take
		// part in duplicate filtering and serve as notification ids.
		long pushId = -1;
		if (pushIdStr != null && pushIdStr.length() != 0) {
			try {
				pushId = Long.parseLong(pushIdStr, 10);
			} catch (final Throwable e) {
			}
			if (pushId > 0) {
				final _Application app = (_Application)context.getApplicationContext();
				// A push is a duplicate only when both the id and the final message match a stored
				// row. The row is inserted right after this check, so the first copy is shown and
				// later copies return null.
				if (DbPushesIdsHelper.exist(app.getDbHelper().getWritableDatabase(), pushId, message)) {
					final Logger extendedLog = app.getExtendedLog();
					if (extendedLog != null) {
						extendedLog.info("PUSH: Push filtered (duplicate): id = " + pushId + " data =" + data);
					}
					return null;
				}
				DbPushesIdsHelper.insert(app.getDbHelper().getWritableDatabase(), pushId, message);
			}
		}

		String title = data.get(TITLE);
		if (TextUtils.isEmpty(title)) {
			title = context.getString(R.string.app_name);
		}

		String text = message;
		// A non-empty label is prepended with no separator. The ticker below still uses the plain
		// message.
		if (label != null && label.length() != 0) {
			text = label + text;
		}

		String sentAtStr = data.get(SENT_AT);

		final String ticker = String.format(Locale.getDefault(), "%s: %s", title, message);

		// Used as the PendingIntent request code. A random value for id-less pushes keeps their
		// intents, and so their extras, from being overwritten under FLAG_UPDATE_CURRENT.
		final int notifyID = pushId > 0 ? (int)pushId : (new Random()).nextInt();

		final String table = data.get(TABLE);

		String label2;
		// Without a table, the tracker label carries only push_id. With one, it carries "push-"
		// plus the table, entity_id (open_id, or "0" when absent) and push_id. The event value is
		// pushId, which is -1 when unparsed.
		if (table == null || table.length() == 0) {
			label2 = TrackerEventHelper.makeLabelParameter(Notification.PUSH_ID, pushIdStr);
		} else {
			String openId = data.get(OPEN_ID);
			if (openId == null || openId.length() == 0) {
				openId = "0";
			}
			label2 = TrackerEventHelper.appendLabelParameter("push-" + table, TrackerEventHelper.makeLabelParameter("entity_id", openId));
			label2 = TrackerEventHelper.appendLabelParameter(label2, TrackerEventHelper.makeLabelParameter(PUSH_ID, pushIdStr));
		}
		TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(context), "push", "received", null, null, label2, pushId));

		final Bundle b = new Bundle();
		// Copies every payload entry into the tap intent so MainActivity receives the same keys as
		// the push.
		for (final Map.Entry<String, String> entry : data.entrySet()) {
			b.putString(entry.getKey(), entry.getValue());
		}

		Intent i = new Intent(context, MainActivity.class);
		i.putExtras(b);
		// CLEAR_TOP closes any activities above an existing MainActivity in the task instead of
		// stacking a new one over them.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, i, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(title).setContentText(text).setTicker(ticker)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
				.setSmallIcon(R.drawable.ic_stat_ic_launcher)
				.setContentIntent(contentIntent).setAutoCancel(true);

		if (sentAtStr != null)
		{
			long sentAt = -1;
			try {
				// sent_at is read as seconds and converted to milliseconds. An unparsable value
				// stays -1. Only values above the fixed threshold set the shown time. Example: "2"
				// becomes 2000, which is below it, so the build time is kept.
				sentAt = Long.parseLong(sentAtStr, 10) * 1000;
			} catch (Throwable e) {
			}
			if (sentAt > 1512009060000L) {
				mBuilder.setWhen(DateUtils.utcToServerTime(sentAt));
			}
		}

		// DEFAULT_ALL requests default sound, vibration and lights. On API 26 and later the
		// channel's settings decide these instead.
		mBuilder.setDefaults(android.app.Notification.DEFAULT_ALL);

		if (text != null && text.length() > SMALL_NOTIFICATION_MAX_CHARACTER_LIMIT) {
			NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
			bigText.bigText(text);
			mBuilder.setStyle(bigText);
		}

		mBuilder.setChannelId(CHANNEL_MESSAGE);

		android.app.Notification notification = mBuilder.build();

		NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The (int) cast keeps only the low 32 bits of pushId, so very large ids can wrap and
		// share a slot with another id.
		mNotifyMgr.notify(pushId > 0 ? (int)pushId : NOTIFICATION_ID, notification);
		return notification;
	}

	static public void setupNotificationChannels(final Context context)
	{
		// Does nothing below API 26, where notification channels do not exist.
		if (Build.VERSION.SDK_INT >= 26) {
			setupNotificationChannels26(context);
		}
	}


	@TargetApi(26)
	static void setupNotificationChannels26(final Context context)
	{
		final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		final CharSequence name = context.getString(R.string.nchannel_message_name);
		final String description = context.getString(R.string.nchannel_message_description);
		final int importance = NotificationManager.IMPORTANCE_HIGH;

		// High importance lets messages appear as heads-up, with blue lights, a badge and no
		// vibration. Creating a channel that already exists changes only its name and description.
		final NotificationChannel channel = new NotificationChannel(CHANNEL_MESSAGE, name, importance);
		channel.setDescription(description);
		channel.setShowBadge(true);
		channel.enableLights(true);
		channel.enableVibration(false);
		channel.setLightColor(Color.rgb(0x00, 0x00, 0xff));

		manager.createNotificationChannel(channel);
	}

	protected static void addSound(final Context context, NotificationCompat.Builder builder, final int resourceId)
	{
		// Builds an android.resource URI from the numeric resource id. Builder sound only matters
		// below API 26, because the channel controls sound from then on.
		builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId));
	}

	protected static void addVibration(final Context context, NotificationCompat.Builder builder)
	{
		// The pattern starts with a delay and then alternates on and off in milliseconds: wait
		// 100, vibrate 200, wait 100, vibrate 500.
		builder.setVibrate(new long[] { 100, 200, 100, 500 });
	}

	@TargetApi(26)
	static void addSound(Context context, NotificationChannel channel, final String filename)
	{
		// Refers to a raw resource by file name. It has to be applied before
		// createNotificationChannel, since the app cannot change a created channel's sound.
		Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + filename);
		if (uri != null) {
			channel.setSound(uri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
		}
	}

	@TargetApi(26)
	static void addVibration(Context context, NotificationChannel channel)
	{
		channel.enableVibration(true);
		// Same timing as the builder pattern: a 100 ms delay, 200 ms on, 100 ms off, then 500 ms
		// on.
		channel.setVibrationPattern(new long[] { 100, 200, 100, 500 });
	}
}
