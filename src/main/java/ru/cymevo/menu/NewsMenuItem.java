/*
 * Shows a numeric badge after the news menu item's title. It hides the item's action view when the
 * count is null or zero and shows it otherwise. init caches the item, its action view, its title
 * and a badge color. The color comes from resources when an action view exists and from a fixed
 * hex literal otherwise. setValue stores an Integer count, and show rebuilds the title.
 */
package ru.cymevo.menu;

import android.graphics.Color;
import android.support.v4.view.MenuItemCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ru.cymevo.R;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.CircleBadgeSpan;
import ru.beldelix.Density;

public class NewsMenuItem implements ICustomMenuItem {

    @Override
    public void init(Menu menu) {
        menuItem = menu.findItem(R.id.menu_item_news);

        actionView = MenuItemCompat.getActionView(menuItem);

        title = menuItem.getTitle();

        if ( actionView != null ) {
            color = actionView.getContext().getResources().getColor(R.color.menu_indication_color);
        } else {
            color = Color.parseColor("#fe3824");
        }
    }

    @Override
    public void show() {
        // Null is tested before the comparison with 0 unboxes count, so an unset count does not
        // throw.
        if (count == null || count == 0) {
            if ( actionView != null ) {
                actionView.setVisibility(View.GONE);
            }

            menuItem.setTitle(title);
        } else {
            if ( actionView != null ) {
                actionView.setVisibility(View.VISIBLE);
            }

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(title);
            int start = stringBuilder.length();

            // Counts above 99 are capped to the text "99+": 150 shows as 99+, while 99 shows as
            // 99.
            if (count > 99) {
                stringBuilder.append("99+");
            } else {
                stringBuilder.append(Integer.toString(count));
            }

            // Density is taken from the action view's context when there is one and from the
            // application context otherwise, so a badge can still be drawn without an action view.
            float density = actionView != null ? Density.getDensity(actionView.getContext())
                    : Density.getDensity(GlobalContext.getApplication());
            stringBuilder.setSpan(new CircleBadgeSpan(color,
                    density), start, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            menuItem.setTitle(stringBuilder);
        }
    }

    @Override
    public void setValue(Object value) {
        count = (Integer)value;
    }

    private MenuItem menuItem;

    private CharSequence title;
    private View actionView;
    private Integer count;
    private int color;
}
