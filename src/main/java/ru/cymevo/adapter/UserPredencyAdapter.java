/*
 * Shows a fixed array of precedency entries; each row has an icon, a name, and a check mark that
 * follows the entry's checked flag. setItemChecked flips that flag in the array itself and
 * refreshes the list. So the array passed in carries the selection state, and the caller can read
 * it back.
 */
package ru.cymevo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cymevo.R;
import ru.cymevo.data.UserPrecedency;

public class UserPredencyAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final UserPrecedency[] values;
	
	public UserPredencyAdapter(LayoutInflater inflater, UserPrecedency[] values){
		this.inflater = inflater;
		this.values = values;
	}
	
	@Override
	public int getCount() {
		return values.length;
	}

	@Override
	public Object getItem(int position) {
		return values[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids are array positions, and a Java array cannot change length, so the ids stay stable.
		return position;
	}

    @Override
    public boolean hasStableIds() {
        return true;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final UserPrecedency precedency = values[position];
		
		ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_category, parent, false);
            holder = new ViewHolder((TextView)convertView.findViewById(R.id.precedency_title), (ImageView)convertView.findViewById(R.id.precedency_icon), (ImageView)convertView.findViewById(R.id.user_precedency_item_check));
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.icon.setBackgroundResource(precedency.imageResourceId);
		holder.title.setText(precedency.name);
		// GONE when unchecked, so a reused row does not keep a previous row's check mark.
		holder.check.setVisibility(precedency.checked ? View.VISIBLE : View.GONE);

		return convertView;
	}
	
	/**
	 * Toggles rather than sets: calling it twice on the same position restores the original state,
	 * and each call redraws the list.
	 */
	public void setItemChecked(int position){
		values[position].checked = !values[position].checked;
		notifyDataSetChanged();
	}
	
	private static final class ViewHolder{
		
		public final TextView title;
		public final ImageView icon, check;
		
		public ViewHolder(TextView title, ImageView icon, ImageView check){
			this.title = title;
			this.icon = icon;
			this.check = check;
		}
	}
}
