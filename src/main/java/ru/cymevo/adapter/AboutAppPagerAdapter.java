/*
 * Shows one page per owner in a ViewPager: each page is inflated on demand, filled with the
 * owner's name, description and photo, and handed back as the page key. The image loader and its
 * display options are taken from the application object the first time a page has a photo link,
 * then reused by every later page. Each photo request carries a listener bound to that page's own
 * progress spinner.
 */
package ru.cymevo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.About;

public final class AboutAppPagerAdapter extends PagerAdapter {
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	/**
	 * Owners in page order. The list is held by reference, so getCount reads its current size on
	 * every call.
	 */
	private final ArrayList<About.Owner> owners;
	private final LayoutInflater inflater;
	
	public AboutAppPagerAdapter(LayoutInflater inflater, ArrayList<About.Owner> owners) {
		this.inflater = inflater;
		this.owners = owners;
	}
	
	@Override 
	public int getCount() {
		return owners.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated view itself as the page key, so an identity
		// comparison is enough to match a page to its view.
		return object == view;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		final About.Owner owner = owners.get(position);
		
		final View v = inflater.inflate(R.layout.about_admin_app, null);
		final TextView title = (TextView) v.findViewById(R.id.name);
		final TextView desc = (TextView) v.findViewById(R.id.desc);
		final ImageView image = (ImageView) v.findViewById(R.id.owner_photo);
		final ProgressBar loading = (ProgressBar) v.findViewById(R.id.loading);
		
		// fill view's data
		if (owner.name == null || TextUtils.isEmpty(owner.name)) {
            // An empty name hides the text view with GONE, so the layout keeps no blank line for
            // it.
            title.setVisibility(View.GONE);
        } else {
        	title.setText(owner.name);
        }
		 
		if (owner.desc == null || TextUtils.isEmpty(owner.desc)) {
            desc.setVisibility(View.GONE);
        } else {
        	desc.setText(owner.desc);
        }
		
		// Without a photo link, the default login icon is set as the background and no loading
		// starts, so the spinner stays as the layout defines it.
		if (owner.pic_link == null || TextUtils.isEmpty(owner.pic_link)) {
			image.setBackgroundDrawable(image.getContext().getResources().getDrawable(R.drawable.icon_login_big));		
        } else {
        	// Only pages with a photo link need the loader, so it is fetched and configured on the
        	// first such page.
        	if (imageLoader == null) {
        		initImageLoader(image.getContext(), loading);
        	}
        	imageLoader.displayImage(owner.pic_link, image, displayOptions, createLoadingListener(loading));
        }
	 
		((ViewPager) container).addView(v, 0);
		return v;
	}
	
	private void initImageLoader(final Context context, final ProgressBar loading) {
		final _Application application = (_Application) context.getApplicationContext();
			
		imageLoader = application.getImageLoader();
		imageLoader.setDefaultLoadingListener(createLoadingListener(loading));
		
		displayOptions = application.generateDefaultImageOptionsBuilder().build();
	}
	
	/**
	 * Builds a listener that switches the spinner of one page only.
	 */
	private ImageLoadingListener createLoadingListener(final ProgressBar loading) {
		return new ImageLoadingListener() {
	
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				loading.setVisibility(View.VISIBLE);
			}
	
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loading.setVisibility(View.GONE);
			}
	
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loading.setVisibility(View.GONE);
			}
	
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				loading.setVisibility(View.GONE);
			}
		};
	}
}
