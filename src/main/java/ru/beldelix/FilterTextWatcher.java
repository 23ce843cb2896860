package ru.beldelix;

import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;

/**
 * Filters by the text as it is typed: each change is told to the listener and filtered; the
 * clear view shows while there is text, and a click on it empties the field.
 */
public class FilterTextWatcher implements TextWatcher {

    protected final Filter filter;
    protected final EditText editText;
    protected final View clearView;
    protected final SearchView.OnQueryTextListener onQueryTextListener;

    public FilterTextWatcher(Filter filter, final EditText editText, View clearView, SearchView.OnQueryTextListener listener) {
        this.filter = filter;
        this.editText = editText;
        this.clearView = clearView;
        this.onQueryTextListener = listener;
        if (clearView != null) {
            clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.getText().clear();
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (onQueryTextListener != null) {
            onQueryTextListener.onQueryTextChange(s != null ? s.toString() : null);
        }
        if (clearView != null) {
            clearView.setVisibility(s != null && s.length() != 0 ? View.VISIBLE : View.GONE);
        }
        filter.filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
