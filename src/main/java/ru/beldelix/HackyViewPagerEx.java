package ru.beldelix;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager for zoomable pictures: while locked it leaves every touch to the page (a zoomed picture
 * pans instead of turning the page), and it ignores the IllegalArgumentException that a pinch
 * on a picture can raise inside ViewPager.
 */
public class HackyViewPagerEx extends ViewPager {
    private boolean locked;

    public HackyViewPagerEx(Context context) {
        super(context);
    }

    public HackyViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked)
            return false;
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (locked)
            return false;
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
