// Stand-in for Google Play services' LocationServices, which no registry serves in a usable form
// (the served client only talks to the Play services app, which the host lacks): the API token to
// build a GoogleApiClient with, and the fused provider that hands on to LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
