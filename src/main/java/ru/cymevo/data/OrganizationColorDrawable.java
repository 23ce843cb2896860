/*
 * Holds int start and end colours, a Google Maps BitmapDescriptor for a marker, and one of the
 * type codes below.
 */
package ru.cymevo.data;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class OrganizationColorDrawable {

    public static final int TYPE_GOLD = 1;
    /**
     * The codes are not in declared order: silver is 2 and bronze is 3, while TYPE_UNKNOWN is -1.
     */
    public static final int TYPE_BRONZE = 3;
    public static final int TYPE_SILVER = 2;
    public static final int TYPE_UNKNOWN = -1;

    public int colorStart;
    public int colorEnd;
    public BitmapDescriptor marker;
    public int type;
}
