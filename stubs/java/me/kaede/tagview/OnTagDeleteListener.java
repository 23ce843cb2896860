// Stand-in for the me.kaede TagView widget, which no registry serves in the form this app calls:
// told after a deletable tag was removed with its "×".
package me.kaede.tagview;

public interface OnTagDeleteListener {
    void onTagDeleted(int position, Tag tag);
}
