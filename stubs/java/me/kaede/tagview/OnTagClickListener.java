// Stand-in for the me.kaede TagView widget, which no registry serves in the form this app calls:
// told when a tag's text is clicked.
package me.kaede.tagview;

public interface OnTagClickListener {
    void onTagClick(int position, Tag tag);
}
