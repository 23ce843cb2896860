/*
 * Builds a PopupMenu from a menu resource and can force it to show item icons.
 */
package ru.beldelix;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PopupMenuHelper {
    /**
     * Returns null when context is null. Otherwise it inflates menuId into a menu anchored to
     * anchor and attaches listener.
     */
    public static PopupMenu createPopupMenu(Context context, View anchor, PopupMenu.OnMenuItemClickListener listener, int menuId, boolean setForceShowIcon) {
        if (null == context)
            return null;

        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.inflate(menuId);

        popupMenu.setOnMenuItemClickListener(listener);

        // Force-showing icons
        if (setForceShowIcon) {
            try {
                // Reaches the private "mPopup" field and calls its setForceShowIcon(true) by
                // reflection. Any failure is ignored, and the menu then shows without forced
                // icons.
                final Field field = PopupMenu.class.getDeclaredField("mPopup");
                if (null != field) {
                    field.setAccessible(true);
                    final Object menuHelper = field.get(popupMenu);
                    if (null != menuHelper) {
                        final Class<?>[] argTypes = new Class[]{boolean.class};
                        final Method method = menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes);
                        if (null != method) {
                            method.invoke(menuHelper, true);
                        }
                    }
                }
            } catch (Throwable ignore) {

            }
        }

        return popupMenu;
    }
}
