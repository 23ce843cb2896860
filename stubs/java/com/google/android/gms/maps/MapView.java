// Stand-in for Google Play services' maps MapView, which no registry serves in a usable form (the
// served builds are AndroidX ones and draw through the Play services app, which the host lacks):
// a plain FrameLayout container the app's map view subclasses; it draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
