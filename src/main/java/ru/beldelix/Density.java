package ru.beldelix;

import android.content.Context;

public class Density {
    /**
     * Pixels per dp on the current display, e.g. 2.0 on an xhdpi screen.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
