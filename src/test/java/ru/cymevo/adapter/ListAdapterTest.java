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

import static org.junit.Assert.assertEquals;
import static ru.beldelix.FilterableArrayAdapterTest.filter;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {

    private int filtersShown;

    @Test
    public void aSearchAfterNewRowsCameInRunsOverThem() {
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

        filter(adapter.getFilter(), "пиц");
        assertEquals(1, adapter.getCount());
        filter(adapter.getFilter(), "");
        assertEquals(2, adapter.getCount());
        assertEquals(1, filtersShown);

        adapter.setObjects(new ArrayList<>(Arrays.asList("Пицца", "Суши", "Пицца с грибами")), false);
        adapter.addObjects(3, new ArrayList<>(Arrays.asList("Роллы")), true);
        filter(adapter.getFilter(), "пиц");
        assertEquals(2, adapter.getCount());
        assertEquals(2, adapter.getDataCount());
    }
}
