/*
 * Thin public entry point to the tracker: send queues an event through the Dispatcher, while
 * dispatch and onPause both ask it to send queued events now.
 */
package ru.cymevo.tracker.geo;

import java.util.Map;

import ru.cymevo._Application;

public class GeoTracker {

    private final Dispatcher dispatcher;

    public GeoTracker(final _Application application){
        dispatcher = new Dispatcher(application);
    }

    public void send(final Map<String, String> parameters) {
        dispatcher.submit(parameters);
    }

    public boolean dispatch(){
        return dispatcher.forceDispatch();
    }

    public void onPause(){
        dispatcher.forceDispatch();
    }
}
