/*
 * A pager whose height follows its tallest child instead of filling the height it is offered.
 * After the normal measure, each child is measured again with the pager's own specs, and the final
 * height is settled by the parent's spec mode.
 */
package ru.beldelix;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentHeightViewPager extends ViewPager {
    public WrapContentHeightViewPager(final Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every page is measured, not the first alone, so a later, taller tab is not cut to the
        // first one's height.
        View tallestChild = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
            if (tallestChild == null || child.getMeasuredHeight() > tallestChild.getMeasuredHeight())
                tallestChild = child;
        }
        setMeasuredDimension(getMeasuredWidth(), measureHeight(heightMeasureSpec, tallestChild));
    }

    /**
     * EXACTLY keeps the given size; AT_MOST caps the child's height at it, so a 600 px child under
     * an AT_MOST 400 spec gives 400; UNSPECIFIED takes the child's height, or 0 when there are no
     * children.
     */
    private int measureHeight(final int measureSpec, final View view) {
        final int result;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY)
            result = specSize;
        else {
            int viewH = view != null ? view.getMeasuredHeight() : 0;
            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(viewH, specSize);
            else
                result = viewH;
        }
        return result;
    }
}
