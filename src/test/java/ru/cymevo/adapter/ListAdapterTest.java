/*
 * Robolectric tests that drive three adapters directly on the application's LayoutInflater, with
 * no list view or activity attached. The first checks that a ListAdapter's filter counts rows
 * correctly and is rerun over rows that arrive after an earlier search. The other two check view
 * reuse: a recycled promotions row must show the date of a dated action, and a recycled button
 * cell must switch from the icon image to the mini image.
 */
package ru.cymevo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import ru.cymevo.R;
import ru.cymevo.data.Action;
import ru.cymevo.data.Button;

import static org.junit.Assert.assertEquals;
import static ru.beldelix.FilterableArrayAdapterTest.filter;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {

    /**
     * Counts calls to onFilterSet from the anonymous adapter. JUnit makes a new test instance for
     * each method, so it starts at zero in every test.
     */
    private int filtersShown;

    @Test
    public void aSearchAfterNewRowsCameInRunsOverThem() {
        // getView returns null because this test checks only filtering and counts, never row
        // views.
        ListAdapter<String> adapter = new ListAdapter<String>(LayoutInflater.from(RuntimeEnvironment.getApplication()), 48,
                new ArrayList<>(Arrays.asList("Пицца", "Суши"))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return null;
            }

            @Override
            protected void onFilterSet() {
                filtersShown++;
            }
        };

        // The lowercase query still matches "Пицца", so matching ignores case.
        filter(adapter.getFilter(), "пиц");
        assertEquals(1, adapter.getCount());
        filter(adapter.getFilter(), "");
        assertEquals(2, adapter.getCount());
        // A non-empty filter followed by an empty one fired onFilterSet once, so clearing the
        // filter is not counted as setting one.
        assertEquals(1, filtersShown);

        adapter.setObjects(new ArrayList<>(Arrays.asList("Пицца", "Суши", "Пицца с грибами")), false);
        adapter.addObjects(3, new ArrayList<>(Arrays.asList("Роллы")), true);
        // The rerun filter must see the rows that came in after the first search: both "Пицца" and
        // "Пицца с грибами" match, while "Суши" and "Роллы" do not, and getDataCount agrees with
        // getCount here.
        filter(adapter.getFilter(), "пиц");
        assertEquals(2, adapter.getCount());
        assertEquals(2, adapter.getDataCount());
    }

    @Test
    public void aPromotionsRowShowsItsDateWhenReusedFromAnUndatedOne() {
        ActionsAdapter150 adapter = new ActionsAdapter150(LayoutInflater.from(RuntimeEnvironment.getApplication()), new ArrayList<Action>());
        Action undated = new Action();
        undated.title = "Скидка 20% на пиццу";
        Action dated = new Action();
        dated.title = "Бизнес-ланч";
        dated.date = System.currentTimeMillis();
        // A null convertView inflates a fresh row for the undated action. That row is then passed
        // back for the dated one, so the date view must be made visible whatever state the undated
        // action left it in.
        View row = adapter.getEventView(undated, null, null);
        row = adapter.getEventView(dated, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.actions_list_item_150_action_date).getVisibility());
    }

    @Test
    public void aButtonWithOnlyAMiniImageShowsItInACellReusedFromAnIconsButton() {
        Button cafe = new Button();
        cafe.icon = "icon_category_cafe";
        Button promo = new Button();
        promo.imageMini = "file:///promo-mini.png";
        ButtonsAdapter adapter = new ButtonsAdapter(LayoutInflater.from(RuntimeEnvironment.getApplication()),
                new ArrayList<>(Arrays.asList(cafe, promo)), 120);
        // Position 0 is the icon button, and its cell starts with the mini image gone.
        View cell = adapter.getView(0, null, null);
        assertEquals(View.GONE, cell.findViewById(R.id.item_image_mini).getVisibility());
        // Reusing that cell for the button with only a mini image must make the main image
        // INVISIBLE, so it keeps its space, and make the mini image VISIBLE.
        cell = adapter.getView(1, cell, null);
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.item_image).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.item_image_mini).getVisibility());
    }
}
