// Stand-in for Google Play services' location LocationListener, which no registry serves in a
// usable form (the served client only talks to the Play services app, which the host lacks):
// receives the fixes FusedLocationProviderApi forwards from the platform LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
