/*
 * A link span that paints its text in one fixed color; underlining is switched on only when asked
 * and otherwise left as the paint had it.
 */
package ru.beldelix;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLColorSpan extends URLSpan {

	final int color;
	final boolean underline;

	public URLColorSpan(String url, int color, boolean underline) {
		super(url);
		this.color = color;
		this.underline = underline;
	}

	@Override
	public void updateDrawState(final TextPaint ds) {
		ds.setColor(this.color);
		if (this.underline)
			ds.setUnderlineText(true);
	}

}
