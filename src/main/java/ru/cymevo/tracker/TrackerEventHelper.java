package ru.cymevo.tracker;

/**
 * Sends statistics events and builds their labels. Nothing here throws: callers use it in catch
 * blocks too.
 */
public class TrackerEventHelper {

    public static void sendEventStatistics(TrackerEvent event) {
        try {
            if (event.tracker != null) {
                event.tracker.send(event.parameters);
            }
        } catch (Throwable e) {
            // statistics never break the caller
        }
    }

    /**
     * "label:subLabel"; a null part is left out, and both null give null.
     */
    public static String makeLabel(String label, String subLabel) {
        if (label == null) {
            return subLabel;
        }
        return subLabel == null ? label : label + ":" + subLabel;
    }

    /**
     * "key=value"; a null value gives "key=".
     */
    public static String makeLabelParameter(String key, String value) {
        return key + "=" + (value == null ? "" : value);
    }

    /**
     * "parameters&parameter"; a null side is left out.
     */
    public static String appendLabelParameter(String parameters, String parameter) {
        if (parameters == null) {
            return parameter;
        }
        return parameter == null ? parameters : parameters + "&" + parameter;
    }
}
