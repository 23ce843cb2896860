package ru.cymevo.adapter;

import android.view.LayoutInflater;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

import ru.beldelix.FilterableArrayAdapter;
import ru.cymevo._Application;

/**
 * Base of the app's paged lists: a filterable list with the inflater, pictures loaded at the
 * list's image size, and pages added in place. A search filters a copy of the list taken when it
 * starts; clearing it shows that copy again and drops it, so a search after more pages came in
 * runs over them too.
 */
public abstract class ListAdapter<T> extends FilterableArrayAdapter<T> {

    protected final LayoutInflater inflater;
    protected ImageLoader imageLoader;
    /**
     * Options for displayImage, made on its first use.
     */
    protected DisplayImageOptions displayOptions;
    private final ImageSize imageSize;

    public ListAdapter(LayoutInflater inflater, int imageSize, ArrayList<T> objects) {
        super(inflater.getContext(), 0, objects);
        this.inflater = inflater;
        this.imageSize = new ImageSize(imageSize, imageSize);
        imageLoader = ((_Application) mContext.getApplicationContext()).getImageLoader();
        mFilter = new ArrayFilter() {
            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                super.publishResults(prefix, results);
                if (filterSet) {
                    onFilterSet();
                }
            }
        };
    }

    /**
     * A filter's result is shown.
     */
    protected void onFilterSet() {
    }

    @Override
    public ArrayList<T> resetFilter() {
        final ArrayList<T> list = super.resetFilter();
        mOriginalValues = null;
        return list;
    }

    public ArrayList<T> getObjects() {
        return mObjects;
    }

    /**
     * The number of items held, which is what the pages count.
     */
    public int getDataCount() {
        return mObjects != null ? mObjects.size() : 0;
    }

    /**
     * Raw, as the search screen empties its lists with lists of the items they are made from
     * (MainFragment.resetAdapters). A subclass that must see each new list overrides the
     * two-argument form, which this one calls.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setObjects(ArrayList objects) {
        setObjects(objects, true);
    }

    public void setObjects(ArrayList<T> objects, boolean notify) {
        mObjects = objects != null ? objects : new ArrayList<T>();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts a page at index: 0 puts it before the rows shown, the count after them.
     */
    public void addObjects(int index, ArrayList<T> objects, boolean notify) {
        mObjects.addAll(index, objects);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void add(T object) {
        mObjects.add(object);
        notifyDataSetChanged();
    }

    /**
     * Loads the picture at the list's image size; an empty url shows the options' empty picture.
     */
    protected void displayImage(ImageView imageView, String url) {
        if (displayOptions == null) {
            displayOptions = ((_Application) mContext.getApplicationContext()).generateDefaultImageOptionsBuilder()
                    .build();
        }
        imageLoader.displayImage(url, new ImageViewAware(imageView), displayOptions, imageSize, null, null);
    }
}
