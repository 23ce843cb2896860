/*
 * Works out opening hours from a WorkSchedule, which holds one text per weekday plus an
 * always-open flag. isWorkingNow and getNearestWhString pass the relevant day's text to
 * WorkingHoursData for the actual time checks, while getWorkingTime and isWorkingHoursNotSet only
 * read the raw texts. getNearestWhString scans forward from a timestamp in ten-minute steps to
 * build an "open until" or "opens at" message. Localised day-off and weekday strings are cached in
 * static fields on first use.
 */
package ru.cymevo.utils;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.Calendar;

import ru.cymevo.R;
import ru.cymevo.data.WorkSchedule;
import ru.cymevo.data.WorkingHoursData;

public class WorkScheduleHelper {
    /**
     * Loaded from resources on first use by getNearestWhString. A weekday text exactly equal to it
     * marks a closed day.
     */
    private static String day_off_low;
    /**
     * An always-open schedule returns true before the cache is consulted. Otherwise the Calendar
     * weekday is mapped to an index with Monday first, and WorkingHoursData judges the current
     * time against that day's text.
     */
    public static boolean isWorkingNow(WorkSchedule workSchedule, WorkingHoursData wh) {
        boolean res=false;
        if(true==workSchedule.work_always) {
            return true;
        }
        long checkTimeInMillis=System.currentTimeMillis();
        // The answer is reused for 30 seconds. If the last check was at 10:00:00, a call at
        // 10:00:25 (25,000 ms ≤ 30,000) returns lastState, while a call at 10:00:31 runs a fresh
        // check.
        if(checkTimeInMillis - wh.lastCheckedTime <= 30L * 1000L) {
            return wh.lastState;
        }
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(checkTimeInMillis);
        // индекс дня: понедельник - 0 ... воскресенье - 6
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                res=wh.isWorkingHours(calendar, workSchedule.work_monday, 0);
                break;
            case Calendar.TUESDAY:
                res=wh.isWorkingHours(calendar, workSchedule.work_tuesday, 1);
                break;
            case Calendar.WEDNESDAY:
                res=wh.isWorkingHours(calendar, workSchedule.work_wednesday, 2);
                break;
            case Calendar.THURSDAY:
                res=wh.isWorkingHours(calendar, workSchedule.work_thursday, 3);
                break;
            case Calendar.FRIDAY:
                res=wh.isWorkingHours(calendar, workSchedule.work_friday, 4);
                break;
            case Calendar.SATURDAY:
                res=wh.isWorkingHours(calendar, workSchedule.work_saturday, 5);
                break;
            case Calendar.SUNDAY:
                res=wh.isWorkingHours(calendar, workSchedule.work_sunday, 6);
                break;
        }
        // Stores the answer and its time so calls in the next 30 seconds reuse it.
        wh.lastState=res;
        wh.lastCheckedTime=checkTimeInMillis;
        return res;
    }

    /**
     * Returns today's raw schedule text, or the round-the-clock string. A missing or empty day
     * gives the short no-data string.
     */
    public static String getWorkingTime(Context context, WorkSchedule workSchedule) {
        if(true==workSchedule.work_always) {
            return context.getString(R.string.round_the_clock);
        }
        long checkTimeInMillis=System.currentTimeMillis();
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(checkTimeInMillis);
        String s;
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                s=workSchedule.work_monday;
                break;
            case Calendar.TUESDAY:
                s=workSchedule.work_tuesday;
                break;
            case Calendar.WEDNESDAY:
                s=workSchedule.work_wednesday;
                break;
            case Calendar.THURSDAY:
                s=workSchedule.work_thursday;
                break;
            case Calendar.FRIDAY:
                s=workSchedule.work_friday;
                break;
            case Calendar.SATURDAY:
                s=workSchedule.work_saturday;
                break;
            case Calendar.SUNDAY:
                s=workSchedule.work_sunday;
                break;
            default:
                s = null;
        }
        if(TextUtils.isEmpty(s)) {
            s=context.getString(R.string.no_data_short);
        }
        return s;
    }

    /**
     * True only when all seven weekday texts are null or empty. work_always is not looked at.
     */
    public static boolean isWorkingHoursNotSet(WorkSchedule workSchedule) {
        return Boolean.valueOf
            ( (null==workSchedule.work_monday || 0==workSchedule.work_monday.length())
              && (null==workSchedule.work_tuesday || 0==workSchedule.work_tuesday.length())
              && (null==workSchedule.work_wednesday || 0==workSchedule.work_wednesday.length())
              && (null==workSchedule.work_thursday || 0==workSchedule.work_thursday.length())
              && (null==workSchedule.work_friday || 0==workSchedule.work_friday.length())
              && (null==workSchedule.work_saturday || 0==workSchedule.work_saturday.length())
              && (null==workSchedule.work_sunday || 0==workSchedule.work_sunday.length())
            );
    }


    /**
     * Falls back to R.string.no_data when no opening is found.
     */
    public static Pair<Boolean, String> getNearestWhString(WorkSchedule workSchedule, WorkingHoursData wh, long ts, Context ctx) {
        return getNearestWhString(workSchedule, wh, ts, ctx, R.string.no_data);
    }

    /**
     * Returns whether the place is open at ts, paired with a message. Today as a day off returns
     * closed at once. Otherwise each day is probed from ts in ten-minute steps until
     * WorkingHoursData.getWorkState gives a non-negative value, and the message depends on how far
     * that probe is from ts.
     */
    public static Pair<Boolean, String> getNearestWhString(WorkSchedule workSchedule, WorkingHoursData wh, long ts, Context ctx, int defaultResId) {
        boolean res=false;
        if(true==workSchedule.work_always) {
            res=true;
            return new Pair<Boolean,String>(Boolean.valueOf(res),ctx.getString(R.string.round_the_clock));
        }
        // Indexed as Calendar.DAY_OF_WEEK minus one, so Sunday is 0 and Saturday is 6. currentIdx
        // given to getWorkState and getDayOfWeek uses this order.
        String s_oriWh[]=new String[7];
        int currentIdx;
        s_oriWh[0]=workSchedule.work_sunday; currentIdx=0;
        s_oriWh[1]=workSchedule.work_monday;
        s_oriWh[2]=workSchedule.work_tuesday;
        s_oriWh[3]=workSchedule.work_wednesday;
        s_oriWh[4]=workSchedule.work_thursday;
        s_oriWh[5]=workSchedule.work_friday;
        s_oriWh[6]=workSchedule.work_saturday;

        // clear all seconds
        Calendar baseDate=Calendar.getInstance();
        baseDate.setTimeInMillis(ts);
        // Zeroing seconds and milliseconds makes the first probe equal baseDateMillis exactly.
        // That equality is what marks an opening found at ts itself.
        baseDate.set(Calendar.SECOND,0);
        baseDate.set(Calendar.MILLISECOND,0);
        long baseDateMillis=baseDate.getTimeInMillis();

        Calendar checkCurrentDate=Calendar.getInstance();
        checkCurrentDate.setTimeInMillis(baseDate.getTimeInMillis());
        String s_wh;

        if(null== day_off_low) {
            day_off_low= ctx.getString(R.string.day_off_low);
        }
        int offset=0;
        // Looks at most seven days ahead, days off not counted. offset counts the days past
        // today, and each day is stepped until DAY_OF_YEAR changes. This also catches the year
        // rollover.
        for (int j=0; j<s_oriWh.length; j++) {
            do {
                long checkTimeInMillis = checkCurrentDate.getTimeInMillis();
                currentIdx = checkCurrentDate.get(Calendar.DAY_OF_WEEK) - 1; // [Calendar.SUNDAY-1 .. Calendar.SATURDAY-1] -> [0...6]
                s_wh = s_oriWh[currentIdx];
                if (null != s_wh && 0 != s_wh.length()) {
                    // выходной день
                    if (s_wh.length() == day_off_low.length()
                            && s_wh.regionMatches(0, day_off_low, 0, s_wh.length())) {
                        // Only a day off today ends the search as closed. Days off after today are
                        // stepped over without using up one of the seven loop turns.
                        if (0 == offset) {
                            res = false;
                            return new Pair<Boolean, String>(Boolean.valueOf(res), ctx.getString(R.string.day_off));
                        }
                        // A later day off is skipped: move on to the start of the following day.
                        checkCurrentDate.add(Calendar.DAY_OF_YEAR, 1);
                        offset++;
                        continue;
                    }
                    // A non-negative value means open at this probe time. Integer.MAX_VALUE means
                    // open with no closing time to show; any other value is read as minutes until
                    // closing.
                    int minutes = wh.getWorkState(checkCurrentDate, s_wh, currentIdx);
                    if (minutes >= 0) {
                        String sResult;
                        // Only a hit on the very first probe sets res true. For example, minutes
                        // 135 gives 135/60 = 2 and 135 - 120 = 15, shown as 02:15.
                        if (0 == checkTimeInMillis - baseDateMillis) {
                            res = true;
                            if (Integer.MAX_VALUE == minutes) {
                                sResult = String.format("%s", ctx.getString(R.string.wh_opened));
                            } else {
                                sResult = String.format("%s %s %02d:%02d", ctx.getString(R.string.wh_opened), ctx.getString(R.string.wh_before), minutes / 60, minutes - ((minutes / 60) * 60));
                            }
                        } else if (0 == offset) {
                            // A later hit shows the opening time, worded as today when offset is
                            // 0, tomorrow when it is 1, or the weekday name two or more days
                            // ahead.
                            sResult = String.format("%s %s %02d:%02d", ctx.getString(R.string.wh_will_open), ctx.getString(R.string.wh_today_in), checkCurrentDate.get(Calendar.HOUR_OF_DAY), checkCurrentDate.get(Calendar.MINUTE));
                        } else if (1 == offset) {
                            sResult = String.format("%s %s %02d:%02d", ctx.getString(R.string.wh_will_open), ctx.getString(R.string.wh_tomorrow_in), checkCurrentDate.get(Calendar.HOUR_OF_DAY), checkCurrentDate.get(Calendar.MINUTE));
                        } else {
                            sResult = String.format("%s %s %s %02d:%02d", ctx.getString(R.string.wh_will_open), getDayOfWeek(currentIdx, ctx), ctx.getString(R.string.wh_in), checkCurrentDate.get(Calendar.HOUR_OF_DAY), checkCurrentDate.get(Calendar.MINUTE));
                        }
                        return new Pair<Boolean, String>(Boolean.valueOf(res), sResult);
                    }
                }
                // Переходим к следующей десятиминутной отметке
                int nextTenMinuteCheck=checkCurrentDate.get(Calendar.MINUTE) % 10;
                int dayOfYearCheck=checkCurrentDate.get(Calendar.DAY_OF_YEAR);
                if (0==nextTenMinuteCheck) {
                    checkCurrentDate.add(Calendar.MINUTE, 10);
                } else {
                    checkCurrentDate.add(Calendar.MINUTE, 10-nextTenMinuteCheck);
                }
                // смену дня определяем по номеру дня в году
                if( dayOfYearCheck!=checkCurrentDate.get(Calendar.DAY_OF_YEAR)) {
                    // When the step crosses midnight, the scan of this day ends. With seconds
                    // cleared, the next day's scan starts at 00:00.
                    break;
                }
            } while(true);
            // offset counts the days moved past today, and it also grows for each skipped day off.
            offset++;

        }
        // res is still false here. The default string is returned when nothing opened within the
        // scanned days.
        return new Pair<Boolean,String>(Boolean.valueOf(res),ctx.getString(defaultResId));
    }

    /**
     * Weekday strings indexed Sunday 0 to Saturday 6, matching the order in getNearestWhString,
     * and filled from resources on first use.
     */
    private static String _daysOfWeek[];
    private static String getDayOfWeek(int currentIdx, Context ctx) {
        if(null==_daysOfWeek) {
            _daysOfWeek=new String[7];
            _daysOfWeek[0]=ctx.getString(R.string.wh_in_sunday);
            _daysOfWeek[1]=ctx.getString(R.string.wh_in_monday);
            _daysOfWeek[2]=ctx.getString(R.string.wh_in_tuesday);
            _daysOfWeek[3]=ctx.getString(R.string.wh_in_wednesday);
            _daysOfWeek[4]=ctx.getString(R.string.wh_in_thursday);
            _daysOfWeek[5]=ctx.getString(R.string.wh_in_friday);
            _daysOfWeek[6]=ctx.getString(R.string.wh_in_saturday);
        }
        return _daysOfWeek[currentIdx];
    }
}
