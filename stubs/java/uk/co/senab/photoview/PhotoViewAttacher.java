// Stand-in for the PhotoView library, which no registry serves in the form this app calls (the
// app calls PhotoView.setImageUrl(String, ProgressBar)): holds the listener type PhotoView tells
// of each change of its zoom/pan matrix.
package uk.co.senab.photoview;

import android.graphics.RectF;

public final class PhotoViewAttacher {

    private PhotoViewAttacher() {
    }

    public interface OnMatrixChangedListener {
        /**
         * @param rect where the picture is now drawn, in the view's content coordinates
         */
        void onMatrixChanged(RectF rect);
    }
}
