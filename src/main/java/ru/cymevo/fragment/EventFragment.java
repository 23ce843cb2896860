/*
 * Shows one event. setData must run before the view is made, and createView fills the layout only
 * when an event is set. The date line comes from Action's own formatting for promotions. For other
 * events it shows the start, followed by the latest schedule date when that is later. The schedule
 * field is parsed as a JSON array of periods, one per line. The pictures field supplies the top
 * image and the gallery. The share button works only when an event is set.
 */
package ru.cymevo.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Action;
import ru.cymevo.data.Event;
import ru.cymevo.data.Picture;
import ru.cymevo.parser.PicturesParser;
import ru.cymevo.utils.DateFormatter;
import ru.cymevo.utils.EventHelper;

/**
 * One event or promotion: picture, title, dates and schedule, address, description, its photos
 * and videos, and a share button.
 */
public class EventFragment extends BaseFragment implements View.OnClickListener {
    public static final String NAME = "EventFragment";

    private Event item;
    private CharSequence title;
    /**
     * When true, the event is cast to Action, so it must then be an Action instance.
     */
    private boolean isAction;

    public void setData(Event event, CharSequence title, boolean isAction, String searchContext) {
        this.item = event;
        this.title = title;
        this.isAction = isAction;
        this.searchContext = searchContext;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event_fragment, container, false);
        LinearLayout root = (LinearLayout) v.findViewById(R.id.linear);
        if (item != null) {
            init(root);
        }
        // Wired even without an event; onClick checks for one.
        root.findViewById(R.id.item_share).setOnClickListener(this);
        return v;
    }

    private void init(LinearLayout root) {
        final DateFormatter formatter = new DateFormatter(root.getContext());
        ((TextView) root.findViewById(R.id.item_title)).setText(item.title);
        CharSequence date;
        if (isAction) {
            date = Action.getDateString((Action) item, root.getContext(), formatter, true);
        } else {
            // Example: with a start of 1000 and a returned 1000, only one date is shown; with a
            // returned 5000, the line reads "start - last".
            long last = EventHelper.getMaxScheduleDate(item.schedule, item.date);
            date = last > item.date ? formatter.formatDateTime(item.date) + " - " + formatter.formatDateTime(last)
                    : formatter.formatDateTime(item.date);
        }
        ((TextView) root.findViewById(R.id.item_date)).setText(date);
        // setText only hides empty fields and never shows them again, which works because the
        // layout is inflated anew on each createView.
        setText(root, R.id.schedule, getSchedule(formatter));
        setText(root, R.id.item_address, item.address);
        setText(root, R.id.item_text, item.info);

        ArrayList<Picture> pictures = null;
        if (!TextUtils.isEmpty(item.pictures)) {
            pictures = PicturesParser.parse(item.pictures, null, null);
        }
        final ImageView image = (ImageView) root.findViewById(R.id.item_image);
        // The first picture's address fills the top image; without one, the cover drawable is
        // used.
        String picture = pictures != null && !pictures.isEmpty()
                ? PicturesParser.getFirstPictureItem(root.getContext(), pictures) : null;
        if (!TextUtils.isEmpty(picture)) {
            ((_Application) root.getContext().getApplicationContext()).getImageLoader().displayImage(picture, image);
        } else {
            image.setImageResource(R.drawable.cover);
        }
        if (pictures != null && !pictures.isEmpty()) {
            root.findViewById(R.id.gallery_title).setVisibility(View.VISIBLE);
            new GalleryViewHelper(this, item).addPicturesAndVideos(root, pictures);
        }
    }

    /**
     * The schedule's periods, one a line: a day, or "from - to".
     */
    private CharSequence getSchedule(DateFormatter formatter) {
        if (TextUtils.isEmpty(item.schedule)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each period's date_from and date_to are scaled by 1000: a date_from of 5 gives 5000.
        // Malformed JSON, a non-array or a missing key stops parsing, but the periods already
        // appended are kept.
        try {
            JsonArray array = new JsonParser().parse(item.schedule).getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject period = element.getAsJsonObject();
                long from = period.getAsJsonPrimitive("date_from").getAsLong() * 1000L;
                long to = period.getAsJsonPrimitive("date_to").getAsLong() * 1000L;
                // The newline goes only between periods, never before the first.
                if (sb.length() != 0) {
                    sb.append('\n');
                }
                sb.append(formatter.formatDateTime(from));
                // A period whose end is not after its start shows a single date.
                if (to > from) {
                    sb.append(" - ").append(formatter.formatDateTime(to));
                }
            }
        } catch (RuntimeException e) {
            // an unreadable schedule is not shown
        }
        // An empty result becomes null, so setText hides the schedule view.
        return sb.length() != 0 ? sb : null;
    }

    private static void setText(View root, int id, CharSequence text) {
        TextView view = (TextView) root.findViewById(id);
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        // Sharing needs an event to build the link from.
        if (R.id.item_share == v.getId() && item != null) {
            ShareHelper.shareLink(getActivity(), v, item);
        }
    }
}
