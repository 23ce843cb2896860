/*
 * Builds a rating to submit with picture files; entityType goes to an inherited field, not to
 * ownEntityType.
 */
package ru.cymevo.data;

import java.io.File;

public class RatingRequest extends Rating {
    public RatingRequest(int rating, String note, File[] pictures, long entityId, int entityType, String userId) {
        this.rating = rating;
        this.note = note;
        this.pictures = pictures;
        this.entityId = entityId;
        this.entityType = entityType;
        this.userId = userId;
    }

    public final File[] pictures;
}
