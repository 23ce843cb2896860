/*
 * Draws its text span over a rounded rectangle of its own background color. getSize reserves the
 * padded width, and draw paints the background, then the text inset by the padding.
 */
package ru.beldelix;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

    /**
     * Pixels added on each side of the text.
     */
    private final int _padding;
    private int _backgroundColor;
    private int _textColor;

    public RoundedBackgroundSpan(final int backgroundColor, final int textColor, final int padding) {
        super();
        _backgroundColor = backgroundColor;
        _textColor = textColor;
        _padding = padding;
    }

    /**
     * Width is text width plus two paddings, truncated to int. For example 40.7 plus 8 plus 8
     * gives 56. fm is left unchanged, so line height comes from the paint.
     */
    @Override
    public int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fm) {
        final int width =
                (int) (_padding
                        + paint.measureText(text.subSequence(start, end).toString())
                        + _padding);
        return width;
    }

    /**
     * The corner radius is half the line height, which gives pill-shaped ends.
     */
    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, final Paint paint) {
        final float textWidth =
                paint.measureText(text.subSequence(start, end).toString());
        final int textHeight = (bottom - top);
        final int radius = textHeight / 2;
        // Background starts at x; text starts after the left padding, with padding on each side of it.
        final RectF rect = new RectF(x, top, textWidth + x + 2 * _padding, bottom);
        // The shared paint's color is changed and left set to the text color afterwards.
        paint.setColor(_backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(_textColor);
        canvas.drawText(text, start, end, x + _padding, y, paint);
    }
}
