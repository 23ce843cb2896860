// Stand-in for a copied support-library SwipeRefreshLayoutBottom, which no registry serves: the
// support library's own SwipeRefreshLayout (pull down to refresh), with a listener type of its
// own name.
package android.support.library21.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class SwipeRefreshLayoutBottom extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public SwipeRefreshLayoutBottom(Context context) {
        super(context);
    }

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
