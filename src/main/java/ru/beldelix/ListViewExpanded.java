/*
 * A list view whose height is measured to fit all its items instead of the height its parent
 * offers.
 */
package ru.beldelix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ListViewExpanded extends ListView {

    public ListViewExpanded(Context context) {
        super(context);
    }

    public ListViewExpanded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewExpanded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with a very large AT_MOST height so all items are laid out
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 4,
                View.MeasureSpec.AT_MOST);
        // The shift keeps the size within the bits a MeasureSpec keeps for size, because its top
        // two bits hold the mode; the width spec is passed on unchanged.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
