/*
 * Formats a duration in minutes into localized day/hour/minute text using plural resources, and a
 * price with a currency symbol.
 */
package ru.cymevo.utils;

import android.content.Context;
import android.content.res.Resources;

import java.text.DecimalFormat;

import ru.cymevo.R;
import ru.cymevo.data.Currency;

public class TextFormatter {

	private static DecimalFormat decimalFormat;

	/**
	 * Worked example: 1565 gives 26 hours and 5 minutes. Since hours > 24, this becomes 1 day and
	 * 2 hours, and the output is days, hours and minutes joined by spaces. Exactly 24 hours (1440)
	 * skips the day prefix and yields only the hours text. When minutes are 0, the hours part is
	 * dropped if it is 0, for example 1500 gives 25 hours, which yields just "1 day". Days are
	 * capped at 365. Any value below 60, including negatives, goes straight to the minutes plural.
	 */
	public static final String getTimeString(Resources resources, int duration) {
		String result = null;
		
		if (duration < 60) {
			result = resources.getQuantityString(R.plurals.minutes, duration, duration);
		} else {
			int hours = duration / 60; 
			int minutes = duration - hours * 60;
			
			StringBuilder prefix = null;
			if (hours > 24) {
				int days = hours / 24;
				hours -= days * 24;
				if (days > 365) {
					days = 365;
				}
				
				prefix = new StringBuilder();
				prefix.append(resources.getQuantityString(R.plurals.days, days, days));
			}
			result = resources.getQuantityString(R.plurals.hours, hours, hours);
			if (minutes == 0) {
				if (prefix != null) {
					if (hours == 0) {
						result = prefix.toString();
					} else {
						prefix.append(' ').append(result);
						result = prefix.toString();
					}
				}
			} else {
				StringBuilder text = null;
				if (prefix == null) {
					text = new StringBuilder();
				} else {
					text = prefix.append(' ');
				}
				text.append(result).append(' ').append(resources.getQuantityString(R.plurals.minutes, minutes, minutes));
				result = text.toString();
			}
		}

		return result;
	}

	public static final String getPriceString(Context context, float price, Currency currency) {
		if (decimalFormat == null) {
			// "#.##" rounds to two decimals and drops trailing zeros: 12.5 shows "12.5", 12.0
			// shows "12". All integer digits are printed.
			decimalFormat = new DecimalFormat("#.##");
			decimalFormat.setMaximumIntegerDigits(Integer.MAX_VALUE);
		}

		// A missing currency or symbol falls back to a fixed symbol.
		String currencyStr = currency == null ? null : currency.symbol;
		if (currencyStr == null) {
			currencyStr = "\u20bd";
		}

		return decimalFormat.format(price) + " " + currencyStr;
	}

}
