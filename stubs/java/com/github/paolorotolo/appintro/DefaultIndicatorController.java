// Stand-in for AppIntro's DefaultIndicatorController, which no registry serves in the form this
// app calls (no version has these signatures, and its class is not public): fills the container
// with one ImageView dot per page and shows the selected drawable on the current page's dot, the
// unselected one on the others.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class DefaultIndicatorController implements IndicatorController {

    private Context context;
    private LinearLayout container;
    private final List<ImageView> dots = new ArrayList<ImageView>();
    private int selectedDrawableRes;
    private int unselectedDrawableRes;

    public DefaultIndicatorController() {
    }

    @Override
    public View newInstance(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;
        return container;
    }

    /**
     * Replaces the container's dots by slideCount new ones, the first one selected.
     */
    @Override
    public void initialize(int slideCount, int selectedDrawableRes, int unselectedDrawableRes) {
        this.selectedDrawableRes = selectedDrawableRes;
        this.unselectedDrawableRes = unselectedDrawableRes;
        container.removeAllViews();
        dots.clear();
        final int margin = (int) (4 * context.getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < slideCount; i++) {
            final ImageView dot = new ImageView(context);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            container.addView(dot, params);
            dots.add(dot);
        }
        selectPosition(0);
    }

    @Override
    public void selectPosition(int index) {
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).setImageResource(i == index ? selectedDrawableRes : unselectedDrawableRes);
        }
    }
}
