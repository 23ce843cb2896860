/*
 * A scroll view that stops claiming touch gestures which have moved more sideways than up and
 * down, so horizontal swipes reach its children.
 */
package ru.beldelix;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {
	private float xDistance, yDistance, lastX, lastY;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	@TargetApi(21)
	public VerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override 
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The totals restart on each new touch, so a gesture is judged only by its own
				// path from the down event.
				xDistance = yDistance = 0f;
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				final float curX = ev.getX();
				final float curY = ev.getY();
				// The steps are summed as absolute values, so back-and-forth motion adds up: moves
				// of +10 px and then -10 px in x count as 20, not 0.
				xDistance += Math.abs(curX - lastX);
				yDistance += Math.abs(curY - lastY);
				lastX = curX;
				lastY = curY;
				// mostly horizontal gesture: leave it to the children
				if (xDistance > yDistance)
					return false;
		}

		return super.onInterceptTouchEvent(ev);
	}    
}
