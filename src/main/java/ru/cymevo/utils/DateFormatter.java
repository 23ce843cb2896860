/*
 * Turns millisecond timestamps into date, date-and-time and time strings in the device locale but
 * the server's time zone; the constructor builds the three formatters once through create, and
 * each format method wraps its argument in a Date for one of them.
 */
package ru.cymevo.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates for display in the server time zone, as the dates are meant there.
 */
public class DateFormatter {
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat dateTimeFormat;
    private final SimpleDateFormat timeFormat;

    public DateFormatter(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        dateFormat = create("d MMMM yyyy", locale);
        dateTimeFormat = create("d MMMM yyyy, HH:mm", locale);
        timeFormat = create("HH:mm", locale);
    }

    private static SimpleDateFormat create(String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // Without this each formatter would use the device's default zone, so a time near midnight
        // could show as another day.
        format.setTimeZone(DateUtils.getServerTimeZone());
        return format;
    }

    public CharSequence formatDate(long ms) {
        return dateFormat.format(new Date(ms));
    }

    public CharSequence formatDateTime(long ms) {
        return dateTimeFormat.format(new Date(ms));
    }

    public String formatTime(long ms) {
        return timeFormat.format(new Date(ms));
    }
}
