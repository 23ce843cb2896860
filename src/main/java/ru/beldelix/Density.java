package ru.beldelix;

import android.content.Context;

public class Density {
    /**
     * Pixels per dp on the current display, e.g. 2.0 on an xhdpi screen.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The dp value in pixels for the current density, rounded, e.g. 4 dp gives 8 px at 2.0.
     */
    public static int getIntValue(Context context, int dp) {
        return (int) (dp * getDensity(context) + 0.5f);
    }
}
