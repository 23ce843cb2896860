// Stand-in for Google Play services' maps BitmapDescriptor, which no registry serves in a usable
// form (the served builds are AndroidX ones): the app only declares a field of this type.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
