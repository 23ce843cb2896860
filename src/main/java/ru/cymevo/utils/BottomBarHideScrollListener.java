/*
 * onScroll compares the list's first visible position with the one stored by the previous call and
 * hides or shows the bar to match, optionally closing the soft keyboard too. One extra listener
 * can receive the same onScroll calls. Disabling stops all of this, including the forwarding.
 */
package ru.cymevo.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

/**
 * Hides the bottom navigation bar when the list scrolls down and shows it again when it scrolls up.
 */
public class BottomBarHideScrollListener implements AbsListView.OnScrollListener{
    protected final AbsListView listView;
    protected final BottomNavigationBar bottomNavigationBar;
    /**
     * First visible position from the previous onScroll; it starts at 0, so the first call with a
     * later position hides the bar.
     */
    protected int mLastFirstVisibleItem;
    private InputMethodManager imm;
    private boolean hideSoftKeyboardWhenScroll;
    private boolean isEnabled = true;
    private AbsListView.OnScrollListener anotherListener;

    public BottomBarHideScrollListener(AbsListView listView, BottomNavigationBar bottomNavigationBar) {
        this.listView = listView;
        this.bottomNavigationBar = bottomNavigationBar;
        this.mLastFirstVisibleItem = 0;
    }

    /**
     * imm is fetched only here, so keyboard hiding must be enabled through this method for imm to
     * be non-null when onScroll uses it.
     */
    public BottomBarHideScrollListener setHideSoftKeyboardWhenScroll(boolean hide) {
        hideSoftKeyboardWhenScroll = hide;
        if(hideSoftKeyboardWhenScroll && imm == null) {
            Context context = listView.getContext();
            imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return this;
    }

    /**
     * Holds a single extra listener, and a second call replaces the first. Only onScroll is
     * forwarded, not scroll state changes.
     */
    public void addScrollListener(AbsListView.OnScrollListener anotherListener) {
        this.anotherListener = anotherListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // While disabled the stored position is not updated either, so after re-enabling the
        // comparison is made against the earlier position.
        if(!isEnabled) {
            return;
        }

        if(anotherListener != null){
            anotherListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // Reads the position from listView rather than from the firstVisibleItem argument. Equal
        // positions change nothing.
        int newFirstVisibleItem = listView.getFirstVisiblePosition();
        if (newFirstVisibleItem > mLastFirstVisibleItem) {
            hideOnScroll();
            if(hideSoftKeyboardWhenScroll && imm.isAcceptingText()){
                // hide soft keyboard key
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else if (newFirstVisibleItem < mLastFirstVisibleItem) {
            showOnScroll();
        }
        mLastFirstVisibleItem = newFirstVisibleItem;
    }

    /**
     * Like hideOnScroll, returns true only when the bar's state actually changed.
     */
    protected boolean showOnScroll() {
        if (bottomNavigationBar.isHidden()) {
            bottomNavigationBar.show(true);
            return true;
        }
        return false;
    }

    protected boolean hideOnScroll() {
        if (!bottomNavigationBar.isHidden()) {
            bottomNavigationBar.hide(true);
            return true;
        }
        return false;
    }


    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public BottomNavigationBar getBottomNavigationBar() {
        return bottomNavigationBar;
    }
}
