// Stand-in for Google Play services' GooglePlayServicesUtil, which no registry serves in a usable
// form (the served client only talks to the Play services app, which the host lacks): the
// services are "available" when the platform location service they hand on to is there.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        if (context != null && context.getSystemService(Context.LOCATION_SERVICE) != null) {
            return ConnectionResult.SUCCESS;
        }
        return ConnectionResult.SERVICE_MISSING;
    }
}
