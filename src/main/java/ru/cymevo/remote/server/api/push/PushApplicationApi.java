/*
 * Registers, looks up and deletes this device on the push server, keyed by the Firebase token and
 * a server-side device id kept in GlobalContext. Registration either creates a record with POST or
 * updates an existing one with PUT, depending on whether a non-negative id is stored. The async
 * variant runs on the given executor and reports exceptions to the tracker. The blocking variant
 * returns an RC code. Both share postProcessRegisterDevice, which stores a newly issued id and a
 * hash of the token, or forgets both when the server answers 404 for a known id.
 */
package ru.cymevo.remote.server.api.push;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.client.android.common.executor.AsyncTaskExecInterface;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import ru.cymevo.network.HttpClient;
import ru.cymevo.network.IRequestBody;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.Convert;

public class PushApplicationApi {
    /**
     * Result codes returned by the blocking registerDevice. RC_NEED_REGISTER means the server no
     * longer knows the stored id, and the id has just been cleared locally.
     */
    public static final int RC_OK = 0;
    public static final int RC_ERROR = -1;
    public static final int RC_NEED_REGISTER = -2;
    
    /**
     * JSON key that holds the server device id in registration and lookup responses.
     */
    private static final String ID = "id";

    /**
     * Sends nothing when pushes are disabled or Firebase has no token yet. Otherwise the push id
     * is read once, so the request and its post-processing both see the same value.
     */
    public static void registerDeviceAsync(final AsyncTaskExecInterface executor, final SharedPreferences preferences, final String mycityUserId, final String mycityDeviceId) {
        if (!preferences.getBoolean("push_enable", false)) {
            return;
        }

        final String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        if (firebaseToken == null || firebaseToken.length() == 0) {
            return;
        }

        final long pushId = GlobalContext.getPushId();

        executor.execute(new HttpRequestTask<Object>(new HttpRequestTask.HttpFunctor<Object>() {
            @Override
            public HttpClient.Result invoke(Object newLocation) {
                // The functor argument is ignored, and every input comes from the captured finals.
                return registerDevice(pushId, firebaseToken, mycityUserId, mycityDeviceId);
            }
        }, new IResultCallback() {
            @Override
            public void onFinished(IResultCallback.Result result, Throwable exception) {
                if (exception == null) {
                	// Only a task that finished without throwing reaches post-processing, which
                	// still checks the HTTP rc itself.
                	postProcessRegisterDevice(preferences, pushId, firebaseToken, ((HttpRequestTask.Result)result).httpResult);
                } else {
                    TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(GlobalContext.getApplication()), exception, false );
                }
            }
        }));
    }

    /**
     * A stored id of 0 or more means the device is known, so it is updated with PUT at its own
     * resource. A negative id means first registration with POST to the application's device
     * collection. A null token yields a null result, which post-processing maps to RC_ERROR.
     */
    private static HttpClient.Result registerDevice(final long pushId, final String firebaseToken, final String mycityUserId, final String mycityDeviceId) {
        if (firebaseToken == null) {
            return null;
        }

        String url;
        IRequestBody body;
        if (pushId >= 0) {
            url = "https://push.service.example/api/devices/" + pushId;
            body = new PushUpdateDeviceBody(firebaseToken, mycityUserId, mycityDeviceId);
        } else {
            url = "https://push.service.example/api/android/mobile_applications/201/devices";
            body = new PushRegisterDeviceBody(firebaseToken, mycityUserId, mycityDeviceId);
        }

        return HttpClient.execute(url, body, new JsonObjectParser());
    }

    /**
     * Performs the request on the calling thread and returns one of the RC codes. The push id is
     * read at call time.
     */
    public static int registerDevice(final SharedPreferences preferences, final String firebaseToken, final String mycityUserId, final String mycityDeviceId) {
        final long pushId = GlobalContext.getPushId();
    	return postProcessRegisterDevice(preferences, pushId, firebaseToken, registerDevice(pushId, firebaseToken, mycityUserId, mycityDeviceId));
    }

    /**
     * Success requires a non-null result with rc 0. Only a first registration (pushId < 0) reads
     * the id from the response, and it keeps that id only if it is 0 or more. Example: pushId -1
     * and response {"id":57}, so 57 is stored and RC_OK is returned.
     */
    private static int postProcessRegisterDevice(final SharedPreferences preferences, final long pushId, final String firebaseToken, final HttpClient.Result result) {
        if (result != null && result.rc == 0) {
        	if (pushId < 0) {
	            final JSONObject part = (JSONObject) result.parseData;
	            if (part != null) {
	                long id = part.optLong(PushApplicationApi.ID, -1);
	                if (id >= 0) {
	                	GlobalContext.setPushId(id);
	                }
	            }
        	}
            // The token hash is saved after any success, whether register or update. A null hash
            // leaves the previous preference value in place.
            final String md5hash = Convert.getMD5(firebaseToken);
            if (md5hash != null) {
                preferences.edit().putString("pth21", md5hash).commit();
            }
            return RC_OK;
        } else {
            // Only a 404 while updating an existing id counts as the server having dropped the
            // device, so the id and stored hash are removed. Any other failure, including a null
            // result, returns RC_ERROR and keeps local state.
            if (pushId >= 0 && result != null && result.httpResultCode == HttpURLConnection.HTTP_NOT_FOUND) {
                GlobalContext.deletePushId();
                preferences.edit().remove("pth21").commit();
                return RC_NEED_REGISTER;
            } else {
                return RC_ERROR;
            }
        }
    }

    /**
     * Blocking lookup of the server id bound to the current token. It returns -1 when there is no
     * token, the request fails, the body is missing or the body has no id.
     */
    public static long getDeviceId() {
        final String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        if (firebaseToken == null) {
            return -1;
        }
        final HttpClient.Result result = HttpClient.execute("https://push.service.example/api/android/mobile_applications/201/devices/show_by_token",
				new PushGetDeviceBody(firebaseToken), new JsonObjectParser());
        if (result == null || result.rc != 0) {
            return -1;
        }
        final JSONObject r = (JSONObject)result.parseData;
        if (r == null) {
            return -1;
        }
        return r.optLong(ID, -1);
    }

    /**
     * The locally stored push id is cleared only when the request reports rc 0. On failure it
     * stays.
     */
    public static boolean deleteDevice(final long id) {
    	final HttpClient.Result result = HttpClient.execute("https://push.service.example/api/devices/" + id,
				new DeleteDeviceBody(), new JsonObjectParser());
        if (result == null || result.rc != 0) {
            return false;
        } else {
        	GlobalContext.deletePushId();
        	return true;
        }
    }

    /**
     * Only a positive id counts here: 0 or less triggers a lookup by token, and if that gives no
     * positive id, nothing is deleted. Example: local id -1 and lookup returns 57, so
     * deleteDevice(57) runs.
     */
    public static boolean deleteDevice() {
        long pushId = GlobalContext.getPushId();
        if (pushId <= 0) {
        	pushId = getDeviceId();
        }
        if (pushId > 0) {
        	return deleteDevice(pushId);
        } else {
            return false;
        }
    }
}
