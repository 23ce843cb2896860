// Stand-in for Google Play services' fused location provider, which no registry serves in a
// usable form (the served client only talks to the Play services app, which the host lacks):
// each request is handed on to the platform LocationManager, on the first enabled provider
// (network before GPS at balanced priority), with the request's interval; fixes are forwarded to
// the listener, throttled by the fastest interval, until the request's number of updates is
// reached or the listener is removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

    FusedLocationProviderApi() {
    }

    /**
     * Starts (or replaces) the updates for the listener. Without an enabled provider nothing is
     * delivered until the listener asks again.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
        }
        removeLocationUpdates(client, listener);

        final LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        final String provider = pickProvider(locationManager, request.priority);
        if (provider == null) {
            return;
        }
        final Forwarder forwarder = new Forwarder(locationManager, listener, request);
        synchronized (forwarders) {
            forwarders.put(listener, forwarder);
        }
        final Looper looper = Looper.myLooper();
        locationManager.requestLocationUpdates(provider, request.interval, 0f, forwarder,
                looper != null ? looper : Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        final Forwarder forwarder;
        synchronized (forwarders) {
            forwarder = forwarders.remove(listener);
        }
        if (forwarder != null) {
            forwarder.stop();
        }
    }

    private static String pickProvider(LocationManager locationManager, int priority) {
        final String[] order = priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                ? new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}
                : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        final List<String> enabled = locationManager.getProviders(true);
        if (enabled == null) {
            return null;
        }
        for (String provider : order) {
            if (enabled.contains(provider)) {
                return provider;
            }
        }
        return null;
    }

    private final class Forwarder implements android.location.LocationListener {
        private final LocationManager locationManager;
        private final LocationListener listener;
        private final long fastestInterval;
        private int remaining;
        private long lastDelivered = -1;

        Forwarder(LocationManager locationManager, LocationListener listener, LocationRequest request) {
            this.locationManager = locationManager;
            this.listener = listener;
            this.fastestInterval = request.fastestInterval;
            this.remaining = request.numUpdates;
        }

        void stop() {
            locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (remaining <= 0) {
                return;
            }
            final long now = android.os.SystemClock.elapsedRealtime();
            if (lastDelivered >= 0 && now - lastDelivered < fastestInterval) {
                return;
            }
            lastDelivered = now;
            if (--remaining == 0) {
                synchronized (forwarders) {
                    if (forwarders.get(listener) == this) {
                        forwarders.remove(listener);
                    }
                }
                stop();
            }
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
