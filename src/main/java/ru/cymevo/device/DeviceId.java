/*
 * Returns a device id, using the generator's built id when it is non-empty. Otherwise it falls
 * back to one saved under preference key rdi, or else generates a random id and saves it under
 * that key.
 */
package ru.cymevo.device;

import android.content.Context;
import android.content.SharedPreferences;

import ru.cymevo.Config;

public class DeviceId {
	public static String get(Context context) {
		String r = null;
		final DeviceIDGenerator generator = new DeviceIDGenerator();
		
		r = generator.build(context);

		if((null != r) && (0 < r.length())) {
			return r;
		}

		final SharedPreferences preferences = Config.getSharedPreferences(context);

		final String PREFS_DEVICE_ID = "rdi";

		r = preferences.getString(PREFS_DEVICE_ID, null);

		if((null != r) && (0 < r.length())) {
			return r; 
		}

		r = generator.generateRandom();

		Config.putString(preferences, PREFS_DEVICE_ID, r);

		return r;
	}
}
