package ru.cymevo.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import ru.cymevo.adapter.ListAdapter;

/**
 * A screen with one list and a search panel over it: the text typed filters the list's adapter.
 */
public abstract class SearchableListFragment extends SearchableFragment {

    protected ListAdapter<?> adapter;

    /**
     * Makes the search field in the panel filter the adapter set at the time of each change.
     */
    protected void initSearchPanel(View searchPanel) {
        final EditText searchEdit = createSearchPanel(searchPanel);
        if (searchEdit == null) {
            return;
        }
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onQueryTextChange(s.toString());
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
