package ru.cymevo.data;

import java.util.Calendar;

/**
 * Working-hours state of one place: the 30-second cache WorkScheduleHelper keeps here, and the
 * check of a day's schedule text of comma-separated "HH:MM-HH:MM" ranges.
 */
public class WorkingHoursData {
    public long lastCheckedTime;
    public boolean lastState;

    public WorkingHoursData() {
    }

    public boolean isWorkingHours(Calendar now, String daySchedule, int dayIndex) {
        return getWorkState(now, daySchedule, dayIndex) >= 0;
    }

    /**
     * Returns the closing minute of the range open at the given time (an overnight range such as
     * 22:00-02:00 is open from 22:00 to midnight and from 00:00 to 02:00), Integer.MAX_VALUE for
     * round the clock (00:00-24:00, or equal ends), -2 for unreadable text and -1 when closed.
     */
    public int getWorkState(Calendar at, String daySchedule, int dayIndex) {
        if (null == daySchedule) {
            return -1;
        }
        int minute = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        for (String range : daySchedule.split(",")) {
            WHLimit limit = parseLimit(range);
            if (limit.parseError) {
                return -2;
            }
            if (limit.low == limit.hi || (0 == limit.low && 24 * 60 == limit.hi)) {
                return Integer.MAX_VALUE;
            }
            if (limit.low < limit.hi ? limit.low <= minute && minute < limit.hi
                    : limit.low <= minute || minute < limit.hi) {
                return limit.hi;
            }
        }
        return -1;
    }

    private static WHLimit parseLimit(String range) {
        WHLimit limit = new WHLimit();
        try {
            String[] ends = range.trim().split("-");
            limit.low = toMinutes(ends[0]);
            limit.hi = toMinutes(ends[1]);
        } catch (RuntimeException e) {
            limit.parseError = true;
        }
        return limit;
    }

    private static int toMinutes(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
