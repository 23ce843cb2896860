package ru.cymevo.tracker;

import ru.cymevo.tracker.geo.GeoTracker;

/**
 * Reports a caught or fatal exception as a statistics event of category "exception".
 */
public class TrackerExceptionHelper {

    public static void sendExceptionStatistics(GeoTracker tracker, Throwable throwable, boolean fatal) {
        TrackerEventHelper.sendEventStatistics(new TrackerEvent(tracker, "exception", fatal ? "fatal" : "caught",
                String.valueOf(throwable)));
    }
}
