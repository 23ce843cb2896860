// Stand-in for the PhotoView library, which no registry serves in the form this app calls (the
// app calls setImageUrl(String, ProgressBar), which no version has): an ImageView that fits its
// picture in the centre and lets the user zoom it (pinch, or double tap between 1x and 2x, at most
// 3x) and pan it while zoomed, keeping it inside the view; each change is told to the matrix
// listener, and getScale() gives the zoom. setImageUrl loads the picture with Universal Image
// Loader, showing the given ProgressBar while it loads.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class PhotoView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private PhotoViewAttacher.OnMatrixChangedListener matrixChangeListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                final float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                zoomBy(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // A drag pans the picture only while it is zoomed past 1x, and the movement stops when
            // the finger lifts; PhotoView also flings the picture onward after a fast swipe, which
            // this stub does not do.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress() || getScale() <= MIN_SCALE) {
                    return false;
                }
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Each double tap jumps straight between 1x and 2x with no animation. PhotoView's
                // default double tap instead steps with an animation from 1x to 1.75x to 3x and
                // then back to 1x.
                final float target = getScale() < MID_SCALE - 0.01f ? MID_SCALE : MIN_SCALE;
                zoomBy(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * Loads the picture at url into this view; the ProgressBar (if any) shows while it loads.
     */
    public void setImageUrl(String url, final ProgressBar progressBar) {
        ImageLoader.getInstance().displayImage(url, this, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                setProgressVisible(progressBar, true);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setProgressVisible(progressBar, false);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                setProgressVisible(progressBar, false);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                setProgressVisible(progressBar, false);
            }
        });
    }

    private static void setProgressVisible(ProgressBar progressBar, boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    /**
     * The zoom relative to the fitted picture: 1 when not zoomed.
     */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null || scaleDetector == null) {
            return super.onTouchEvent(event);
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN
                || (action == MotionEvent.ACTION_DOWN && getScale() > MIN_SCALE)) {
            // Zooming or panning: keep a scrolling parent from taking the gesture.
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Fits the picture in the centre and drops any zoom.
     */
    private void updateBaseMatrix() {
        if (baseMatrix == null) {
            // Called from ImageView's constructor, before this class is set up.
            return;
        }
        baseMatrix.reset();
        suppMatrix.reset();
        final Drawable drawable = getDrawable();
        final int viewWidth = contentWidth();
        final int viewHeight = contentHeight();
        if (drawable != null && viewWidth > 0 && viewHeight > 0) {
            final int drawableWidth = drawable.getIntrinsicWidth();
            final int drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth > 0 && drawableHeight > 0) {
                baseMatrix.setRectToRect(new RectF(0, 0, drawableWidth, drawableHeight),
                        new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
            }
        }
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        final float scale = getScale();
        final float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        final float by = target / scale;
        suppMatrix.postScale(by, by, focusX - getPaddingLeft(), focusY - getPaddingTop());
        applyMatrix();
    }

    private RectF displayRect() {
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        final int drawableWidth = drawable.getIntrinsicWidth();
        final int drawableHeight = drawable.getIntrinsicHeight();
        final RectF rect = drawableWidth > 0 && drawableHeight > 0
                ? new RectF(0, 0, drawableWidth, drawableHeight)
                : new RectF(0, 0, contentWidth(), contentHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Keeps the picture inside the view (centred along a side where it is smaller), shows it
     * with the new matrix and tells the listener.
     */
    private void applyMatrix() {
        RectF rect = displayRect();
        if (rect != null) {
            final int viewWidth = contentWidth();
            final int viewHeight = contentHeight();
            float dx = 0;
            float dy = 0;
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            suppMatrix.postTranslate(dx, dy);
            rect = displayRect();
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
        if (matrixChangeListener != null && rect != null) {
            matrixChangeListener.onMatrixChanged(rect);
        }
    }
}
