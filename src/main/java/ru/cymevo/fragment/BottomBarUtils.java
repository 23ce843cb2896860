package ru.cymevo.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import ru.cymevo.MainActivity;

/**
 * Lists that scroll under the bottom bar.
 */
public class BottomBarUtils {

    /**
     * An empty, unselectable last row of the given height, so the last real row can scroll clear of
     * the bottom bar. Add it before the list's adapter.
     */
    public static View addEmptyFooterView(ListView listView, int height) {
        View footer = new View(listView.getContext());
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        listView.addFooterView(footer, null, false);
        return footer;
    }

    /**
     * Keeps the footer as tall as the main screen's bottom bar with the search bar, once the list is
     * laid out: the bar may not have its height yet when the list is made.
     */
    public static void setupListViewWithBottomBarNavigator(final Activity activity, ListView listView, final View footer) {
        if (!(activity instanceof MainActivity) || null == footer) {
            return;
        }
        listView.post(new Runnable() {
            @Override
            public void run() {
                int height = ((MainActivity) activity).getBottomBarHeightWithSearchBar();
                if (footer.getLayoutParams() != null && footer.getLayoutParams().height != height) {
                    footer.getLayoutParams().height = height;
                    footer.requestLayout();
                }
            }
        });
    }
}
