/*
 * Binds buttons to square grid cells that show an uppercased title, a main icon and an optional
 * small image. The main picture comes from the icon or image field. Values starting with http are
 * loaded through the application's image loader, and values starting with the icon_category_
 * prefix are resolved as a drawable resource of the app and tinted white. The loader and its
 * display options are fetched lazily on the first remote picture, and the resolved URL and
 * resource id are cached on each Button.
 */
package ru.cymevo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Button;

public class ButtonsAdapter extends BaseAdapter {
	/**
	 * Prefix that marks a picture name as a bundled drawable rather than a URL.
	 */
	private static final String icon_category = "icon_category_";
	
	private final LayoutInflater inflater;
	private final List<Button> items;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	private AbsListView.LayoutParams viewLayoutParams;
	private String packageName;
	
	public ButtonsAdapter(final LayoutInflater inflater, final List<Button> items, final int elementSize) {
		super();
		this.inflater = inflater;
		this.items = items;
		// Every cell gets the same width and height of elementSize pixels.
		viewLayoutParams = new AbsListView.LayoutParams(elementSize, elementSize);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override 
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Prefers the icon field, falls back to image, and returns null when both are null or empty.
	 */
	private String getPictureUrl(Button button) {
		String result = button.icon;
		if (result != null && result.length() != 0) {
			return result;
		}
		
		result = button.image;
		if (result != null && result.length() != 0) {
			return result;
		}
		
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Button button = items.get(position);
		
		String pictureUrl = button.pictureUrl;
		// If neither field yields a URL, null is stored and the lookup runs again on every bind.
		if (pictureUrl == null) {
			pictureUrl = getPictureUrl(button);
			button.pictureUrl = pictureUrl;
		}
		
		final ViewHolder holder;
		View result;
		
        if (convertView == null) {
			result = inflater.inflate(R.layout.button_item_new, parent, false);
			result.setLayoutParams(viewLayoutParams);
			holder = new ViewHolder((TextView) result.findViewById(R.id.item_text), 
					(ImageView) result.findViewById(R.id.item_image),
					(ImageView) result.findViewById(R.id.item_image_mini));
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (ViewHolder) result.getTag();
			
			// A recycled cell may still show the previous item's icon, so the icon is hidden when
			// this item has none.
			if (pictureUrl == null || pictureUrl.length() == 0) {
				// no icon for this item
				holder.icon.setVisibility(View.INVISIBLE);
			}
		}
		
		String buttonTitle = button.buttonTitle;
		// An explicit buttonTitle is shown as given. Otherwise the title is uppercased on each
		// bind and the result is not stored.
		if (buttonTitle == null) {
			buttonTitle = button.title;
			if (buttonTitle != null) {
				buttonTitle = buttonTitle.toUpperCase();
			}
		}
		
		if (buttonTitle != null && buttonTitle.length() != 0) {
			holder.title.setText(buttonTitle);
		} else {
			holder.title.setText("");
		}

		final ImageView icon = holder.icon;
		if (pictureUrl != null && pictureUrl.length() != 0) {
			boolean set = false;
			if (pictureUrl.startsWith("http")) {
				if (imageLoader == null) {
					initImageLoader();
				}
				if (icon != null && icon.getVisibility() != View.VISIBLE) {
					icon.setVisibility(View.VISIBLE);
				}
				imageLoader.displayImage(pictureUrl, icon, displayOptions);
				set = true;
			} else if (pictureUrl.startsWith(icon_category)){
				final Context context = inflater.getContext();
				final Resources resources = context.getResources();
				if (button.resId == 0) {
					if (packageName == null) {
						packageName = context.getPackageName();
					}
					// A resId of 0 means not yet resolved or not found, so a missing drawable is
					// looked up again on every bind.
					button.resId = resources.getIdentifier(pictureUrl, "drawable", packageName);
				}
				final int id = button.resId;
				if (id != 0) {
					final Drawable drawable = resources.getDrawable(id);
					// SRC_ATOP paints white over the drawable's opaque pixels only, so its shape
					// is kept.
					drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
					if (icon.getVisibility() != View.VISIBLE) {
						icon.setVisibility(View.VISIBLE);
					}
					icon.setImageDrawable(drawable);
					set = true;
				}
			}
			// INVISIBLE keeps the icon's space, so cells without a picture keep the same layout as
			// cells with one.
			if (!set && icon.getVisibility() != View.INVISIBLE) {
				icon.setVisibility(View.INVISIBLE);
			}
		}
		
		final String imageUrl = button.imageMini;
		final ImageView iconMini = holder.iconMini;
		
		if (imageUrl != null && imageUrl.length() != 0) {
			if (imageLoader == null) {
				initImageLoader();
			}
			
			if (iconMini.getVisibility() != View.VISIBLE) {
				iconMini.setVisibility(View.VISIBLE);
			}
			imageLoader.displayImage(imageUrl, iconMini, displayOptions);
		} else {
			// The small image uses GONE, so it takes no space when absent.
			if (iconMini.getVisibility() != View.GONE) {
				iconMini.setVisibility(View.GONE); 
			}
		}
		
		return result;
	}
	
	private void initImageLoader() {
		final _Application application = (_Application) inflater.getContext().getApplicationContext();
		
		imageLoader = application.getImageLoader();
		displayOptions = application.generateDefaultImageOptionsBuilder().build();
	}
	
	private static final class ViewHolder {
		public final TextView title;
		public final ImageView icon, iconMini;
		
		public ViewHolder(final TextView title, final ImageView icon, final ImageView iconMini) {
			super();
			this.title = title;
			this.icon = icon;
			this.iconMini = iconMini;
		}
	}
}
