package ru.beldelix;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A tap on a link goes to the listener instead of opening the link; every other touch is handled
 * as LinkMovementMethod does.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    private final IOnLinkClick listener;

    public CustomLinkMovementMethod(IOnLinkClick listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (MotionEvent.ACTION_UP == event.getAction()) {
            // The character under the touch, as LinkMovementMethod finds it.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (0 != links.length) {
                listener.onLinkClick(links[0], widget);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
