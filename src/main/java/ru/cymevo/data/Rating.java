/*
 * Rating record tagged EntityType.Ratings, holding an integer rating, a note and the rated
 * entity's id, title and image.
 */
package ru.cymevo.data;

public class Rating extends Entity {


    /**
     * Matches the value of Post.STATUS_PUBLISHED.
     */
    public static final int STATUS_PUBLISHED = 9;

    public Rating() {
        super(EntityType.Ratings);
    }

    public String userId;
    public long entityId;
    public long ownEntityType;
    public String note;
    public String entityTitle;
    public String imageUrl; //Image
    public int status;

    public boolean deleted;

    public String authorName;

    public int rating;

}
