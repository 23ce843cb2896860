package ru.beldelix;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ArrayAdapter whose lists and filtering are open to subclasses. mObjects is the list shown;
 * mOriginalValues is the full list that filtering runs over: a subclass may set it, otherwise the
 * first filtering takes a copy of mObjects. The filter runs resetFilter for an empty text and
 * applyFilter otherwise, on the filter's worker thread; the list it returns is shown on the UI
 * thread. Subclasses make the rows.
 */
public abstract class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {

    protected final Context mContext;
    protected ArrayList<T> mObjects;
    protected ArrayList<T> mOriginalValues;
    protected boolean filterSet;
    protected Filter mFilter;

    /**
     * The resource is not used: the subclasses make their rows themselves.
     */
    public FilterableArrayAdapter(Context context, int resource, ArrayList<T> objects) {
        mContext = context;
        mObjects = objects;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects != null ? mObjects.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isFilterSet() {
        return filterSet;
    }

    /**
     * Shows the list; null shows an empty one. The full list the filter uses stays as it is.
     */
    public void setObjects(ArrayList<T> objects) {
        mObjects = objects != null ? objects : new ArrayList<T>();
        notifyDataSetChanged();
    }

    /**
     * Returns the full list to show again; it does not show it.
     */
    public ArrayList<T> resetFilter() {
        final ArrayList<T> list = mOriginalValues != null ? mOriginalValues : mObjects;
        onClearFilter(list);
        filterSet = false;
        return list;
    }

    /**
     * Returns the items of the full list that doFilter keeps for the text.
     */
    public ArrayList<T> applyFilter(CharSequence prefix) {
        if (mOriginalValues == null) {
            mOriginalValues = new ArrayList<T>(mObjects);
        }
        final ArrayList<T> filtered = new ArrayList<T>();
        doFilter(prefix.toString(), mOriginalValues, filtered);
        return filtered;
    }

    /**
     * Keeps the items whose text (toString) contains the prefix, in any case.
     */
    public void doFilter(String prefix, List<T> full, ArrayList<T> filtered) {
        final Matcher m = createMatcher(prefix);
        for (T item : full) {
            final String text = item.toString();
            if (text != null && m.reset(text).find()) {
                filtered.add(item);
            }
        }
        filterSet = true;
    }

    /**
     * The filter is being cleared; the list is the one shown again.
     */
    protected void onClearFilter(ArrayList<T> list) {
    }

    /**
     * A matcher for the text as typed, in any case; reset it on each string and call find.
     */
    protected Matcher createMatcher(String prefix) {
        return Pattern.compile(Pattern.quote(prefix), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher("");
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    protected class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            final ArrayList<T> list = prefix == null || prefix.length() == 0 ? resetFilter() : applyFilter(prefix);
            final FilterResults results = new FilterResults();
            results.values = list;
            results.count = list != null ? list.size() : 0;
            return results;
        }

        /**
         * Shows the list found; none (null) leaves the list shown as it is.
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence prefix, FilterResults results) {
            if (results.values != null) {
                mObjects = (ArrayList<T>) results.values;
            }
            notifyDataSetChanged();
        }
    }
}
