/*
 * Describes one media item by position, URL and title, where type is TYPE_PICTURE or TYPE_VIDEO.
 */
package ru.cymevo.data;

public class Picture {
    public static final int TYPE_PICTURE = 0;
    public static final int TYPE_VIDEO = 1;

    public int pos;
    public String url;
    public String title;
    public int type;
}
