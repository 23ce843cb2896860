/*
 * Binds actions to list rows that show a title, an address, a formatted date and a picture, with
 * highlighted actions drawn on a gradient background. The list is copied and sorted once in the
 * constructor, and rows reuse inflated views through a holder kept in the view tag. Date strings
 * and avatar URLs are computed on first display and cached on the Action objects, so later
 * bindings of the same item skip the formatting and parsing.
 */
package ru.cymevo.adapter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.cymevo.R;
import ru.cymevo.data.Action;
import ru.cymevo.data.Picture;
import ru.cymevo.parser.PicturesParser;
import ru.cymevo.utils.DateFormatter;

public class ActionsAdapter150 extends ListAdapter<Action> {
	protected final LayoutInflater inflater;
	protected final DateFormatter dateFormatter;
	
	public ActionsAdapter150(LayoutInflater inflater, ArrayList<Action> actions) {
		// The superclass receives the sorted copy from convertData together with the list image
		// size read from the dimension resources.
		super(inflater, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.list_image_size), convertData(actions));
		this.inflater = inflater;
		this.dateFormatter = new DateFormatter(inflater.getContext());
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		Action action = getItem(position);
		return getEventView(action, convertView, parent);
	}
	
	public View getEventView(Action action, View convertView, ViewGroup parent){
		final ViewHolder holder;
		View view;
		TextView date;
		
		if (convertView == null) {
			view = inflater.inflate(R.layout.actions_list_item_150, parent, false);
			date = (TextView) view.findViewById(R.id.actions_list_item_150_action_date);
			holder = new ViewHolder((TextView) view.findViewById(R.id.actions_list_item_150_action_title), 
					date,
					(TextView) view.findViewById(R.id.actions_list_item_150_action_address),
					(ImageView) view.findViewById(R.id.actions_list_item_150_action_image));
			if (0 == action.date) {
				date.setVisibility(View.GONE);
			}
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
			date = holder.date;
		}
		// A date of zero means no date, and the row hides its date field. The visibility is set on
		// every bind because a recycled row may come from an item with the opposite case.
		date.setVisibility(0 == action.date ? View.GONE : View.VISIBLE);
		holder.title.setText(action.title);
		holder.address.setText(action.address);
		
		CharSequence dateString = action.dateString;
		if (dateString == null) {
			dateString = Action.getDateString(action, inflater.getContext(), dateFormatter, false);
			action.dateString = dateString;
		}
		
		if (dateString != null && dateString.length() != 0) {
			date.setText(dateString);
		} else {
			date.setText("");
		}

		String avatar = action.avatar;
		// When pictures exist but yield no first picture, an empty string is cached so the parsing
		// is not repeated. With no pictures at all, the avatar stays null and this check runs
		// again on the next bind.
		if (avatar == null) {
			final String pictures = action.pictures;
			if (pictures != null && pictures.length() != 0) {
				final ArrayList<Picture> items = PicturesParser.parse(pictures, null, null);
				if (items != null && !items.isEmpty()) {
					avatar = PicturesParser.getFirstPictureItem(date.getContext(), items);
				}
				if (avatar == null) {
					avatar = "";
				}
				action.avatar = avatar;
			}
		}
		
		displayImage(holder.icon, avatar);

		if (action.highlight) {
			final Drawable background = view.getBackground(); 
			// Recycled rows keep their background, so the gradient is created only when none is
			// set, and it is cleared for rows that are not highlighted.
			if (background == null) {
				final Resources resources = view.getResources();
				view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TL_BR, 
						new int[] { resources.getColor(R.color.color_highlighted_start), 
						   			resources.getColor(R.color.color_highlighted_end) }));
			}
		} else {
			if (view.getBackground() != null) {
				view.setBackgroundDrawable(null);
			}
		}

		return view;
	}
	
	private static ArrayList<Action> convertData(ArrayList<Action> actions) {
		final ArrayList<Action> result = new ArrayList<Action>();
		// Sorting a copy leaves the caller's list in its original order.
		result.addAll(actions);
		// Higher promoted values come first, and ties are broken by ascending date. For example,
		// promoted 2 precedes promoted 1, and among equal promoted values a date of 100 precedes
		// 200.
		Collections.sort(result, new Comparator<Action>() {
			@Override
			public int compare(Action obj1, Action obj2) {
				if (obj1.promoted < obj2.promoted) {
					return 1;
				}
				if (obj1.promoted > obj2.promoted) {
					return -1;
				}
				if (obj1.date < obj2.date) {
					return -1;
				}
				if (obj1.date > obj2.date) {
					return 1;
				}
				return 0;
			}
		});
		return result;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override 
	public boolean hasStableIds() {
		return true;
	}
	
	protected static final class ViewHolder {
		public final TextView title, date, address;
		public final ImageView icon;
		
		public ViewHolder(final TextView title, final TextView date, final TextView address, final ImageView icon) {
			super();
			this.title = title;
			this.date = date;
			this.address = address;
			this.icon = icon;
		}
	}
}
