/*
 * Holds integer longitude and latitude with an _id, and is not an Entity.
 */
package ru.cymevo.data;

public class LocationData {

    public int longitude;
    public int latitude;
    public long _id;
}
