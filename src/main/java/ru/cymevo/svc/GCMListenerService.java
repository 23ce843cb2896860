/*
 * Receives Firebase push messages by two routes and hands their key-value data to
 * Notification.send. onMessageReceived takes the already parsed message data, while zzm takes the
 * raw intent and rebuilds a string map from its extras. Both drop the message when the push_enable
 * preference is false. Both log through the application's extended logger when one exists.
 */
package ru.cymevo.svc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import ru.cymevo.Config;
import ru.cymevo._Application;

public class GCMListenerService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		final _Application app = (_Application)this.getApplication();
		// The extended logger may be null, so each log call below is guarded.
		final Logger extendedLog = app.getExtendedLog();

		final SharedPreferences preferences = Config.getSharedPreferences(app);
		if (!preferences.getBoolean("push_enable", false)) {
			if (extendedLog != null) {
				extendedLog.info("PUSH: Push disabled onMessageReceived");
			}
			return;
		}

		// A message without a data payload produces no notification, only an error log.
		final Map<String, String> data = message.getData();
		if (data != null && !data.isEmpty()) {
			if (extendedLog != null) {
				extendedLog.info("PUSH: Push data (onMessageReceived): " + data.toString());
			}
			final Notification notification = new Notification();
			// Passes a null label, so the notification text is the alert alone.
			notification.send(app, data, null);
		} else {
			if (extendedLog != null) {
				extendedLog.error("PUSH: Push data is empty onMessageReceived");
			}
		}
	}

	@SuppressWarnings("deprecation")
    @Override
	public void zzm(Intent intent)
	{
		final String action = intent.getAction();
		// Dismiss actions are ignored before any preference or logging work.
		if ("com.google.firebase.messaging.NOTIFICATION_DISMISS".equals(action)) {
			return;
		}

		final _Application app = (_Application)this.getApplication();
		final Logger extendedLog = app.getExtendedLog();

		final SharedPreferences preferences = Config.getSharedPreferences(app);
		if (!preferences.getBoolean("push_enable", false)) {
			if (extendedLog != null) {
				extendedLog.info("PUSH: Push disabled zzm");
			}
			return;
		}

		final Bundle bundle = intent.getExtras();
		// The wakelock id extra is removed so it neither becomes payload nor keeps an otherwise
		// empty bundle from counting as empty.
		bundle.remove("android.support.content.wakelockid");
		if (bundle.isEmpty()) {
			if (extendedLog != null) {
				extendedLog.info("PUSH: Push is empty zzm");
			}
			return;
		}

		final Set<String> keys = bundle.keySet();

		final Map<String, String> data = new HashMap<String, String>();
		// Each non-null extra is stored as its toString() form and null values are skipped. A
		// bundle holding only nulls therefore ends up as an empty map and is logged as such.
		for (final String k : keys) {
			final Object var = bundle.get(k);
			if (var != null) {
				data.put(k, var.toString());
			}
		}

		if (data == null || data.isEmpty()) {
			if (extendedLog != null) {
				extendedLog.error("PUSH: Push data is empty zzm");
			}
		} else {
			if (extendedLog != null) {
				extendedLog.info("PUSH: Push data (zzm): " + data.toString());
			}

			final Notification notification = new Notification();
			notification.send(app, data, null);
		}
	}

}
