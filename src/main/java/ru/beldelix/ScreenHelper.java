/*
 * Reports the default display's size in pixels.
 */
package ru.beldelix;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenHelper {
    /**
     * From API 13 it uses Display.getSize, and before that DisplayMetrics. Both return width and
     * height in pixels.
     */
    public static Point getScreenSize(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            return size;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            return new Point(dm.widthPixels, dm.heightPixels);
        }
    }
}
