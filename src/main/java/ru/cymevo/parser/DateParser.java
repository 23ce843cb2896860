/*
 * Parses "yyyy-MM-dd HH:mm:ss" strings into Date values using one shared formatter set to the
 * server time zone.
 */
package ru.cymevo.parser;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.cymevo.utils.DateUtils;

@SuppressLint("SimpleDateFormat")
public class DateParser {

	public static final SimpleDateFormat formatter = getFormatter();
	
	/**
	 * Returns null both for null input and for text the formatter cannot parse, so callers cannot
	 * tell the two apart.
	 */
	public static Date parse(String value) {
		if (null != value) {
			try {
				return DateParser.formatter.parse(value);
			} catch(ParseException e) {
				return null;
			}
		}
		return null;
	}
	
	private static SimpleDateFormat getFormatter() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		formatter.setTimeZone(DateUtils.getServerTimeZone());
		return formatter;
	}
}
