/*
 * One tracker event: its parameters, its location (null until known) and its creation time in
 * milliseconds.
 */
package ru.cymevo.tracker.geo;

import android.location.Location;

import java.util.Map;

class Event {
    Map<String, String> data;
    Location location;
    long time;

    Event(Map<String, String> data, Location location, long time) {
        this.data = data;
        this.location = location;
        this.time = time;
    }
}
