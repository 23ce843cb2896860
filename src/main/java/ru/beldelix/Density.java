package ru.beldelix;

import android.content.Context;
import android.content.res.Resources;

public class Density {
    /**
     * Pixels per dp on the current display, e.g. 2.0 on an xhdpi screen.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The dp value in whole pixels for the current density, rounded.
     */
    public static int getIntValue(Context context, int dp) {
        return getIntValue(context.getResources(), dp);
    }

    public static int getIntValue(Resources resources, int dp) {
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }
}
