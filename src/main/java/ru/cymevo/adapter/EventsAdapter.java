/*
 * Turns a list of events into a dated list. Each event is expanded into one row per day it runs,
 * within a window from the start of today to 90 days later. Rows are sorted with promoted events
 * first and then by time, and a date header row is inserted before any event not within a day of
 * the last header's day. Rows are EventView or DateView objects, and getItemViewType,
 * getObjectView and isEnabled dispatch on which kind a position holds. Each per-day row holds a
 * reflective copy of the event with its own date. Event rows cache their formatted date and avatar
 * URL back onto the Event. Title filtering uses the base class's matcher and drops date headers.
 */
package ru.cymevo.adapter;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import ru.cymevo.R;
import ru.cymevo.data.Event;
import ru.cymevo.data.Picture;
import ru.cymevo.parser.PicturesParser;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.DateFormatter;
import ru.cymevo.utils.DateUtils;
import ru.cymevo.utils.GlobalContext;

public class EventsAdapter extends ListAdapter<ViewObject> {

    protected final LayoutInflater inflater;
    protected final DateFormatter dateFormatter;

    /**
     * Row kinds as returned by getItemViewType; 0 is returned for any other object.
     */
    static class ViewType {
        static final int DateView = 1;
        static final int EventView = 2;
    }

    public static final class EventView extends ViewObject {
        public Event m_event;
        public CharSequence dateString;

        /**
         * type is set from the class hash code, so all event rows share one value.
         */
        EventView(Event event) {
            type = EventView.class.hashCode();
            this.m_event = event;
        }
    }

    private static final class DateView extends ViewObject {
        /**
         * UTC time of the event that caused this header, in milliseconds.
         */
        long m_date;

        DateView(long date) {
            type = DateView.class.hashCode();
            m_date = date;
        }
    }

    /**
     * Returns null for header rows, which isEnabled relies on to make headers unclickable.
     */
    public Event getEventItem(int position) {
        ViewObject item = super.getItem(position);
        if (item instanceof EventsAdapter.EventView) {
            return ((EventView)item).m_event;
        }
        return null;
    }

    public EventsAdapter(LayoutInflater inflater, ArrayList<Event> objects) {
        super(inflater, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.
                list_image_size), convertData(objects, false));
        this.inflater = inflater;
        this.dateFormatter = new DateFormatter(inflater.getContext());
    }

    public void setEvents(ArrayList<Event> objects, boolean justForMap) {
        super.setObjects(convertData(objects, justForMap));
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.EventView + 1;
    }

    @Override
    public int getItemViewType(int position) {
        final Object item = this.getItem(position);

        int viewType = 0;
        if (item instanceof  DateView) {
            viewType = ViewType.DateView;
        } else if (item instanceof EventView) {
            viewType = ViewType.EventView;
        }

        return viewType;
    }

    @Override
    public boolean isEnabled(int position) {
        return this.getEventItem(position) != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object item = this.getItem(position);
        return getObjectView(item, convertView, parent);
    }

    /**
     * Unlike doFilter, this keeps every matching event, duplicates included; find() lets the
     * pattern match anywhere in the title.
     */
    public void doFilterEvents(Matcher m, List<Event> originalItems, ArrayList<Event> filteredItems) {
        for (Event event: originalItems) {
            m.reset(event.title);
            if (m.find()) {
                filteredItems.add(event);
            }
        }
    }

    /**
     * Adds object only if no EventView already in the list has the same event id, so an event
     * expanded into several days appears once in filtered results. Every element is cast to
     * EventView, which holds because doFilter never adds date headers.
     */
    private void addFilterValue(List<ViewObject> list, Event event, ViewObject object) {
        final long eventId = event.id;
        boolean countered = false;
        for (ViewObject viewObject: list) {
            final EventView eventViewObject = (EventView) viewObject;
            if (eventViewObject.m_event.id == eventId) {
                countered = true;
                break;
            }
        }
        if (!countered) {
            list.add(object);
        }
    }

    @Override
    public void doFilter(String constraint, List<ViewObject> originalItems, ArrayList<ViewObject>
            filteredItems) {
        // Date headers are skipped, so a filtered list has no headers.
        final Matcher m = createMatcher(constraint);
        for (ViewObject object: originalItems) {
            if (object instanceof DateView) {
                continue;
            }
            final EventView eventViewObject = (EventView) object;
            final Event event = eventViewObject.m_event;
            m.reset(event.title);
            if (m.find()) {
                this.addFilterValue(filteredItems, event, object);
            }
        }
        filterSet = true;
    }

    protected View getObjectView(Object object, View view, ViewGroup parent) {
        if (object instanceof EventView) {
            return getEventView(((EventView) object).m_event, view, parent);
        }
        if (object instanceof DateView) {
            return getDateView(((DateView) object).m_date, view, parent);
        }
        return null;
    }

    public View getEventView(Event event, View v, ViewGroup parent) {

        TextView tvDate;
        ViewHolder holder;
        if (v == null) {
            v = this.inflater.inflate(R.layout.events_list_item_150, parent, false);
            TextView tvTitle = (TextView) v.findViewById(R.id.event_title);
            tvDate = (TextView) v.findViewById(R.id.event_date);
            holder = new ViewHolder(tvTitle, tvDate,
                    (TextView) v.findViewById(R.id.event_address),
                    (ImageView) v.findViewById(R.id.image));
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
            tvDate = holder.date;
        }
        // Visibility is set on every bind, so a recycled row follows the event it shows.
        tvDate.setVisibility(0 == event.date ? View.GONE : View.VISIBLE);

        holder.title.setText(event.title);
        holder.address.setText(event.address);
        // The formatted date is cached on the event, so each event is formatted only once.
        CharSequence dateString = event.dateString;
        if (null == dateString) {
            dateString = this.dateFormatter.formatDateTime(event.date);
            event.dateString = dateString;
        }
        if (dateString != null && dateString.length() != 0) {
            tvDate.setText(dateString);
        }

        // The avatar URL is derived once from the pictures JSON and stored on the event; an empty
        // string records that no picture was found, so parsing is not repeated. With no pictures
        // field the avatar stays null and this check runs again on each bind.
        String pictureItem = event.avatar;
        if (null == pictureItem) {
            final String image = event.pictures;
            if (image != null && image.length() != 0) {
                ArrayList<Picture> pictures = PicturesParser.parse(image, null, null);
                if (pictures != null && !pictures.isEmpty()) {
                    pictureItem = PicturesParser.getFirstPictureItem(tvDate.getContext(), pictures);
                }
                if (null == pictureItem) {
                    pictureItem = "";
                }
                event.avatar = pictureItem;
            }
        }
        displayImage(holder.icon, pictureItem);

        // The gradient is only created when the row has no background yet, and it is removed for
        // events without highlight, because recycled rows may still carry one from a highlighted
        // event.
        if (event.highlight) {
            if (v.getBackground() == null) {
                final Resources res = v.getResources();
                v.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{res.getColor(R.color.color_highlighted_start),
                        res.getColor(R.color.color_highlighted_end)}));
            }
        } else if (v.getBackground() != null) {
            v.setBackgroundDrawable(null);
        }
        return v;
    }

    protected View getDateView(long date, View v, ViewGroup parent) {
        if (v == null) {
            v = this.inflater.inflate(R.layout.date_header, parent, false);
            // A header's only changing view is its title, so that TextView itself is stored as the
            // tag instead of a holder.
            v.setTag(v.findViewById(R.id.title));
        }
        CharSequence dateString = this.dateFormatter.formatDate(date);
        if (dateString.length() > 0) {
            ((TextView) v.getTag()).setText(dateString);
        }
        return v;
    }

    /**
     * Empty or null input gives an empty list, so the adapter never holds null.
     */
    private static ArrayList<ViewObject> convertData(ArrayList<Event> items, boolean justForMap) {
        if (items == null || items.size() == 0) {
            return new ArrayList<ViewObject>();
        }
        long compareDate = System.currentTimeMillis();
        final ArrayList<ViewObject> objects = new ArrayList<ViewObject>((items.size() * 3) / 2);

        // start is midnight of the current day in server time, converted back to UTC; e.g. a
        // server time of 1,000,100,000 ms aligns to 950,400,000 (11 whole days).
        final long start = DateUtils.serverTimeUtc(alignDate(DateUtils.utcToServerTime(compareDate)));
        // 90 days ahead
        final long finish = start + 7776000000L;

        // add all events to objects list
        for (Event event: items) {
            if (event == null) {
                continue;
            }
            addEvent(event, start, finish, objects, justForMap);
        }

        // sort items by promoted (first) and date (second)
        Collections.sort(objects, new Comparator<ViewObject>() {
            public int compare(ViewObject o1, ViewObject o2) {
                Event e1 = ((EventView) o1).m_event;
                Event e2 = ((EventView) o2).m_event;
                if (e1.promoted < e2.promoted) {
                    return 1;
                } else if (e1.promoted > e2.promoted) {
                    return -1;
                }

                if (e1.date < e2.date) {
                    return -1;
                } else if (e1.date > e2.date) {
                    return 1;
                }

                return 0;
            }
        });

        // add date objects to list
        long lastDate = 0;
        // i is the current element's position and index the position of the last inserted header.
        // An event within one day after lastDate (the day start of the last header) needs no
        // header. Otherwise a DateView goes in front of it, lastDate becomes that event's day
        // start, and the iterator is rebuilt, since adding to an ArrayList while iterating it
        // throws ConcurrentModificationException. After a restart i counts from 0 again and
        // elements up to index are passed over. E.g. events at day D 10:00, D 15:00 and D+1 09:00
        // get headers before the first and the third.
        int index = -1;
        int i = 0;
        Iterator<ViewObject> it = objects.iterator();
        while(it.hasNext()) {
            ViewObject object = it.next();
            if (i > index) {
                EventView eventViewObject = (EventView)object;
                // Promoted events come first, so dates do not rise through the whole list, and an
                // earlier day that follows a promoted run gets a header of its own again.
                if (DateUtils.utcToServerTime(eventViewObject.m_event.date) >= lastDate
                        && 86400000L > DateUtils.utcToServerTime(eventViewObject.m_event.date) -
                        lastDate) {
                    i++;
                    continue;
                }
                objects.add(i, new DateView(eventViewObject.m_event.date));
                lastDate = alignDate(DateUtils.utcToServerTime(eventViewObject.m_event.date));
                index = i;
                i = -1;
                it = objects.iterator();
            }
            i++;
        }

        return objects;
    }

    /**
     * Rounds down to a whole day, e.g. 90,000,000 becomes 86,400,000; Java integer division makes
     * negative values round toward zero.
     */
    private static long alignDate(long date) {
        return  (date / 86400000L) * 86400000L;
    }

    private static void addEvent(final Event event, final long start, final long finish,
                                 final ArrayList<ViewObject> objects,
                                 final boolean justForMap) {
        if (event == null) {
            return;
        }
        // One row per scheduled day, each holding a clone whose date is that day. If cloning
        // fails, the original event is added with its own date unchanged. justForMap stops after
        // the first day, so each event then yields at most one row.
        final ArrayList<Long> schedules = getEventSchedule(event, start, finish);
        for (long date: schedules) {
            Event eventClone = (Event)cloneObject(event);
            if (eventClone != null) {
                eventClone.date = date;
                objects.add(new EventsAdapter.EventView(eventClone));
            }
            else {
                objects.add(new EventsAdapter.EventView(event));
            }
            if (justForMap) {
                break;
            }
        }
    }

    /**
     * schedule is a JSON array of objects whose date_from and date_to are in seconds. Each entry
     * is expanded in one-day steps from date_from, keeping only times between start and finish.
     * E.g. date_from 100 and date_to 172,900 give 100,000, 86,500,000 and 172,900,000 ms, for
     * those that fall in range.
     */
    private static ArrayList<Long> getEventSchedule(Event event, long start, long finish) {
        final ArrayList<Long> schedules = new ArrayList<Long>();
        if (event.schedule != null && !event.schedule.isEmpty()) {
            try {
                final JsonArray jsonArray = new JsonParser().parse(event.schedule).getAsJsonArray();
                final Iterator<JsonElement> iterator = jsonArray.iterator();
                while (iterator.hasNext()) {
                    try {
                        final JsonObject entity = iterator.next().getAsJsonObject();
                        final long dateFrom = entity.getAsJsonPrimitive("date_from").getAsLong();
                        final long dateTo = entity.getAsJsonPrimitive("date_to").getAsLong();

                        for (long i = dateFrom * 1000L; i <= dateTo * 1000L; i += 86400000L) {
                            if (start <= i && i <= finish) {
                                schedules.add(i);
                            }
                        }
                    } catch (NumberFormatException e) {
                        // nothing to do
                    } catch (IllegalStateException e) {
                        // nothing to do
                    }
                }
            } catch (IllegalStateException e) {
                //nothing to do
            }
        }

        // if no schedule was generated, just try to check event is inside range
        if (schedules.isEmpty() && start <= event.date && event.date <= finish) {
            schedules.add(event.date);
        }

        return schedules;
    }

    /**
     * Deep copy
     */
    private static Object cloneObject(Object obj) {
        // Needs a no-argument constructor. Walks the class and its superclasses up to Object. Null
        // and final fields keep what the constructor set. Primitives, Strings, Booleans and types
        // whose direct superclass is Number are copied as they are. A field pointing to obj itself
        // is pointed at the clone, and any other value is cloned recursively.
        try {
            Object clone = obj.getClass().newInstance();
            Class<?> cls = obj.getClass();
            do {
                for (Field field : cls.getDeclaredFields()) {
                    field.setAccessible(true);
                    if(field.get(obj) == null || Modifier.isFinal(field.getModifiers())) {
                        continue;
                    }
                    if(field.getType() == null) {
                        continue;
                    }
                    if(field.getType().isPrimitive() || field.getType().equals(String.class) ||
                            field.getType().getSuperclass().equals(Number.class) || field.getType().
                            equals(Boolean.class)) {
                        field.set(clone, field.get(obj));
                    } else {
                        if(field.get(obj) == obj) {
                            field.set(clone, clone);
                        } else {
                            field.set(clone, cloneObject(field.get(obj)));
                        }
                    }
                }
            }
            while (null != (cls = cls.getSuperclass()) && cls != Object.class);
            return clone;
        }
        catch (Exception e) {
            // A reflection failure is reported to the tracker and gives null, which addEvent
            // handles by adding the original event.
            TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(GlobalContext.getApplication()),
                    e, false);
            return null;
        }
    }

    /**
     * Widgets of one event row, found once and stored as that view's tag.
     */
    protected static final class ViewHolder {
        public final TextView title;
        public final TextView date;
        public final TextView address;
        public final ImageView icon;

        public ViewHolder(TextView title, TextView date, TextView address, ImageView icon) {
            this.title = title;
            this.address = address;
            this.date = date;
            this.icon = icon;
        }
    }
}
