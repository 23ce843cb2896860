package ru.cymevo.tracker;

import android.content.Context;
import android.view.View;

import ru.cymevo._Application;
import ru.cymevo.tracker.geo.GeoTracker;

/**
 * The application's tracker, reached from any context or view.
 */
public class TrackerHelper {

    /**
     * Null without a context (a fragment that is no longer attached).
     */
    public static GeoTracker getTracker(Context context) {
        return context == null ? null : ((_Application) context.getApplicationContext()).getTracker();
    }

    public static GeoTracker getTracker(View view) {
        return getTracker(view.getContext());
    }
}
