package ru.beldelix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list that, once expanded, is as tall as all its rows (for a list inside a scrolling view),
 * as ListViewExpanded is.
 */
public class ExpandableHeightListView extends ListView {

    private boolean expanded;

    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // A very large AT_MOST height, so all the rows are laid out
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 4, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A list away from its window (a footer scrolled off its list) hears no change of its rows:
     * back on it, the empty view's state is set again from the rows.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View emptyView = getEmptyView();
        if (emptyView != null && getAdapter() != null) {
            boolean empty = getAdapter().isEmpty();
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }
}
