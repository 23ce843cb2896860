/*
 * Holds one post with its author, text, counters and status. It also resolves a pipe-separated
 * list of tag names into Tag objects through a map the caller supplies. parseTags drops names the
 * map does not know and returns null when the string or the map is null or empty.
 */
package ru.cymevo.data;

import java.util.HashMap;

public class Post extends Entity {

    public Post(){
        super(EntityType.Post);
    }

    public static final int AUTHOR_TYPE_USER = 0;
    public static final int AUTHOR_TYPE_APPLICATION = 1;

    /**
     * The status codes are sparse: 0, 1, 2, 5 and 9.
     */
    public static final int STATUS_SELECTED = 0;
    public static final int STATUS_CHANGED = 1;
    public static final int STATUS_VIEWED = 2;
    public static final int STATUS_HIDDEN = 5;
    public static final int STATUS_PUBLISHED = 9;

    public String userId;
    public int authorType;
    public String authorName;
    public String postText;
    public String avatar;
    public String tagsList;
    public boolean isDeleted;
    public String image;
    public long publishedAt;
    public int likeCount;
    public int commentsCount;
    public int sharedCount;
    public int status;
    public boolean unread;
    public boolean isAnonymous;
    public Tag [] tags;
    public String baseUserId;

    public String toString(){
        return postText;
    }

    /**
     * Splits tagsString on '|' and looks up each name in resolver, keeping the order of the
     * string; e.g. "a|x|b", where only a and b are known, gives [a, b].
     */
    public static Tag[] parseTags(String tagsString, HashMap<String, Tag> resolver){
        if(tagsString == null || tagsString.length() == 0 || resolver == null  || resolver.isEmpty()){
            return null;
        }
        final String [] names = tagsString.split("\\|");
        if(names != null && names.length != 0) {
            final int length = names.length;
            final Tag [] result = new Tag[length];
            int k = 0;
            for (int i = 0, l = length; i < l; ++i) {
                final String name = names[i];
                if(name != null) {
                    final Tag tag = resolver.get(name);
                    if (tag != null) {
                        // Each tag is stored at its own index i, which leaves gaps where a name is
                        // unknown, and k counts the hits.
                        result[i] = tag;
                        ++k;
                    }
                }
            }
            // When every name was found the array has no gaps, so it is returned without copying.
            if(k == length){
                return result;
            }
            // Otherwise the non-null entries are packed into an array of size k, which is empty
            // when no name matched.
            final Tag [] result1 = new Tag[k];
            int j = 0;
            for(int i=0, l=length; i<l; ++i){
                final Tag tag = result[i];
                if(tag != null){
                    result1[j++] = result[i];
                }
            }
            return result1;
        }else{
            return null;
        }
    }
}
