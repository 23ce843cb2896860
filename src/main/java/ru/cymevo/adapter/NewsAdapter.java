/*
 * Wraps each News item in a NewsObject row through convertData, which the constructor, setNews and
 * addNews all use, so the adapter only ever builds NewsObject rows. getView reads the News back
 * from its row, formats the date once and caches it on the item, and picks the picture from pic or
 * else from the pictures JSON. Searches run through doFilter, which matches titles and sets
 * filterSet so the base filter calls onFilterSet once the result is shown.
 */
package ru.cymevo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import ru.cymevo.R;
import ru.cymevo.data.News;
import ru.cymevo.data.Picture;
import ru.cymevo.parser.PicturesParser;
import ru.cymevo.utils.DateFormatter;
import ru.cymevo.utils.PictureUtils;

/**
 * The news rows: picture, date, title and an unread mark. The rows are NewsObjects, one per news
 * item, in the order given; pages are added after them.
 */
public class NewsAdapter extends ListAdapter<ViewObject> {

    /**
     * Built once from the inflater's context and shared by all rows; getView only uses it when an
     * item has no cached dateString.
     */
    protected final DateFormatter dateFormatter;

    public static final class NewsObject extends ViewObject {
        public final News news;

        NewsObject(News news) {
            // Every NewsObject gets the same type value, the hash of its class.
            type = NewsObject.class.hashCode();
            this.news = news;
        }
    }

    public NewsAdapter(LayoutInflater inflater, ArrayList<News> news) {
        super(inflater, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.list_image_size),
                convertData(news));
        this.dateFormatter = new DateFormatter(inflater.getContext());
    }

    /**
     * Shows the news in place of the rows shown and returns the new rows.
     */
    public ArrayList<ViewObject> setNews(ArrayList<News> news) {
        // The returned list is the very list the adapter now holds, so a caller's later changes to
        // it show in the rows.
        final ArrayList<ViewObject> objects = convertData(news);
        setObjects(objects, true);
        return objects;
    }

    /**
     * Adds the news after the rows shown.
     */
    public void addNews(ArrayList<News> news) {
        // Inserting at the current count appends: with 20 rows, a page of 10 goes in at index 20
        // and leaves 30 rows.
        addObjects(getDataCount(), convertData(news), true);
    }

    /**
     * The news of the rows shown, in order.
     */
    public ArrayList<News> getItems() {
        final ArrayList<News> news = new ArrayList<>();
        for (ViewObject object : getObjects()) {
            // The cast holds for rows made by convertData.
            news.add(((NewsObject) object).news);
        }
        return news;
    }

    public int getItemsCount() {
        return getDataCount();
    }

    /**
     * The news of the row, or null outside the rows.
     */
    public News getNewsItem(int position) {
        // With 5 rows, positions 0 to 4 give news and position 5 gives null.
        if (position < 0 || position >= getDataCount()) {
            return null;
        }
        final ViewObject item = getItem(position);
        return item instanceof NewsObject ? ((NewsObject) item).news : null;
    }

    public News getItemAtPosition(int position) {
        return getNewsItem(position);
    }

    public void doFilterNews(Matcher m, List<News> originalItems, ArrayList<News> filteredItems) {
        for (News news : originalItems) {
            // reset reuses one matcher for every title, and find matches anywhere in the title; a
            // null title never matches.
            if (news.title != null && m.reset(news.title).find()) {
                filteredItems.add(news);
            }
        }
    }

    @Override
    public void doFilter(String constraint, List<ViewObject> originalItems, ArrayList<ViewObject> filteredItems) {
        final Matcher m = createMatcher(constraint);
        for (ViewObject object : originalItems) {
            final News news = ((NewsObject) object).news;
            if (news.title != null && m.reset(news.title).find()) {
                filteredItems.add(object);
            }
        }
        // Tells ListAdapter's filter to call onFilterSet after this result is published.
        filterSet = true;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final News news = getNewsItem(position);
        if (v == null) {
            v = inflater.inflate(R.layout.news_list_item, parent, false);
        }
        ((TextView) v.findViewById(R.id.item_title)).setText(news.title);
        CharSequence dateString = news.dateString;
        if (null == dateString) {
            // The formatted text is stored on the item, so it is formatted only once per item.
            dateString = dateFormatter.formatDateTime(news.date);
            news.dateString = dateString;
        }
        ((TextView) v.findViewById(R.id.item_date)).setText(dateString);
        v.findViewById(R.id.selected).setVisibility(news.unread ? View.VISIBLE : View.GONE);
        // pic wins; the pictures JSON is parsed only when pic is null or empty, and a null url is
        // left when neither gives a picture.
        String picture = null;
        if (news.pic != null && news.pic.length() != 0) {
            picture = PictureUtils.prepareUrl(news.pic, null);
        } else if (news.pictures != null && news.pictures.length() != 0) {
            final ArrayList<Picture> pictures = PicturesParser.parse(news.pictures, null, null);
            if (pictures != null && !pictures.isEmpty()) {
                picture = PicturesParser.getFirstPictureItem(v.getContext(), pictures);
            }
        }
        displayImage((ImageView) v.findViewById(R.id.item_image), picture);
        return v;
    }

    private static ArrayList<ViewObject> convertData(ArrayList<News> news) {
        final ArrayList<ViewObject> objects = new ArrayList<>();
        // A null list gives an empty one, so setObjects never receives null from here.
        if (news != null) {
            for (News item : news) {
                objects.add(new NewsObject(item));
            }
        }
        return objects;
    }
}
