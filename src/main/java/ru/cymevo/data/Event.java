/*
 * Holds one event's data as public mutable fields that other code fills and reads directly. The
 * no-argument constructor passes EntityType.Events to the Entity base, while the int constructor
 * lets the caller supply its own table value.
 */
package ru.cymevo.data;

import java.io.File;

public class Event extends Entity{
    public Event(){
        super(EntityType.Events);
    }
    public Event(int table) {
        super(table);
    }

    public File []pics;

    public CharSequence dateString;
    public long organization_id;
    public String type;
    public long date;
    public String title;
    public String avatar;
    public String site_title;
    public String photos;
    public String address;
    public String longitude;
    public String phones;
    public String video;
    public boolean is_video_hidden;
    public String schedule;
    public String info;
    public boolean published;
    public String site;
    public String latitude;
    public String price;
    public boolean highlight;
    public int promoted;
    public boolean deleted;
    public String pictures; 

    /**
     * Returns title as it is, so this is null until title is set.
     */
    public String toString() {
        return title;
    }
}
