/*
 * Checks when EndlessScrollListener asks for more rows, using a 20-row adapter and a counter as
 * the loader: near the bottom by default, near the top in mode 1, once per page until the adapter
 * grows, and not when disabled or empty.
 */
package ru.beldelix;

import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    private ArrayAdapter<String> adapter;
    private int asked;
    private EndlessScrollListener listener;

    @Before
    public void setUp() {
        adapter = new ArrayAdapter<>(RuntimeEnvironment.getApplication(), 0);
        for (int i = 0; i < 20; i++) {
            adapter.add("row " + i);
        }
        listener = new EndlessScrollListener(adapter, new EndlessScrollListener.EndlessListener() {
            @Override
            public void loadData() {
                asked++;
            }
        });
    }

    @Test
    public void asksOnceNearTheEndUntilThePageComesIn() {
        // The arguments are first visible row, visible count and total; rows 0 to 9 of 20 are
        // still far from the end.
        listener.onScroll(null, 0, 10, 20);
        assertEquals(0, asked);
        listener.onScroll(null, 8, 10, 20);
        listener.onScroll(null, 10, 10, 20);
        // Two scrolls near the end give a single request, because the listener is still waiting
        // for that page.
        assertEquals(1, asked);

        adapter.add("row 20");
        // The adapter now holds 21 rows, so the page counts as arrived and the listener asks
        // again.
        listener.onScroll(null, 11, 10, 21);
        assertEquals(2, asked);

        listener.setLoading(false);
        listener.setEnabled(false);
        listener.onScroll(null, 11, 10, 21);
        assertEquals(2, asked);
    }

    @Test
    public void modeOneAsksNearTheTopAndNeverForAnEmptyList() {
        listener.setMode(1);
        listener.onScroll(null, 10, 10, 20);
        assertEquals(0, asked);
        listener.onScroll(null, 3, 10, 20);
        assertEquals(1, asked);

        adapter.clear();
        // An empty list gives no request even in mode 1, although first row 0 is the top.
        listener.onScroll(null, 0, 0, 0);
        assertEquals(1, asked);
    }
}
