// Stand-in for Google Play services' LocationRequest, which no registry serves in a usable form
// (the served client only talks to the Play services app, which the host lacks): the settings
// FusedLocationProviderApi hands on to the platform LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 60 * 1000;
    long fastestInterval = 0;
    int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * The wished time between fixes, in milliseconds.
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        interval = millis;
        return this;
    }

    /**
     * Fixes that come sooner than this after the last delivered one are dropped.
     */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid fastest interval: " + millis);
        }
        fastestInterval = millis;
        return this;
    }

    /**
     * After this many fixes the request removes itself.
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid number of updates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }
}
