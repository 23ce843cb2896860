/*
 * Callback that receives a clicked URL span and the view showing it.
 */
package ru.beldelix;

import android.text.style.URLSpan;
import android.view.View;

public interface IOnLinkClick {
    void onLinkClick(URLSpan urlSpan, View view);
}
