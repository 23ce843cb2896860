/*
 * Backs a two-level expandable list of product categories: each top-level category is a group, and
 * the entries in its children list are that group's rows. The adapter holds the list passed in by
 * reference, so changing that list changes what the adapter reports. Group and row views are
 * reused through small holders stored as view tags. A group's arrow icon is shown only when the
 * category has children.
 */
package ru.cymevo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo.data.ProductCategory;

public class ProductCategoriesExpandableListAdapter extends BaseExpandableListAdapter {

    private final ArrayList<ProductCategory> categories;
    private final LayoutInflater inflater;
    
    public ProductCategoriesExpandableListAdapter(ArrayList<ProductCategory> categories, LayoutInflater inflater){
        this.categories = categories;
        this.inflater = inflater;
    }
    
    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	// A null children list counts as zero rows, so a leaf category is a group with nothing to
    	// expand.
    	ProductCategory category = categories.get(groupPosition);
    	if(category.children != null){
    		return category.children.size();
    	}
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Reads the children list without a null check, so it relies on being asked only for rows
        // that getChildrenCount reported.
        return categories.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from the category's own id, so they follow the data rather than the
        // position.
        return categories.get(groupPosition).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Row ids are the index within the group, so the first row of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final ProductCategory category = categories.get(groupPosition);
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.product_category_expandable_group_list_item, null);
            holder = new GroupViewHolder((TextView)convertView.findViewById(R.id.title), (ImageView)convertView.findViewById(R.id.explist_indicator));
            convertView.setTag(holder);
        }
        else{
            holder = (GroupViewHolder) convertView.getTag();
        }
        String title = category.title;
        ImageView indicator = holder.indicator;

        if(category.children != null &&  !category.children.isEmpty()){
            indicator.setVisibility(View.VISIBLE);
            // The indicator's tag remembers the expanded state its image was last set for. The
            // image resource is swapped only on first bind or when that state changes; for
            // example, a collapsed group keeps icon_list_arrow until it is expanded.
            final Boolean tag = (Boolean) indicator.getTag();
            if((tag == null || tag.booleanValue() != isExpanded)){ // if not equal set new image resource
                indicator.setTag(isExpanded);
                indicator.setImageResource(isExpanded ? R.drawable.icon_list_more_arrow : R.drawable.icon_list_arrow);
            }
        }
        else{
            // Hidden when the children list is null or empty; a reused view that showed an arrow
            // loses it here.
            indicator.setVisibility(View.GONE);
        }

        holder.title.setText(title);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
    	ItemViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.product_category_expandable_list_item, null);
            holder = new ItemViewHolder((TextView)convertView.findViewById(R.id.title));
            convertView.setTag(holder);
        }
        else{
        	holder = (ItemViewHolder) convertView.getTag();
        }
    	
        // The row text is whatever toString returns for the child entry.
        String title = getChild(groupPosition, childPosition).toString();

        holder.title.setText(title);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
    
    /**
     * Holds the group row's title and arrow so reused views skip findViewById.
     */
    protected static final class GroupViewHolder{
    	public final TextView title;
    	public final ImageView indicator;

    	public GroupViewHolder(TextView title, ImageView indicator){
    		this.title = title;
    		this.indicator = indicator;
    	}
    }
    
    protected static final class ItemViewHolder{
    	public final TextView title;

    	public ItemViewHolder(TextView title){
    		this.title = title;
    	}
    }
}
