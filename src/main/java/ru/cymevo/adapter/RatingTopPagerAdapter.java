/*
 * Pages through ratings in a ViewPager, inflating one page per rating with its entity title, star
 * bar, note and author, each hidden when empty. The page view itself is the key object returned
 * from instantiateItem. That is why isViewFromObject compares by identity and destroyItem removes
 * the object as a view. When a click listener is given, each page carries its Rating as tag, so
 * the listener can tell which rating was tapped.
 */
package ru.cymevo.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo.data.Rating;

public final class RatingTopPagerAdapter extends PagerAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<Rating> ratings;
	private final View.OnClickListener onClickListener;
	
	public RatingTopPagerAdapter(LayoutInflater inflater, ArrayList<Rating> ratings, View.OnClickListener onClickListener){
		this.inflater = inflater;
		this.ratings = ratings;
		this.onClickListener = onClickListener;
	}
	
	@Override
	public int getCount() {
		return ratings.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object == view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

	@Override
	public Object instantiateItem(View container, int position) {
        View v = inflater.inflate(R.layout.rating_page, null);
        Rating rating = ratings.get(position);

        TextView title = (TextView) v.findViewById(R.id.title);
        final String entityTitle = rating.entityTitle;
        if (entityTitle != null && entityTitle.length() != 0) {
        	title.setText(entityTitle);
		}
        else{
        	title.setVisibility(View.GONE);
        }
        
        RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
        // A zero rating hides the bar; otherwise the 0.05 step lets the bar show values between
        // half stars instead of snapping to them.
        if(rating.rating != 0){
        	ratingBar.setStepSize(0.05f);
        	ratingBar.setRating(rating.rating);
        }
        else{
        	ratingBar.setVisibility(View.GONE);
        }
        
        TextView desc = (TextView) v.findViewById(R.id.desc);
        final String note = rating.note;
    	if(note != null && note.length() != 0){
    		desc.setText(note);
    	}
        else{
        	desc.setVisibility(View.GONE);
        }

        TextView author = (TextView) v.findViewById(R.id.author);
        final String authorName = rating.authorName;
		if(authorName != null && authorName.length() != 0){
	        author.setText(authorName);
		}
        else{
        	author.setVisibility(View.GONE);
        }

        ((ViewPager) container).addView(v, 0);

        // Without a listener the page gets neither a tag nor click handling.
        if(onClickListener != null){
        	v.setTag(rating);
        	v.setOnClickListener(onClickListener);
        }
        
        return v;
    }

}
