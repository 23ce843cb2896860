/*
 * Reports whether device location can be used and fetches the last known fix. getLocationStatus
 * combines the fine-location permission with which providers are switched on, read from secure
 * settings, and returns them in a LocationEnabledStatus. getLastKnownLocation picks a coarse,
 * no-cost provider and returns its cached location, or null.
 */
package ru.beldelix;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public class LocationHelper {
    /**
     * Result holder filled by getLocationStatus.
     */
    public final static class LocationEnabledStatus{
        public boolean gpsEnabled;
        public boolean netEnabled;
        public boolean securityEnabled;

        /**
         * True only with the permission granted and at least one of GPS or network switched on.
         */
        public boolean isEnabled() {
            return securityEnabled && ((gpsEnabled) || (netEnabled));
        }
    }

    public static LocationEnabledStatus getLocationStatus(Context context){
        LocationEnabledStatus status = new LocationEnabledStatus();
        boolean gps_enabled = false;
        boolean network_enabled = false;
        boolean permissions_enabled = false;
        // From API 19 one LOCATION_MODE setting gives the state; older releases keep a string of
        // allowed providers.
        if (Build.VERSION.SDK_INT >= 19) {
            permissions_enabled = PermissionsUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                switch (locationMode) {
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        network_enabled = true;
                        break;
                    // No break: high accuracy falls through to the sensors case and sets both
                    // flags; modes not listed, such as off, leave both false.
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        network_enabled = true;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        gps_enabled = true;
                        break;
                }
            } catch (Settings.SettingNotFoundException e) {
                // When the mode setting is missing, the providers are queried directly, but only
                // if the permission was granted.
                if (permissions_enabled) {
                    final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
            }
        } else {
            try{
                String locationProvidersAllowed = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // A null string leaves both flags false; otherwise each flag is a substring check
                // for the provider name.
                if (locationProvidersAllowed != null) {
                    gps_enabled = locationProvidersAllowed.contains(LocationManager.GPS_PROVIDER);
                    network_enabled = locationProvidersAllowed.contains(LocationManager.NETWORK_PROVIDER);
                }
            }
            catch(Throwable ex){}
            // This branch does not check the permission and reports it as granted.
            permissions_enabled = true;
        }
        status.gpsEnabled = gps_enabled;
        status.netEnabled = network_enabled;
        status.securityEnabled = permissions_enabled;
        return status;
    }

    /**
     * Returns null when no provider matches, when the provider holds no cached fix, or when a
     * SecurityException is thrown.
     */
    public static Location getLastKnownLocation(Context context) {
        try {
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            final Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setCostAllowed(false);
            // Passing false lets a disabled provider be chosen as well, so the result may be an
            // old fix from a provider that is switched off.
            final String providerName = locationManager.getBestProvider(criteria, false);
            if (providerName != null) {
                return locationManager.getLastKnownLocation(providerName);
            }
        } catch (SecurityException e) {
        }
        return null;
    }
}
