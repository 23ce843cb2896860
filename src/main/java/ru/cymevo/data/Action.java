/*
 * Event subclass of type Actions that adds an end date and a lifetime type, and turns an action's
 * dates into display text. The full constructor packs a phone array into one comma-joined string
 * and leaves site null. getDateString picks a wording by which of date and date_end are set and
 * below the unlimited threshold, taking the wording from the Context's string resources and the
 * dates from the given DateFormatter.
 */
package ru.cymevo.data;

import android.content.Context;

import java.io.File;

import ru.cymevo.R;
import ru.cymevo.utils.DateFormatter;

public class Action extends Event {
    public long date_end;
    public int life_time_type;

    public Action() {
        super(EntityType.Actions);
    }
    public Action(String title_, String info_, String address_, String[] phones_, String latitude_,
            String longitude_, long date_, long date_end_, File[] pictures_) {
        super(EntityType.Actions);

        title = title_;
        info = info_;
        address = address_;
        phones = getPhonesString(phones_);
        site = null;
        latitude = latitude_;
        longitude = longitude_;
        date = date_;
        date_end = date_end_;
        pics = pictures_;
    }

    /**
     * Joins non-null, non-empty phones with commas and drops the trailing comma: {"1", "", null,
     * "2"} gives "1,2", while a null or all-empty array gives "".
     */
    private static String getPhonesString(String[] phones_) {
    	final StringBuilder sb = new StringBuilder();
    	if(null != phones_) {
    	    for(String phone : phones_) {
    	    	if(null != phone && 0 < phone.length()) {
        	    	sb.append(phone);
        	    	sb.append(',');
    	    	}
    	    }
    	    final int nLen = sb.length();
    	    if(0 < nLen)
    		    sb.setLength(nLen - 1);
    	}
    	return sb.toString();
    }
    // dates at or beyond 4600000000000L are treated as unlimited
    public static CharSequence getDateString(Action action, Context context, DateFormatter dateFormatter, boolean bShowTime) {
        // Only lifetime type 2 gets range wording; any other type, or a type-2 action whose dates
        // match no branch (such as date 0 with date_end at or past the threshold), falls through
        // to formatting date alone on the last line.
        if(2 == action.life_time_type) {
            if( (4600000000000L <= action.date_end) && (4600000000000L <= action.date) ) {
                // neither start nor end limited
                return context.getText(R.string.action_infinite);
            } else if( (0 != action.date_end) && (0 != action.date) && (4600000000000L > action.date_end) && (4600000000000L > action.date) ) {
                // start date .. end date
                StringBuilder sb = new StringBuilder();
                if(bShowTime)
                    sb.append(dateFormatter.formatDateTime(action.date));
                else
                	sb.append(dateFormatter.formatDate(action.date));
                sb.append(" - ");
                if(bShowTime)
                    sb.append(dateFormatter.formatDateTime(action.date_end));
                else
                	sb.append(dateFormatter.formatDate(action.date_end));
                return sb;
            } else if( (0 != action.date) && (4600000000000L > action.date) ) {
                // from start date
                StringBuilder sb = new StringBuilder();
                sb.append(context.getText(R.string.action_since)); sb.append(' ');
                // With date 1000 and date_end 4600000000000, the first two branches fail and this
                // one yields the since-text, a space and the formatted start date.
                long date2use = action.date;
                if(bShowTime)
                    sb.append(dateFormatter.formatDateTime(date2use));
                else
                	sb.append(dateFormatter.formatDate(date2use));

                return sb;
            } else if( (0 != action.date_end) && (4600000000000L > action.date_end) ) {
                // to end date
                StringBuilder sb = new StringBuilder();
                sb.append(context.getText(R.string.action_before)); sb.append(' ');
                if(bShowTime)
                    sb.append(dateFormatter.formatDateTime(action.date_end));
                else
                	sb.append(dateFormatter.formatDate(action.date_end));
                return sb;
            }
        }
        return bShowTime ? dateFormatter.formatDateTime(action.date) : dateFormatter.formatDate(action.date);
    }
}
