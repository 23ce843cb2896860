// Stand-in for the me.kaede TagView widget, which no registry serves in the form this app calls:
// one tag of a TagView, with its text, whether it can be deleted, its colour and the caller's
// own object.
package me.kaede.tagview;

public class Tag {

    static final int DEFAULT_COLOR = 0xFF5C8FC7;

    final String text;
    final boolean deletable;
    final int color;
    public Object userTag;

    public Tag(String text, boolean deletable, Object userTag) {
        this(text, deletable, DEFAULT_COLOR, userTag);
    }

    public Tag(String text, boolean deletable, int color, Object userTag) {
        this.text = text;
        this.deletable = deletable;
        this.color = color;
        this.userTag = userTag;
    }
}
