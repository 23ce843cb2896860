package ru.beldelix;

import android.widget.AbsListView;
import android.widget.Adapter;

/**
 * Asks for the next page when the list is scrolled near its end, or in mode 1 near its top (for
 * lists that page older rows in above). Having asked, it is loading and asks no more until the
 * adapter's count changes (the page came in, or the list was replaced) or setLoading(false). It
 * never asks for an empty list or while disabled. All is done in onScroll, the one call
 * BottomBarHideScrollListener passes on.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

    public interface EndlessListener {
        void loadData();
    }

    /**
     * Rows left below the last visible one (or above the first, in mode 1) when the next page is
     * asked for.
     */
    private static final int THRESHOLD = 5;

    private final Adapter adapter;
    private final EndlessListener listener;
    private boolean enabled = true;
    private boolean loading;
    private int loadingCount;
    private int mode;

    public EndlessScrollListener(Adapter adapter, EndlessListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        loadingCount = adapter.getCount();
    }

    /**
     * 0: near the end; 1: near the top.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        final int count = adapter.getCount();
        if (loading && count != loadingCount) {
            loading = false;
        }
        if (!enabled || loading || 0 == count) {
            return;
        }
        if (1 == mode ? firstVisibleItem <= THRESHOLD
                : firstVisibleItem + visibleItemCount + THRESHOLD >= totalItemCount) {
            setLoading(true);
            listener.loadData();
        }
    }
}
