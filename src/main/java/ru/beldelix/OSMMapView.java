/*
 * A plain View subclass that adds only a single-context constructor.
 */
package ru.beldelix;

import android.content.Context;
import android.view.View;

public class OSMMapView extends View{
    public OSMMapView(Context context) {
        super(context);
    }
}
