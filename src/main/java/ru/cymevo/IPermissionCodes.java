/*
 * Request codes for permission requests; the three values are all different.
 */
package ru.cymevo;

public interface IPermissionCodes {
    int PERMISSIONS_START_RC = 6;
    int PERMISSION_CHECK_LOCATION_RC = 10;
    int PERMISSION_CALL_PHONE_RC = 7;
}
