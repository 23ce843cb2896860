// Stand-in for the me.kaede TagView widget, which no registry serves in the form this app calls:
// a ViewGroup that lays its tags out in wrapping rows, each a rounded chip in the tag's colour.
// Clicking a chip's text fires the click listener; a deletable chip also shows "×", which
// removes the tag and fires the delete listener.
package me.kaede.tagview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagView extends ViewGroup {

    private final List<Tag> tags = new ArrayList<Tag>();
    private OnTagClickListener onTagClickListener;
    private OnTagDeleteListener onTagDeleteListener;
    private final int spacing;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = dp(4);
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        onTagDeleteListener = listener;
    }

    /**
     * The tags in display order.
     */
    public List<Tag> getTags() {
        return Collections.unmodifiableList(new ArrayList<Tag>(tags));
    }

    public void addTag(Tag tag) {
        tags.add(tag);
        addView(makeChip(tag));
    }

    public void removeAllTags() {
        tags.clear();
        removeAllViews();
    }

    private int positionOf(Tag tag) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i) == tag) {
                return i;
            }
        }
        return -1;
    }

    private View makeChip(final Tag tag) {
        final Context context = getContext();
        final LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(tag.color);
        background.setCornerRadius(dp(4));
        chip.setBackground(background);
        chip.setPadding(dp(8), dp(4), dp(8), dp(4));

        final TextView text = new TextView(context);
        text.setText(tag.text);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setSingleLine(true);
        text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = positionOf(tag);
                if (position >= 0 && onTagClickListener != null) {
                    onTagClickListener.onTagClick(position, tag);
                }
            }
        });
        chip.addView(text);

        if (tag.deletable) {
            final TextView delete = new TextView(context);
            delete.setText("\u00d7");
            delete.setTextColor(Color.WHITE);
            delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            delete.setPadding(dp(8), 0, 0, 0);
            delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = positionOf(tag);
                    if (position < 0) {
                        return;
                    }
                    tags.remove(position);
                    removeView(chip);
                    if (onTagDeleteListener != null) {
                        onTagDeleteListener.onTagDeleted(position, tag);
                    }
                }
            });
            chip.addView(delete);
        }
        return chip;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        int usedHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            final int w = child.getMeasuredWidth();
            final int h = child.getMeasuredHeight();
            if (rowWidth > 0 && rowWidth + spacing + w > maxRowWidth) {
                usedWidth = Math.max(usedWidth, rowWidth);
                usedHeight += rowHeight + spacing;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? spacing : 0) + w;
            rowHeight = Math.max(rowHeight, h);
        }
        usedWidth = Math.max(usedWidth, rowWidth);
        usedHeight += rowHeight;

        final int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        final int height = resolveSize(Math.max(usedHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final int w = child.getMeasuredWidth();
            final int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
