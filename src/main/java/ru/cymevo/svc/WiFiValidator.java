/*
 * Decides whether a WifiInfo describes a real connection. It returns RESULT_OK only for a non-null
 * info with a non-empty SSID and a BSSID that is non-null, non-empty and not the all-zero address;
 * otherwise it returns a negative code.
 */
package ru.cymevo.svc;

import android.net.wifi.WifiInfo;
import android.text.TextUtils;

public class WiFiValidator
{
	public static final int RESULT_EMPTY_INFO = -1;
	public static final int RESULT_EMPTY_SSID = -2;
	public static final int RESULT_EMPTY_BSSID = -3;
	public static final int RESULT_DISABLED_SSID = -4;
	public static final int RESULT_OK = 0;

	private static final String emptyBSSID = "00:00:00:00:00:00";

	/**
	 * The order of the checks picks the code: a null info gives -1, an empty SSID gives -2 and any
	 * bad BSSID gives -3.
	 */
	public static int isValid(WifiInfo info) {
		int result = RESULT_EMPTY_INFO;
		if(null != info) {
			do {
				String ssid = info.getSSID();
				if (TextUtils.isEmpty(ssid)) {
					result = RESULT_EMPTY_SSID;
					break;
				} else {
					String bssid = info.getBSSID();
					if (null == bssid) {
						result = RESULT_EMPTY_BSSID;
						break;
					} else {
						final int l = bssid.length();
						if (0 == l) {
							result = RESULT_EMPTY_BSSID;
							break;
						} else if(l == emptyBSSID.length() && emptyBSSID.regionMatches(0, bssid, 0, l)) {
							result = RESULT_EMPTY_BSSID;
							break;
						}
					}
				}
				return RESULT_OK;
			}while(false);
		}
		return result;
	}
}
