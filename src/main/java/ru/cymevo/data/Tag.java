/*
 * Tag record tagged EntityType.Tag, with defaults of position 0, published 1 and tagType
 * TagType.Undefined; its colours are kept both as strings and as ints.
 */
package ru.cymevo.data;

public class Tag  extends Entity {

    /**
     * Integer codes for tagType: -1 for undefined, then 0 for post, 1 for news and 2 for event.
     */
    public static class TagType{
        public static final int Undefined = -1;
        public static final int PostTag = 0;
        public static final int NewsTag = 1;
        public static final int EventTag = 2;
    }

    public Tag() {
        super(EntityType.Tag);
    }

    public int pos = 0;

    public String name;

    public String color;

    public String selectedColor;

    public String code;

    public boolean isDeleted;

    public boolean subscribed;

    /**
     * parentId is a boxed Long, so unlike the primitive fields it can be null.
     */
    public Long parentId;

    public int published = 1;

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Whose type: post, event...
     */
    public int tagType = TagType.Undefined;

    public int intColor;
    public int intSelectedColor;
    public String image;
}
