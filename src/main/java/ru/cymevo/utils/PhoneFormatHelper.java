/*
 * Formats a number with Android's PhoneNumberUtils, using the country code on API 21 and later
 * when one is given. If the input or the formatted result is null or empty, the input is returned
 * unchanged.
 */
package ru.cymevo.utils;

import android.os.Build;
import android.telephony.PhoneNumberUtils;

public class PhoneFormatHelper
{
	public static String formatPhone(String phone, String countryCode)
	{
		if (null == phone || 0 == phone.length()) { return phone; }
		
		String formatted;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != countryCode && 0 != countryCode.length())
		{ formatted = PhoneNumberUtils.formatNumber(phone, countryCode); }
		else { formatted = PhoneNumberUtils.formatNumber(phone); }
		
		if (null == formatted || 0 == formatted.length()) { return phone; }
		
		return formatted;
	}
}
