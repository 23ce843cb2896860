// Stand-in for AppIntro's IndicatorController, which no registry serves in the form this app calls
// (no version has these signatures): draws page dots into a LinearLayout.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public interface IndicatorController {
    /**
     * Takes the container the dots go into and returns it.
     */
    View newInstance(Context context, LinearLayout container);

    void initialize(int slideCount, int selectedDrawableRes, int unselectedDrawableRes);

    void selectPosition(int index);
}
