/*
 * Renders categories as list rows of three kinds: top-level categories, sub-categories with an
 * image, and sub-categories without one. getView inflates a layout for the row's kind and caches
 * its views in a holder kept in the row's tag. Images go to the application's ImageLoader, which
 * is fetched on the first row that needs an image. A top-level image string that does not start
 * with "http" is treated as a drawable resource name. The resolved resource id is written back
 * into the Category so the lookup runs once per category.
 */
package ru.cymevo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Category;
import ru.beldelix.FilterableArrayAdapter;

/**
 * Row kinds from getItemViewType are 0 for top-level, 1 for a sub-category without an image and 2
 * for a sub-category with one; getView picks its layout by the same tests, so a recycled row
 * always has the views its holder expects.
 */
public class CategoriesAdapter extends FilterableArrayAdapter<Category>
{
	private static final String http = "http";
	private static final String drawable = "drawable://";
	private static final String empty = "";
	private static final String icon_category = "icon_category_";
	
	private final LayoutInflater inflater;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	private String packageName;
	private Resources resources;
	
	public CategoriesAdapter(LayoutInflater inflater, ArrayList<Category> categories)
	{
		super(inflater.getContext(), 0, categories);
		this.inflater = inflater;
	}

	@Override
	public int getViewTypeCount()
	{
		// 1. топовые категории
		// 2. подкатегории с картинками
		// 3. подкатегории без картинок
		return 3;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		Category category = getItem(position);
		// A top-level category is any with parent_id 0, and it gets type 0 whether or not it has
		// an image.
		if (0L == category.parent_id)
			return 0;
		String picture = category.picture;
		// Both picture and image are tested to match getView, which falls back from image to
		// picture; e.g. image "" and picture "x" still give type 2.
		if (picture != null && picture.length() != 0)
			return 2;
		String image = category.image;
		if (image != null && image.length() != 0)
			return 2;
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Category category = getItem(position);
		View itemView;
		CategoryViewHolder holder;
		boolean isTopCategory = category.parent_id == 0L;
		
		// image wins when non-empty, otherwise picture is used, possibly null.
		String image = category.image;
		if (image == null || image.length() == 0)
			image = category.picture;

		if (convertView == null)
		{
			final int layout;
			if (isTopCategory)
				layout = R.layout.category_list_item;
			else
				layout = image != null && image.length() != 0 ?
								R.layout.sub_category_list_pict_item : R.layout.sub_category_list_item;
			convertView = itemView = inflater.inflate(layout, parent, false);
			
			// The image view is looked up only for layouts that have one, so sub-category rows
			// without a picture hold null there, which the bind step below checks.
			holder = new CategoryViewHolder(
				(TextView) convertView.findViewById(R.id.item_text),
				(ImageView) ((isTopCategory || image != null && image.length() != 0) ?
						convertView.findViewById(R.id.item_image) : null),
				isTopCategory ? null : (TextView) convertView.findViewById(R.id.item_count));
			itemView.setTag(holder);
		}
		else 
		{
			itemView = convertView;
			holder = (CategoryViewHolder) itemView.getTag();
		}
		
		String text = category.name;
		holder.title.setText(text);
		
		if (isTopCategory)
		{
			// displayOptions doubles as the "initialised" flag; initImageLoader also fills
			// resources and packageName, which the drawable lookup below needs.
			if (displayOptions == null)
				initImageLoader();
			final ImageLoader imageLoader = this.imageLoader;
			if (image != null && image.length() > 0)
			{
				if (image.startsWith(http))
				{
					imageLoader.displayImage(image, holder.image, displayOptions);
				}
				else
				{
					if (category.resId == 0)
					{
						int resId = resources.getIdentifier(image, "drawable", packageName);
						category.resId = resId;
						image = drawable + resId;
						category.picture = image;
					}
					if (category.resId != 0)
						imageLoader.displayImage(drawable + category.resId, holder.image, displayOptions);
					else
						imageLoader.displayImage(null, holder.image, displayOptions);
				}
			}
			else
			{
				imageLoader.displayImage(null, holder.image, displayOptions);
			}
		}
		else if (holder.image != null)
		{
			if (displayOptions == null)
				initImageLoader();
			// Sub-category image strings go to the loader as they are, with no drawable-name
			// lookup.
			imageLoader.displayImage(image, holder.image, displayOptions);
		}

		return itemView;
	}

	/**
	 * Pulls the package name, resources, shared ImageLoader and default display options from the
	 * application object; must run before any displayImage call in getView.
	 */
	private void initImageLoader()
	{
		Context context = mContext;
		packageName = context.getPackageName();  
		resources   = context.getResources();
		final _Application application = (_Application) context.getApplicationContext();
		imageLoader = application.getImageLoader();
		displayOptions = application.generateDefaultImageOptionsBuilder().build();
	}

	private static final class CategoryViewHolder
	{
		public CategoryViewHolder(TextView title, ImageView image, TextView counter)
		{
			super();
			this.title = title;
			this.image = image;
			this.counter = counter;
		}
		
		public final TextView title;
		public final ImageView image;
		public final TextView counter;
	}
}
