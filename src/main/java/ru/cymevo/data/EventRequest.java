/*
 * Builds an event to submit, adding an end date and attached picture files, and packs the phone
 * numbers into one comma-separated string.
 */
package ru.cymevo.data;

import java.io.File;

public class EventRequest extends Event {
    public long date_end;

    public EventRequest() {
        super();
    }

    public EventRequest(String title, String info, String address, String[] phoneNumbers, String latitude, String longitude, long date, long dateEnd, File[] pictures) {
        this.title = title;
        this.info = info;
        this.address = address;
        this.phones = getPhonesString(phoneNumbers);
        this.site = null;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
        // date_end is declared here, not on Event, so only requests carry an end date.
        this.date_end = dateEnd;

        this.pics = pictures;
    }

    /**
     * Joins the numbers that are non-null and non-empty with commas, then trims the trailing
     * comma; e.g. {"1", "", null, "2"} gives "1,2", and null or all-empty input gives "".
     */
    private static String getPhonesString(String[] phoneNumbers) {
        final StringBuilder builder = new StringBuilder();
        if(phoneNumbers != null){
            for (String s : phoneNumbers) {
                if(s != null && s.length() > 0){
                    builder.append(s);
                    builder.append(',');
                }
            }
            final int length = builder.length();
            if(length > 0){
                builder.setLength(length - 1);
            }
        }
        return builder.toString();
    }
}
