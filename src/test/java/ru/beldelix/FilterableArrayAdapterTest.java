/*
 * Checks FilterableArrayAdapter's text filter on three strings. The filter helper starts
 * Filter.filter and advances the Robolectric main looper until the listener fires; the test
 * expects a case-insensitive substring match that keeps the original order, and an empty text that
 * brings back the full list and clears the filter state.
 */
package ru.beldelix;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterableArrayAdapterTest {

    /**
     * Runs the filter and shows its result, as the list would.
     */
    public static void filter(Filter filter, String text) {
        // An array, so the anonymous listener can set the flag while the local variable stays
        // final.
        final boolean[] done = {false};
        filter.filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        // Up to 500 steps of 10 ms, 5 s of looper time in all; the filter result only reaches the
        // listener when the main looper is advanced, so without this loop the assertion would
        // fail.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("filter finished", done[0]);
    }

    @Test
    public void filtersByTextInAnyCaseAndResetsToTheFullList() {
        FilterableArrayAdapter<String> adapter = new FilterableArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0,
                new ArrayList<>(Arrays.asList("Парк Горького", "Кафе у парка", "Музей"))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are never drawn here: the test only reads counts and items.
                return null;
            }
        };

        filter(adapter.getFilter(), "ПАРК");
        assertTrue(adapter.isFilterSet());
        // "ПАРК" in upper case matches the two entries that contain "Парк" or "парка", so 2 of the
        // 3 remain.
        assertEquals(2, adapter.getCount());
        // Index 1 is the second match in list order, so filtering keeps the original order.
        assertEquals("Кафе у парка", adapter.getItem(1));

        filter(adapter.getFilter(), "");
        assertFalse(adapter.isFilterSet());
        assertEquals(3, adapter.getCount());
    }
}
