/*
 * Base for list adapters whose rows show an author avatar and post text with links. The
 * constructor takes shared pieces from the application and resources: a date formatter, the
 * primary colour, the square icon size and the image loader. It also keeps a map of letter
 * drawables, which the getter lets other adapters use. Subclasses call showAvatar while binding
 * rows. They set the adapter as touch listener on text views, so taps on links in the text reach
 * onPhoneClick, onLinkClick or the span's own onClick.
 */
package ru.cymevo.adapter;

import android.content.res.Resources;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.utils.DateFormatter;

abstract class PostsBaseAdapter<T> extends ListAdapter<T> implements View.OnTouchListener{

	protected final DateFormatter dateFormatter;
	protected final Integer primaryColor;
	protected ImageSize iconImageTargetSize;
	
	private DisplayImageOptions iconDisplayImageOptions;
	
	private final int iconWidth;
	private final SparseArray<TextDrawable> textDrawableCache;
	
	public PostsBaseAdapter(LayoutInflater inflater, int imageSize, SparseArray<TextDrawable> textDrawableCache, ArrayList<T> objects) {
		super(inflater, imageSize, objects);
		this.dateFormatter = new DateFormatter(mContext);
		// A null map is replaced by an empty one, so lookups need no null check and the getter
		// never returns null.
		this.textDrawableCache = (textDrawableCache == null ? new SparseArray<TextDrawable>() : textDrawableCache);
		
		Resources res = mContext.getResources();
		this.primaryColor = res.getColor(R.color.primary);
		this.iconWidth = res.getDimensionPixelOffset(R.dimen.talks_image_size);
		// Decode target for avatar images: a square of iconWidth, the same size as the letter
		// fallback.
		this.iconImageTargetSize = new ImageSize(iconWidth, iconWidth);
		
		imageLoader = ((_Application)mContext.getApplicationContext()).getImageLoader();
	}

	/**
	 * Uses the application's default options but draws with a corner radius of half the icon
	 * width, so a square avatar renders as a circle; for example, a 48 px icon gets radius 24.
	 */
	private DisplayImageOptions buildIconImageDisplayOptions(){
		DisplayImageOptions.Builder builder = ((_Application)inflater.getContext().getApplicationContext()).generateDefaultImageOptionsBuilder();
		builder.displayer(new RoundedBitmapDisplayer(iconWidth/2));
		return builder.build();
	}

	protected void showAvatar(String userTitle, ImageView imageView, String imageUrl, boolean isRead){
		
		// Fallback letter when the title is null or empty; otherwise the first character,
		// upper-cased, so 'xyz' and 'Xyz' both give 'X'.
		char letter = 'N';
		if(userTitle != null && userTitle.length() != 0){
			letter = Character.toUpperCase(userTitle.charAt(0));
		}

		// SparseArray keys are ints, so the char is looked up by its code; on a miss, a rounded
		// square in the primary colour showing the letter is built.
		TextDrawable drawable = textDrawableCache.get(letter);
		if(null == drawable){			
			drawable = TextDrawable.builder().beginConfig().width(iconWidth).height(iconWidth).endConfig().buildRoundRect(new String(new char[] {letter}), primaryColor, iconWidth/2);
		}
		
		// A remote image is requested only when a URL exists and isRead is false; the letter
		// drawable is set first as a placeholder while the image loads.
		if(imageUrl != null && imageUrl.length() != 0 && !isRead){
			imageView.setImageDrawable(drawable);
			// Options are built on first use and reused for every later row.
			if(iconDisplayImageOptions == null){
				iconDisplayImageOptions = buildIconImageDisplayOptions();
			}
			imageLoader.displayImage(imageUrl, new ImageViewAware(imageView), iconDisplayImageOptions, iconImageTargetSize, null, null);
		}
		else{			
			// Cancelling any pending load for this reused view stops an older request from
			// replacing the letter when it completes.
			imageLoader.cancelDisplayTask(imageView);
			imageView.setImageDrawable(drawable);
		}
	}
	
	protected DisplayImageOptions buildImageDisplayOptions(){
		_Application application = (_Application)inflater.getContext().getApplicationContext();
		DisplayImageOptions.Builder builder = application.generateDefaultImageOptionsBuilder();
		return builder.build();
	}

	public SparseArray<TextDrawable> getTextDrawableCache(){
		return textDrawableCache;
	}
	
    /**
     * Maps a touch to a character offset and consumes both DOWN and UP when they land on a link,
     * so the TextView does not also handle the gesture; the link action runs only on UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TextView widget = (TextView) v;
        CharSequence text = widget.getText();
        Spanned spannedText = (text instanceof Spanned) ? (Spanned) text : null;
        if (spannedText != null) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts view coordinates to layout coordinates by removing padding and adding
                // scroll; for example, a touch at x=50 with 16 px left padding and no scroll lands
                // at layout x=34.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // A zero-width range returns only the spans that cover that offset; if several do,
                // the first one is used.
                ClickableSpan[] link = spannedText.getSpans(off, off,
                                                    ClickableSpan.class);
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                    	ClickableSpan span = link[0];
						
            			if(span instanceof URLSpan){
            				String url = ((URLSpan)span).getURL();
            				// Phone links drop the four-character scheme, so 'tel:12345' passes
            				// '12345'.
            				if(url.startsWith("tel:")){
		                    	onPhoneClick(v, url.substring(4));
            				}
            				else{
		                    	onLinkClick(v, url);
            				}
            			}
            			else{
            				span.onClick((TextView)v);
            			}
                        return true;
                    }
                    else{
                    	return true;
                    }
                }
            }
        }
        // Touches on plain text, outside links, or with other actions fall through to the view's
        // normal handling.
        return false;
    }

	/**
	 * Receives the number without the tel: prefix.
	 */
	protected abstract void onPhoneClick(View v, String url);
	
	protected abstract void onLinkClick(View v, String url);
}
