/*
 * Lists ratings as rows. Each Rating is wrapped in a RatingView kept in the base list, while the
 * raw ratings stay in source for getRatingItem, getSource and isEnabled. Rows are built by
 * getRatingView, whose layout depends on whether the rating has a comment image. So rows with and
 * without an image get distinct view types and are not reused for each other, and date header
 * objects have their own type and layout. Filtering matches a pattern against the entity title,
 * then the note, on either raw ratings or wrapped objects.
 */
package ru.cymevo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Rating;
import ru.cymevo.utils.DateFormatter;

public class RatingsAdapter extends ListAdapter<ViewObject> {

	/**
	 * Base codes for getItemViewType; a rating with an image uses RatingView + 1, so the codes in
	 * use run from 0 to 3.
	 */
	static class ViewType{
		final static int DateView = 1;
		final static int RatingView = 2;
	}

    public static final class RatingView extends ViewObject
    {
        public Rating m_rating;

        RatingView(Rating doc){
            // type holds the class hash; the list's view type comes from getItemViewType, which
            // does not read this field.
            type = RatingView.class.hashCode();
            m_rating = doc;
        }
    }

    private static final class DateView extends ViewObject
    {
        long m_date;

        DateView(long date){
            type = DateView.class.hashCode();
            m_date = date;
        }
    }

	protected final DateFormatter dateFormatter;

    /**
     * When false, each row also shows the entity title; the flag is read both when a row is
     * inflated and on every bind.
     */
    private boolean isInnerAdapter = true;
    private boolean allItemsEnabled = true;
    
	private final boolean showItemDivider;
	private final ImageLoader imageLoader;
	private final DisplayImageOptions displayOptions;
	protected final LayoutInflater inflater;

    protected ArrayList<Rating> source;
    protected ArrayList<ViewObject> sourceViewObject;

    public RatingsAdapter(LayoutInflater inflater, ArrayList<Rating> source, boolean isInnerAdapter, boolean showItemDivider) {
    	// The base list receives wrappers built by convertData, while source keeps the list as
    	// given; their indices match until filtering.
    	super(inflater, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.list_image_size), convertData(source));
		this.inflater = inflater;
		this.source = source;
    	dateFormatter = new DateFormatter(inflater.getContext());
		_Application application = (_Application)inflater.getContext().getApplicationContext();
		imageLoader = application.getImageLoader();
		DisplayImageOptions.Builder builder = application.generateDefaultImageOptionsBuilder();
		// EXIF orientation is applied so comment photos appear upright.
		builder.considerExifParams(true);
		displayOptions = builder.build();
		this.isInnerAdapter = isInnerAdapter;
		this.showItemDivider = showItemDivider;
    }

    public Rating getRatingItem(int position){
    	return source.get(position);
    }

    public int getRatingsCount(){
    	return source != null ? source.size() : 0;
    }
    
    /**
     * Replaces both lists together so source and the wrapped list stay index-aligned.
     */
    public void setRatings(ArrayList<Rating> data, boolean notify) {
    	source = data;
    	super.setObjects(RatingsAdapter.convertData(source), notify);
    }
    
    public void setViewObject(ArrayList<ViewObject> data) {
		sourceViewObject = data;
	}
    
    /**
     * Inserts at location in both lists so their indices still line up. When source was null, the
     * given list becomes source by reference, so later appends also change the caller's list.
     * location must be between 0 and each list's size, or addAll throws IndexOutOfBoundsException.
     */
    public void appendRatings(int location, ArrayList<Rating> ratings, boolean notify) {
    	if(source != null){
    		source.addAll(location, ratings);
    	}
    	else{
    		source = ratings;
    	}
    	
    	if(mObjects == null){
    		mObjects = new ArrayList<ViewObject>();
    	}
    	
    	mObjects.addAll(location, RatingsAdapter.convertData(ratings));
    	
    	// With notify false, nothing redraws until the caller calls notifyDataSetChanged.
    	if(notify == true){
    		notifyDataSetChanged();	
    	}
    }
    
    @Override
	public int getItemViewType(int position){
		ViewObject curObject = getItem(position);
		int type = -1;
    	// Codes: 1 for a date header, 2 for a rating without an image, 3 for a rating with one, 0
    	// for anything else; for example, a rating whose imageUrl is empty gets 2.
    	if(curObject instanceof DateView){
    		type = RatingsAdapter.ViewType.DateView;
    	}
    	else if(curObject instanceof RatingView){
    		String imageUrl = ((RatingView)curObject).m_rating.imageUrl;
    		if(imageUrl != null && imageUrl.length() != 0){
        		type = RatingsAdapter.ViewType.RatingView + 1;
    		}
    		else{
        		type = RatingsAdapter.ViewType.RatingView;
    		}
    	}
    	else{
    		type = 0;
    	}
		return type;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final Object item = getItem(position);
		return getObjectView(item, convertView, parent);
	}
	
	@Override
	public int getViewTypeCount() {
		// RatingView + 2 = 4, which covers codes 0 to 3 from getItemViewType.
		return RatingsAdapter.ViewType.RatingView + 2;
	}

	public String getFilterPattern(){
		return null;
	}
	
	/**
	 * Appends each rating whose entity title matches, or failing that whose note matches; the
	 * continue stops a rating that matches both from being added twice. One Matcher is reused
	 * through reset for every string.
	 */
	public void filter(String strPattern, List<Rating> ratings, ArrayList<Rating> filteredValues) {

		final Matcher matcher = createMatcher(strPattern);
		for(Rating rating : ratings){
			
			String entityTitle = rating.entityTitle;
			if(entityTitle != null){
				matcher.reset(entityTitle);
				if(matcher.find()){
					filteredValues.add(rating);
					continue;
				}
			}
			
			String note = rating.note;
			if(note != null){
				matcher.reset(note);
				if(matcher.find()){
					filteredValues.add(rating);
				}
			}
		}
		
        filterSet = true;
	}
    
	@Override
	public void doFilter(String strPattern, List<ViewObject> values, ArrayList<ViewObject> filteredValues) {
		
		final Matcher matcher = createMatcher(strPattern);
		for(ViewObject object : values){
			// Date headers are never copied to the filtered list, so a filtered list shows only
			// matching ratings; every other object is cast to RatingView.
			if(object instanceof DateView){
				
			}
			else{
				RatingView ratingView = (RatingView)object;
				String entityTitle = ratingView.m_rating.entityTitle;
				if(entityTitle != null){
					matcher.reset(entityTitle);
					if(matcher.find()){
						filteredValues.add(object);
						continue;
					}
				}
				
				String note = ratingView.m_rating.note;
				if(note != null){
					matcher.reset(note);
					if(matcher.find()){
						filteredValues.add(object);
					}
				}				
			}
		}
		
        filterSet = true;
	}

	/**
	 * Dispatches on the wrapped type; an object of neither kind yields null.
	 */
	protected View getObjectView(Object item, View convertView, ViewGroup parent){
    	
		if(item instanceof RatingView){
			RatingView view = (RatingView)item;
			return getRatingView(view.m_rating, convertView, parent);
		}
		else if(item instanceof DateView){
			DateView view = (DateView)item;
			return getDateView(view.m_date, convertView, parent);
		}
		else {
			return null;
		}
	}
	
	public View getRatingView(Rating rating, View convertView, ViewGroup parent){
		
		final String imageUrl = rating.imageUrl;
		
		View view;
		RatingBar ratingBar;
		ImageView imageView, imageCommentView;
		TextView date, entity, desc, author;
		
		// Choices made here (divider, date placement, entity visibility) stay with the view when
		// it is reused. Splitting view types by whether an image is present keeps the date rule
		// matching the rows the view is reused for.
		if(convertView == null){
			view = inflater.inflate(R.layout.rating_list_item, null);
			if(showItemDivider){
				View topDivider = view.findViewById(R.id.bottom_divider);
				topDivider.setVisibility(View.VISIBLE);
			}
			
			ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
			imageView = (ImageView)view.findViewById(R.id.item_image);
			imageCommentView = (ImageView)view.findViewById(R.id.image_comment);
			date = (TextView)view.findViewById(R.id.item_date);
			entity = (TextView)view.findViewById(R.id.mocked);
			desc = (TextView)view.findViewById(R.id.desc);
			
			author = (TextView)view.findViewById(R.id.author);

			// A fine step lets the bar show fractional scores rather than rounding them.
			ratingBar.setStepSize(0.05f);
			
			
			RelativeLayout.LayoutParams dateLayoutParams = (RelativeLayout.LayoutParams)date.getLayoutParams();
			
			// Only rows without a comment image get BELOW rules added to the date's RelativeLayout
			// params.
			if(imageUrl == null || imageUrl.length() == 0){
				dateLayoutParams.addRule(RelativeLayout.BELOW, ratingBar.getId());
				dateLayoutParams.addRule(RelativeLayout.BELOW, desc.getId());
			}

			if(!isInnerAdapter){
				entity.setVisibility(View.VISIBLE);
			}
			view.setTag(new ViewHolder(ratingBar, imageView, imageCommentView, date, entity, desc, author));
		}
		else{
			view = convertView;
			ViewHolder holder = (ViewHolder) view.getTag();
			
			date = holder.date;
			ratingBar = holder.ratingBar;
			entity = holder.entity;
			imageView = holder.image;
			imageCommentView = holder.imageComment;
			desc = holder.desc;
			author = holder.author;
		}
		
		// Smiley by score: below 3 is bad, exactly 3 is neutral, above 3 is good; for example, 2
		// gives bad and 4 gives good.
		if (rating.rating < 3) {
			imageView.setImageResource(R.drawable.icon_rating_smile_bad);
		}
		else if(rating.rating == 3){
			imageView.setImageResource(R.drawable.icon_rating_smile_neutral);
		}
		else {
			imageView.setImageResource(R.drawable.icon_rating_smile_good);
		}
		
		ratingBar.setRating(rating.rating);
		
		if(!isInnerAdapter){
			setTextOrHide(entity, rating.entityTitle);
		}
		
		setTextOrHide(desc, rating.note);
		
		// The comment image is shown and loaded only when the URL is non-empty; otherwise the view
		// is hidden, so a reused row does not show the previous rating's picture.
		if(imageUrl != null && imageUrl.length() != 0){
			if(imageCommentView.getVisibility() != View.VISIBLE){
				imageCommentView.setVisibility(View.VISIBLE);
			}
			imageLoader.displayImage(imageUrl, imageCommentView, displayOptions);
		}
		else{
			if(imageCommentView.getVisibility() != View.GONE){
				imageCommentView.setVisibility(View.GONE);
			}
		}
		
			
		author.setText(rating.authorName);
		
		date.setText(dateFormatter.formatDateTime(rating.createdAt));
		
		return view;
	}

	/**
	 * Visibility is changed only when it differs. Null or empty text hides the view rather than
	 * leaving a blank gap; the old text stays set but unseen.
	 */
	private void setTextOrHide(final TextView textView, final String text){
		if(text != null && text.length() != 0){
			if(textView.getVisibility() != View.VISIBLE){
				textView.setVisibility(View.VISIBLE);
			}
			textView.setText(text);
		}
		else{
			if(textView.getVisibility() != View.GONE){
				textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The header's title TextView is stored as the view's tag when inflated and read from it on
	 * reuse; text is set only when the formatted date is non-empty.
	 */
	protected View getDateView(long date, View convertView, ViewGroup parent){
		if(convertView == null){
			convertView = inflater.inflate(R.layout.date_header, parent, false); 
			convertView.setTag(convertView.findViewById(R.id.title));
		}
		final CharSequence dateText = dateFormatter.formatDate(date);
		if(dateText.length() > 0){
			TextView dateTextView = (TextView)convertView.getTag();
			dateTextView.setText(dateText);
		}
		return convertView;
	}
	
	/**
	 * Wraps each rating in a RatingView in order, so index i of the result matches index i of the
	 * input. Null or empty input yields a new empty list, and no date headers are added here.
	 */
	static ArrayList<ViewObject> convertData(ArrayList<Rating> ratings){
		
		ArrayList<ViewObject> result  = new ArrayList<ViewObject>();
		
		if(ratings == null){
			return result;
		}
		else if(ratings.isEmpty()){
			return result;
		}

		for(Rating rating : ratings){
			RatingView ratingView = new RatingView(rating);
			result.add(ratingView);
		}
		
		return result;
	}
	
	// Truncates a timestamp to the start of its day (milliseconds per day)
	private static long alignDate(long dateWithTime){
		// Integer division counts from the epoch, so days begin at UTC midnight; for example,
		// 90,000,000 becomes 86,400,000.
		return (dateWithTime/86400000L)*86400000L;
	}
	
	public ArrayList<Rating> getSource(){
		return source;
	}

    /**
     * Keeps the row's child views in the tag so rebinding a reused row skips lookups.
     */
    protected static final class ViewHolder
    {
        public final RatingBar ratingBar;
        public final ImageView image, imageComment;
        public final TextView date, entity, desc, author;

    	public ViewHolder(RatingBar ratingBar, ImageView imageView, ImageView imageCommentView, TextView date, TextView entity, TextView desc, TextView author)
    	{
    		this.ratingBar = ratingBar;
    		this.image = imageView;
    		this.imageComment = imageCommentView;
    		this.date = date;
    		this.entity = entity;
    		this.desc = desc;
    		this.author = author;
    	}
    }
    
    /**
     * Returns this so the call can be chained after construction.
     */
    public RatingsAdapter setAllItemsEnabled(boolean allItemsEnabled){
    	this.allItemsEnabled = allItemsEnabled;
    	return this;
    }

	@Override
	public boolean isEnabled(int position) {
		// A row is enabled only when items are enabled and source holds a non-null rating at that
		// position.
		return allItemsEnabled && getRatingItem(position) != null;
	}
	
}
