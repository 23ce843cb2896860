package ru.cymevo.fragment;

import android.support.v4.widget.NestedScrollView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

/**
 * Hides the bottom navigation bar while the view scrolls down and shows it again when it scrolls
 * up or reaches its end.
 */
public class BottomBarScrollNestedViewOnScrollChangeListener implements NestedScrollView.OnScrollChangeListener {
    private final BottomNavigationBar bottomNavigationBar;

    public BottomBarScrollNestedViewOnScrollChangeListener(BottomNavigationBar bottomNavigationBar) {
        this.bottomNavigationBar = bottomNavigationBar;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollY > oldScrollY && v.canScrollVertically(1)) {
            bottomNavigationBar.hide(true);
        } else if (scrollY != oldScrollY) {
            bottomNavigationBar.show(true);
        }
    }
}
