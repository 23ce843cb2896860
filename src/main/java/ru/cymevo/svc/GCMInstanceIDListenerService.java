/*
 * Reacts to Firebase token refreshes by re-registering the device with the push server when pushes
 * are enabled. It also provides a static call that deletes the Firebase instance id.
 */
package ru.cymevo.svc;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ru.cymevo.Config;
import ru.cymevo.remote.server.api.push.PushApplicationApi;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;

public class GCMInstanceIDListenerService
		extends FirebaseInstanceIdService
{

	@Override
	public void onTokenRefresh()
	{
		try {
			// The token is fetched before the preference check. When pushes are disabled it is
			// simply not used.
			final String firebaseToken = FirebaseInstanceId.getInstance().getToken();

			final SharedPreferences preferences = Config.getSharedPreferences(this );
			if (!preferences.getBoolean("push_enable", false)) {
				return;
			}
			// Runs the blocking registerDevice on this callback's thread, which updates or creates
			// the server record depending on the stored push id.
			PushApplicationApi.registerDevice(preferences, firebaseToken, GlobalContext.getUserId(), GlobalContext.getDeviceId());
		} catch(final Throwable e) {
			// Any failure, including network errors, is sent to the tracker and logged instead of
			// propagating.
			TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(getApplication()), e, false );

			Log.e(GCMInstanceIDListenerService.class.getSimpleName(), e.getMessage(), e);
		}
	}

	public static boolean unRegister()
	{
		try {
			final  FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
			instanceID.deleteInstanceId();
		} catch (Throwable e) {
			return true;
		}
		return true;
	}
}
