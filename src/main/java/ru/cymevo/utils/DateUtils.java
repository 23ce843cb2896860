/*
 * Converts between UTC milliseconds and server-local time by adding or subtracting the server
 * zone's raw offset.
 */
package ru.cymevo.utils;

import java.util.TimeZone;

public class DateUtils {

    public static TimeZone getServerTimeZone() {
        return GlobalContext.getServerTimeZone();
    }

    public static long utcToServerTime(long utc) {
        TimeZone serverTimeZone = getServerTimeZone();
        // getRawOffset excludes daylight saving; for a +3 h zone, 10,800,000 ms is added.
        long serverUtcOffset = serverTimeZone.getRawOffset();
        return utc + serverUtcOffset;
    }

    public static long serverTimeUtc(long serverTime) {
        TimeZone serverTimeZone = getServerTimeZone();
        long serverUtcOffset = serverTimeZone.getRawOffset();
        return serverTime - serverUtcOffset;
    }
}
