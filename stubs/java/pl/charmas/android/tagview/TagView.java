// Stand-in for the pl.charmas TagView widget, which no registry serves in the form this app calls:
// a TextView that shows its tags as rounded chips (white text on the tag's colour; a chip being
// pressed through the movement method is drawn in its selected colour), joined by a separator,
// with a ClickableSpan per tag that reports the clicked tag.
package pl.charmas.android.tagview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class TagView extends TextView {

    public interface IOnTagClick {
        void onClick(View view, Tag tag);
    }

    public static class Tag {
        private final String label;
        private final int color;
        private final int selectedColor;
        private final Object tag;

        public Tag(String label, int color, int selectedColor, Object tag) {
            this.label = label;
            this.color = color;
            this.selectedColor = selectedColor;
            this.tag = tag;
        }

        public Object getTag() {
            return tag;
        }
    }

    public TagView(Context context) {
        super(context);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the tags in list order, separator between them; a click on a chip goes to callback.
     */
    public void setTags(List<Tag> tags, String separator, final IOnTagClick callback) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        final float density = getResources().getDisplayMetrics().density;
        final int padding = (int) (6 * density + 0.5f);
        final float radius = 4 * density;
        for (int i = 0; i < tags.size(); i++) {
            final Tag tag = tags.get(i);
            if (i > 0 && separator != null) {
                builder.append(separator);
            }
            final int start = builder.length();
            builder.append(tag.label == null ? "" : tag.label);
            final int end = builder.length();
            if (start == end) {
                continue;
            }
            builder.setSpan(new ChipSpan(tag, padding, radius), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (callback != null) {
                        callback.onClick(widget, tag);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The chip draws itself; no link colour or underline.
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(builder);
    }

    private static final class ChipSpan extends ReplacementSpan {
        private final Tag tag;
        private final int padding;
        private final float radius;
        private final RectF rect = new RectF();

        ChipSpan(Tag tag, int padding, float radius) {
            this.tag = tag;
            this.padding = padding;
            this.radius = radius;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return Math.round(paint.measureText(text, start, end)) + 2 * padding;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            boolean pressed = false;
            if (text instanceof Spanned) {
                final int selStart = Selection.getSelectionStart(text);
                final int selEnd = Selection.getSelectionEnd(text);
                pressed = selStart != selEnd && selStart <= start && selEnd >= end;
            }
            final int oldColor = paint.getColor();
            final Paint.Style oldStyle = paint.getStyle();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressed ? tag.selectedColor : tag.color);
            rect.set(x, top, x + paint.measureText(text, start, end) + 2 * padding, bottom);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(text, start, end, x + padding, y, paint);
            paint.setColor(oldColor);
            paint.setStyle(oldStyle);
        }
    }
}
