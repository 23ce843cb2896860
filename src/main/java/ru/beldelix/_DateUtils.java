/*
 * Rounds a millisecond time down to the start of its UTC day, so 90000000 gives 86400000.
 */
package ru.beldelix;

import java.util.concurrent.TimeUnit;

public class _DateUtils {
    public static long getTruncatedTime(long time) {
        long day = TimeUnit.DAYS.toMillis(1);
        long epochToday = time / day;
        return epochToday * day;
    }
}
