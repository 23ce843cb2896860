/*
 * Starts a push check when a broadcast reports a Wi-Fi connection that is fully up.
 * isConnectedIntent filters the broadcast. Then the receiver checks that Wi-Fi is enabled, that
 * WiFiValidator accepts the connection info, and that there is an IP address with the supplicant
 * COMPLETED. The shared "sdx" stamp limits queued checks to one per 10 minutes.
 */
package ru.cymevo.svc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import ru.cymevo.Config;

public class WifiReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		if(isConnectedIntent(context, intent)) {
			final WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if(wm.isWifiEnabled()) {
				WifiInfo info = wm.getConnectionInfo();
				if(WiFiValidator.RESULT_OK == WiFiValidator.isValid(info)) {
					SupplicantState supplicantState = info.getSupplicantState();
					// An IP address of 0 means none has been assigned yet.
					final boolean isConnected = 0 != info.getIpAddress() && SupplicantState.COMPLETED == supplicantState;
					if(isConnected) {
						final SharedPreferences prefs = Config.getSharedPreferences(context);
						final long time = prefs.getLong("sdx", 0);
						final long now = System.currentTimeMillis();
						// Example: a stamp 6 minutes old gives 360,000 ms, within 600,000, so
						// nothing is queued; at 12 minutes the work is queued.
						if(time > 0 && (now - time) <= 1000 * 60 * 10) {
							// checked within the last 10 minutes, skip
						}else {
							PushCheckServiceNew.enqueueWork(context, new Intent(context, PushCheckServiceNew.class));
							// The stamp is written at once, so repeated broadcasts for the same
							// connection do not queue more work before checkPushes stamps again.
							prefs.edit().putLong("sdx", System.currentTimeMillis()).commit();
						}
					}
				}
			}

		}
	}

	/**
	 * A supplicant change counts only when its connected extra is true, and a network state change
	 * only when its NetworkInfo is a connected Wi-Fi network; any other action returns false.
	 */
	private boolean isConnectedIntent(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
			boolean isConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
			return isConnected;
		}else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			return info != null && info.isConnected() && ConnectivityManager.TYPE_WIFI == info.getType();
		}
		
		return false;	
	}
}
