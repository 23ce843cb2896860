/*
 * Comment entity with author, threading, moderation status and display fields; toString yields the
 * raw comment text.
 */
package ru.cymevo.data;

public class EntityComment extends Entity {
    /**
     * Status codes are not contiguous, as 4, 6 and 7 have no constant, so compare against the
     * named values rather than ranges.
     */
    public final static int STATUS_NEW = 0;
    public final static int STATUS_PUBLISHED_NOT_MODERATED = 1;
    public final static int STATUS_UPDATED = 2;
    public final static int STATUS_VIEWED = 3;
    public final static int STATUS_HIDDEN = 5;
    public final static int STATUS_DELETED = 8;
    public final static int STATUS_PUBLISHED = 9;

    public String userId;
    public String baseUserId;

    public boolean isDeleted;

    public Boolean isOwnerComment;

    public int position;

    public int status;
    
    public int authorType;

    public String commentText;
    public int level;
    public long parentCommentId;
    public long parentEntityId;
    public long parentEntityType;

    public int likeCount;

    public boolean unread;

    public String authorName;
    public String avatar;
    public String image;

    public boolean isAnonymous;

    public CharSequence viewText;
    
    public EntityComment() {
    	super(EntityType.Comment);
    }
    
    @Override
    public String toString() {
    	return this.commentText;
    }
}
