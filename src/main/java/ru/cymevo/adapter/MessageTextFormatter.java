/*
 * Turns message text into a spannable in which recognised text smileys are replaced by inline
 * images centred on the font. formatText scans the text with a shared precompiled matcher and
 * looks up each match in the smile table through getSmileSpan. It builds a new result only when
 * there is at least one match; otherwise the original text is returned unchanged.
 * CenteredImageSpan reports the image size to layout and draws the image shifted to the font's
 * centre.
 */
package ru.cymevo.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cymevo.R;

final class MessageTextFormatter {
	static final /*package.*/ class CenteredImageSpan extends ReplacementSpan {
		public CenteredImageSpan(Drawable b) {
			super();

			drawable = b;

			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}

		/**
		 * Raises the line's ascent to the image height with no descent, so the line is tall
		 * enough, and returns the image width as the span's advance.
		 */
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			Drawable d = getCachedDrawable();
			Rect rect = d.getBounds();

			if (fm != null) {
				fm.ascent = -rect.bottom;
				fm.top = fm.ascent;
				fm.descent = 0;
				fm.bottom = 0;
				fm.bottom = 0;
			}

			return rect.right;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			Drawable b = getCachedDrawable();
			canvas.save();

			Rect bounds = b.getBounds();

			Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
			final int ascent = fmi.ascent;
			final int descent = fmi.descent;


			// Example: bottom 100, an image 40 high with bounds bottom 40, ascent -30 and descent
			// 10 give transY = 60 + (40 - 10 - 30) / 2 = 60.
			int imgHeight = b.getIntrinsicHeight();

			// убираем расхождение по вертикали
			// рассчитываем положение по центру шрифта
			// а не по центру строки с учетом ascent/descent
			int transY = (bottom - bounds.bottom) + (imgHeight - descent + ascent) / 2;

			canvas.translate(x, transY);
			b.draw(canvas);

			canvas.restore();
		}

		/**
		 * Falls back to the strongly held drawable field whenever the weak reference is empty, so
		 * the lookup never returns null.
		 */
		private Drawable getCachedDrawable() {
			Drawable cachedDrawable = null;

			if (mDrawableRef != null) {
				cachedDrawable = mDrawableRef.get();
			}

			if (cachedDrawable == null) {
				cachedDrawable = drawable;
				mDrawableRef = new WeakReference<>(cachedDrawable);
			}

			return cachedDrawable;
		}

		private final Drawable drawable;
		private WeakReference<Drawable> mDrawableRef;
	}

	static final class SmileItem{
		final String	text;
		final int		resourceId;

		public SmileItem(int resourceId, String text){

			this.resourceId	= resourceId;
			this.text		= text;
		}
	}

	/* Matches the supported text smiles */
	private static final Matcher smilesMatcher;
	static{
		final int flag	= Pattern.DOTALL;
		// Compiled once and reset onto each text in formatText, so every call shares this
		// matcher's state.
		smilesMatcher	= Pattern.compile(":\\-[\\)|D|\\/|\\(|\\*|b]|[;|B]\\-[\\)]|\\((?:fp?|[y|n|b|\\^]|java)\\)|0:\\-\\)|X\\-\\(|;\\)", flag).matcher("");
	}

	private static final SmileItem[]	smiles;
	static {
		// Only ":-)" has an image, so other matched smileys stay as plain text.
		smiles	= new SmileItem[] {
				new SmileItem(R.drawable.ic_smile, ":-)"),
		};
	}

	private static final Object getSmileSpan(final Context context, final String smileText){
		final Object span;
		
		if(null == smileText){
			return null;
		}
		
		final int len	= smileText.length();
		if(0 == len){
			return null;
		}
		
		// -1 marks that no image was found.
		int resId	= -1;


		for(final SmileItem smileItem:smiles){
			// Compares the table entry's first len characters with the match, e.g. ":-)" against
			// ":-)" matches, while for ";)" it compares ":-" and fails.
			if(smileItem.text.regionMatches(0, smileText, 0, len)){
				resId	= smileItem.resourceId;
				break;
			}
		}
		
		
		if(-1 != resId){
			final Drawable drawable	= ContextCompat.getDrawable(context, resId);
			span	= new CenteredImageSpan(drawable);

		}
		else{
			span	= null;
		}
		
		return span;
	}
	
	protected static CharSequence formatText(final Context context, final CharSequence text){
		SpannableStringBuilder textBuilder	= null;
		int copyEnd	= 0;

		/*
		 * Replace smiles in the message body with image spans
		 */
		final Matcher smileMatcher	= smilesMatcher.reset(text);
		while(smileMatcher.find()){
			if(null == textBuilder){
				textBuilder	= new SpannableStringBuilder();
			}
			// Copies the plain text between the previous match and this one.
			textBuilder.append(text, copyEnd, smileMatcher.start());


			final String smileText	= smileMatcher.group(0);
			final Object span	= getSmileSpan(context, smileText);
			// A matched smile without an image is kept as plain text.
			if(null != span){
				int start	= textBuilder.length();
				// A single space carries the image span, so each smiley takes one character in the
				// result.
				textBuilder.append(' ');
				textBuilder.setSpan(span, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else{
				textBuilder.append(smileText);
			}

			copyEnd	= smileMatcher.end();
		}


		// Appends the text after the last match; when nothing matched, the builder stays null and
		// the original text is returned as is.
		if(copyEnd > 0){
			textBuilder.append(text, copyEnd, text.length());

		}
		else if(null != textBuilder){
			textBuilder.append(text);
		}

		
		return null != textBuilder? textBuilder: text;
	}
}
