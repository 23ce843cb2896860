/*
 * A map view that asks an ancestor to stop intercepting touches on each touch-down and lifts that
 * request on touch-up, so drag gestures stay with the map. The request goes to the parent set
 * through setViewParent, or to the direct parent when none is set.
 */
package ru.beldelix;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.google.android.gms.maps.MapView;

public class GoogleMapView extends MapView {
    /**
     * Optional target for the disallow-intercept requests; null means getParent() is used.
     */
    private ViewParent mViewParent;

    public GoogleMapView(Context context) {
        super(context);
    }

    public GoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewParent(@Nullable ViewParent viewParent) {
        mViewParent = viewParent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Only DOWN and UP change the request; any other action, including ACTION_CANCEL, leaves
        // it as it was.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mViewParent == null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                else
                    mViewParent.requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
                if (mViewParent == null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                else
                    mViewParent.requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Whether to intercept is still decided by MapView; this method only sets the ancestor's
        // flag.
        return super.onInterceptTouchEvent(event);
    }
}
