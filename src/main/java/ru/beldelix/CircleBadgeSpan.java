/*
 * getSize and draw work out the same badge width, so the space the layout reserves matches what is
 * painted: a margin, then a rounded rectangle as wide as the text plus padding on both sides, but
 * never narrower than the font height. The paint is shared with the surrounding text, so draw
 * borrows it and puts its color back.
 */
package ru.beldelix;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws a count in white over a filled circle, a pill for wider text, after the text before it.
 */
public class CircleBadgeSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int padding;
    private final int margin;

    public CircleBadgeSpan(int backgroundColor, float density) {
        this.backgroundColor = backgroundColor;
        // Both are converted to whole pixels, with the int cast dropping the fraction; at density
        // 2.0 the padding is 8 px and the margin 12 px.
        this.padding = (int) (4 * density);
        this.margin = (int) (6 * density);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        final Paint.FontMetricsInt m = paint.getFontMetricsInt();
        final int height = m.descent - m.ascent;
        // With a font height of 20, text 10 px wide and padding 8, this gives 12 + max(20, 26) =
        // 38.
        return margin + Math.max(height, (int) paint.measureText(text, start, end) + 2 * padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        final float textWidth = paint.measureText(text, start, end);
        final Paint.FontMetricsInt m = paint.getFontMetricsInt();
        final int height = m.descent - m.ascent;
        final float width = Math.max(height, textWidth + 2 * padding);
        final float left = x + margin;
        final RectF rect = new RectF(left, y + m.ascent, left + width, y + m.descent);
        final int color = paint.getColor();
        paint.setColor(backgroundColor);
        // A corner radius of half the height rounds the ends fully, so a badge whose width equals
        // its height becomes a circle.
        canvas.drawRoundRect(rect, height / 2f, height / 2f, paint);
        paint.setColor(0xffffffff);
        // Centers the text horizontally in the badge and keeps the line's baseline y.
        canvas.drawText(text, start, end, left + (width - textWidth) / 2, y, paint);
        paint.setColor(color);
    }
}
