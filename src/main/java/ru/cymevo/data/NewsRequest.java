/*
 * Builds a news item to submit from a message, coordinates, a timestamp, an email and picture
 * files. The message goes into body and the timestamp into date, while origin_link, origin_title
 * and title are set to null.
 */
package ru.cymevo.data;

import java.io.File;

public class NewsRequest extends News {
    public NewsRequest(String message, String latitude, String longitude, long timestamp, String email, File[] pictures){
        this.body = message;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = timestamp;
        this.email = email;
        this.pictures = pictures;

        this.origin_link = null;
        this.origin_title = null;
        this.title = null;
    }

    public String latitude;
    public String longitude;
    public String email;
    public File [] pictures;
}
