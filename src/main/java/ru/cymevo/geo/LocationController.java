/*
 * Gets the device location through Google Play Services fused location when it is available, and
 * falls back to the platform LocationManager otherwise. start asks for continuous updates every 30
 * seconds through requestLocation(oneShot, interval), which records the mode in fields, so later
 * reconnects and provider failures repeat the same request. Each fix from either listener
 * interface is filtered by isValidLocation, cached, stored in GlobalContext and passed to the
 * registered listeners. stop removes updates and drops the client and the manager, so the next
 * start builds them again.
 */
package ru.cymevo.geo;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import ru.cymevo.utils.GlobalContext;
import ru.beldelix.LocationHelper;

public class LocationController implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, android.location.LocationListener {
	/**
	 * Fixes reporting an accuracy radius above this many metres are rejected; the field is static
	 * and mutable, so a change affects every instance.
	 */
	public static float MAX_LOCATION_ACCURACY = 1000;
	private LocationHelper.LocationEnabledStatus locationEnabledStatus;
	private GoogleApiClient googleApiClient;
	private LocationRequest mLocationRequest;
	private LocationManager locationManager;
	private final Context context;
	private ArrayList<LocationListener> listeners = new ArrayList<>();
	private boolean oneShot;
	private Location location;
	private long interval;
	private boolean started;

    public LocationController(Context context) {
		this.context = context;
		// The status is read once here; isEnabled and requestLocation use this snapshot until
		// setLocationStatus replaces it.
		locationEnabledStatus = LocationHelper.getLocationStatus(context);
	}



    public LocationController(Context context, LocationHelper.LocationEnabledStatus status) {
		this.context = context;
		locationEnabledStatus = status;
	}

	public static boolean isLocationEnabled(final Context context) {
		LocationHelper.LocationEnabledStatus status = LocationHelper.getLocationStatus(context);
		if(status!=null) {
			// Enabled needs the security flag plus at least one of the GPS or network providers.
			return (status.securityEnabled && (status.gpsEnabled || status.netEnabled));
		}
		return false;
	}

	public void addLocationListener(LocationListener listener) {
		listeners.add(listener);
	}

	public void removeLocationListener(LocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		// The first start asks for continuous updates at 30000 ms; a repeated start only requests
		// again when the recorded mode is one-shot.
		if(!started) {started=true;requestLocation(false,30*1000);}
		else if(oneShot) {_requestLocation();}
	}

	public void restart() {
		stop();
		start();
	}

	public void stop() {
		if(started) {started=false;disconnect();}
	}

	private boolean requestLocation(boolean oneShot) {
		return requestLocation(oneShot, 5000);
	}

    public boolean isEnabled() {
        return locationEnabledStatus.isEnabled();
    }

    private boolean requestLocation(boolean oneShot, long interval) {
        // When disabled, returns false before any mode, interval or client is changed.
        if (!locationEnabledStatus.isEnabled()) {
            return false;
        }
        this.oneShot = oneShot;
        this.interval = interval;

		if(googleApiClient==null) {
			googleApiClient = buildGoogleApiClient();
		}
		// The client is null when Play Services is unavailable, so the platform manager is used
		// instead.
		if(googleApiClient==null){
			return _requestSimpleLocation(oneShot, interval);
		} else {
			mLocationRequest = buildLocationRequest(oneShot, interval);
			if(googleApiClient.isConnected()){
				return requestLocation();
			} else if(googleApiClient.isConnecting()) {
				// While the client is connecting, the request is made later from onConnected,
				// using mLocationRequest built above.
				return true;
			} else {
				connectGoogleApiClient();
				return true;
			}
		}
	}

	private boolean _requestSimpleLocation(boolean oneShot, long interval) {

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (oneShot) {
			// In one-shot mode the interval serves as the timeout for the single update.
			return requestSingleUpdate(interval);
		} else if (locationEnabledStatus.netEnabled) {
			return requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval);
		} else if (locationEnabledStatus.gpsEnabled) {
			return requestLocationUpdates(LocationManager.GPS_PROVIDER, interval);
		}

		return false;
	}

	private boolean requestSingleUpdate(final long timeoutMillis) {
		try {
			if(oneShot) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
				// The update and the timeout both run on the calling thread's looper; after
				// timeoutMillis every update is removed, whether or not a fix arrived.
				Looper looper = Looper.myLooper();
				locationManager.requestSingleUpdate(criteria, this, looper);
				new Handler(looper).postDelayed(new Runnable() {
					@Override
					public void run() {
						removeLocationUpdates();
					}
				}, timeoutMillis);
			}
			return true;
		}catch(SecurityException ignored){
		}catch(Throwable e){
            Log.e(getClass().getName(),e.getMessage(),e);
        }
        return false;
	}

	private boolean requestLocationUpdates(String provider, long interval) {
		try {
			// A minimum distance of 0 makes updates purely time-based.
			locationManager.requestLocationUpdates(provider,interval,0,this);
			return true;
		}catch(SecurityException ignored){
		}catch(Throwable e){
            Log.e(getClass().getName(),e.getMessage(),e);
        }
        return false;
	}

	/**
	 * Clears both sources, since either may be null depending on which path was used.
	 */
	void removeLocationUpdates(){
		try{
			if(googleApiClient!=null) {
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
			}
			if(locationManager!=null) {
                locationManager.removeUpdates(this);
            }
		}catch(SecurityException ignored){
		}catch(Throwable e){
            Log.e(getClass().getName(),e.getMessage(),e);
        }
	}


	public void disconnect(){
		removeLocationUpdates();
		GoogleApiClient _googleApiClient = googleApiClient;
		if(_googleApiClient!=null) {
			// The field is cleared before disconnecting, so any later request builds a fresh
			// client.
			googleApiClient=null;
			if (_googleApiClient.isConnected() || _googleApiClient.isConnecting()) {
				try{
					_googleApiClient.disconnect();
				}catch(Throwable e){
					Log.e(getClass().getName(),e.getMessage(),e);
				}
			}
		}
		if(locationManager!=null) {
			locationManager = null;
		}
	}

	@SuppressWarnings("deprecation")
	private LocationRequest buildLocationRequest(boolean oneShot, long interval) {
		LocationRequest request = LocationRequest.create();
		request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		request.setInterval(interval);
		// Updates may arrive as often as once a second even with a longer interval; one-shot
		// requests stop after one update.
		request.setFastestInterval(1000);
		if(oneShot) {request.setNumUpdates(1);}
		return request;
	}

	private GoogleApiClient buildGoogleApiClient(){
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
			return new GoogleApiClient.Builder(context)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}
		return null;
	}

	private void connectGoogleApiClient(){
		// Connects only when the client is idle; the request is made in onConnected once the
		// connection completes.
		if(googleApiClient!=null && !googleApiClient.isConnecting() && !googleApiClient.isConnected()){
			googleApiClient.connect();
		}
	}

    /**
     * Prefers the cached fix over the last known one and returns null unless it passes
     * isValidLocation; with accuriteInMillis 60000, a fix taken 90 s ago gives null, and 0 or less
     * turns off the age check.
     */
    public Location getLocation(long accuriteInMillis){
    	Location location = this.location != null?this.location:LocationHelper.getLastKnownLocation(context);
        if (location == null){
        	return null;
		}else if (!isValidLocation(location, accuriteInMillis)) {
            return null;
        }
        return location;
    }


	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// When the connection completes, the stored request is made, falling back to the platform
		// manager if the fused request fails.
		_requestLocation();
	}

    private boolean requestLocation(){
     try{
    	// Returns false when the client is missing or not connected, or when a SecurityException
    	// is thrown.
    	if(googleApiClient!=null && true==googleApiClient.isConnected()){
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,mLocationRequest,this);
			return true;
		}
		}catch(SecurityException ignored){
		}
		return false;
	}

	@TargetApi(18)
	private boolean isFromMockProvider(Location location) {
		return location.isFromMockProvider();
	}

	private boolean isValidLocation(Location location, long minTime) {
		if(location==null) {return false;}
		// The mock check runs only on API 18 and above, where isFromMockProvider exists.
		if(Build.VERSION.SDK_INT>=18) {
			if (isFromMockProvider(location)) {
				return false;
			}
		}
		if(location.hasAccuracy() && location.getAccuracy() > MAX_LOCATION_ACCURACY){
			return false;
		}
		if(minTime>0){
			// The age is measured against wall-clock time: a fix taken 10 minutes ago passes a
			// 30-minute limit.
			return System.currentTimeMillis() - location.getTime() < minTime;
		}
        return true;
    }


    /**
     * 30 minutes, that is 1,800,000 ms.
     */
    private static final long LAST_KNOWN_LOCATION_AGE_MAX = 1000*60*30;

    @Override
	public void onLocationChanged(final Location location) {
    	// Fixes that are mock, too inaccurate or older than 30 minutes are dropped and leave the
    	// cached location unchanged.
    	if(!isValidLocation(location,LAST_KNOWN_LOCATION_AGE_MAX)) {return;}
		this.location = location;
		GlobalContext.setLocation(location);
		if(!listeners.isEmpty()) {
			for (LocationListener listener : listeners) {
				listener.onLocationChanged(location);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// When a platform provider becomes unavailable, updates are dropped and requested again,
		// trying the fused path first.
		if(status== LocationProvider.TEMPORARILY_UNAVAILABLE||status==LocationProvider.OUT_OF_SERVICE){
			removeLocationUpdates();
			_requestLocation();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	private void _requestLocation(){
		if(!requestLocation()){
			_requestSimpleLocation(oneShot,interval);
		}
	}

	public void setLocationStatus(LocationHelper.LocationEnabledStatus status) {
		// Only the snapshot is replaced; running requests continue until the next request reads
		// it.
		locationEnabledStatus = status;
	}
}
