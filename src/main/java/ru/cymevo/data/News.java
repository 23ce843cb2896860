package ru.cymevo.data;

/**
 * A news item. pictures is the JSON-array text of its pictures; tagsIds are the ids of its tags.
 */
public class News extends Entity {
    public String title;
    public String body;
    public String origin_title;
    public String origin_link;

    public long date;
    public transient CharSequence dateString;

    public String pic;
    public String pictures;

    public int promoted; // 1/0
    public long[] tagsIds;

    public boolean unread;

    public News() {
        super(EntityType.News);
    }
}
