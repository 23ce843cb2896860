/*
 * Holds a named value with an image resource id and a checked flag, and is not an Entity.
 */
package ru.cymevo.data;

public class UserPrecedency {
    public String name;
    public String value;
    public int imageResourceId;
    public boolean checked;
}
