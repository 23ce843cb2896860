/*
 * Parses a JSON schedule list to find the latest date it mentions.
 */
package ru.cymevo.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Iterator;

public class EventHelper {
    /**
     * Returns the largest of maxDate and each date_from and date_to, converted from seconds to
     * milliseconds by multiplying by 1000. Example: maxDate 0 with
     * [{"date_from":100,"date_to":200}] gives 200000. Null or empty input returns maxDate
     * unchanged.
     */
    public static long getMaxScheduleDate(String schedule, long maxDate) {
        if (schedule == null || true == schedule.isEmpty()) {
            return maxDate;
        }
        final JsonParser parser = new JsonParser();
        try {
            JsonArray schedules = parser.parse(schedule).getAsJsonArray();
            Iterator<JsonElement> iterator = schedules.iterator();
            while (iterator.hasNext()) {
                // An entry that is not an object, lacks either key or holds a non-numeric value
                // contributes nothing. Earlier entries still count.
                try {
                    JsonElement minSchedule = iterator.next();
                    JsonObject from = minSchedule.getAsJsonObject();
                    long date_from = from.getAsJsonPrimitive("date_from").getAsLong() * 1000;
                    long date_to = from.getAsJsonPrimitive("date_to").getAsLong() * 1000;
                    maxDate = (maxDate < date_from) ? date_from : maxDate;
                    maxDate = (maxDate < date_to) ? date_to : maxDate;
                } catch (NumberFormatException exception) {
                    //LogIT : do nothing here
                } catch (NullPointerException exception) {
                    // LogIT : do nothing here
                } catch (IllegalStateException exception) {
                    // LogIT : do nothing here
                }
            }
        } catch (IllegalStateException exception) {
            // LogIT : do nothing here
        }

        return maxDate;
    }
}
