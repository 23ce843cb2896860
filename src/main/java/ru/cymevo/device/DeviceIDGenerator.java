package ru.cymevo.device;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Builds the device id from the system's ANDROID_ID, or makes a random one.
 */
class DeviceIDGenerator {
	/**
	 * Null when the system gives no id.
	 */
	String build(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Throwable e) {
			return null;
		}
	}

	String generateRandom() {
		return UUID.randomUUID().toString();
	}
}
