package ru.cymevo.tracker;

import java.util.HashMap;
import java.util.Map;

import ru.cymevo.tracker.geo.GeoTracker;

/**
 * One statistics event for a tracker. The label and its sub-label are joined with
 * TrackerEventHelper.makeLabel, and the label parameters follow after '?'. The map uses the
 * parameter keys the geo tracker reads: &ec category, &ea action, &el label, &ev value.
 */
public class TrackerEvent {
    final GeoTracker tracker;
    final Map<String, String> parameters = new HashMap<>();

    public TrackerEvent(GeoTracker tracker, String category, String action) {
        this(tracker, category, action, null, null, null);
    }

    public TrackerEvent(GeoTracker tracker, String category, String action, String label) {
        this(tracker, category, action, label, null, null);
    }

    public TrackerEvent(GeoTracker tracker, String category, String action, String label, String subLabel) {
        this(tracker, category, action, label, subLabel, null);
    }

    public TrackerEvent(GeoTracker tracker, String category, String action, String label, String subLabel, String labelParams) {
        this.tracker = tracker;
        parameters.put("&ec", category);
        parameters.put("&ea", action);
        String fullLabel = TrackerEventHelper.makeLabel(label, subLabel);
        if (labelParams != null) {
            fullLabel = fullLabel == null ? "?" + labelParams : fullLabel + "?" + labelParams;
        }
        if (fullLabel != null) {
            parameters.put("&el", fullLabel);
        }
    }

    public TrackerEvent(GeoTracker tracker, String category, String action, String label, String subLabel, String labelParams, long value) {
        this(tracker, category, action, label, subLabel, labelParams);
        parameters.put("&ev", String.valueOf(value));
    }
}
