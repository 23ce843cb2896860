/*
 * Labels the delivery menu item with either its plain title or the title followed by a sum string
 * drawn inside a rounded colored background. init must run first: it caches the item, its original
 * title, the indication color and an 8-unit padding converted through Density. setValue stores the
 * sum, and show rebuilds the title from these.
 */
package ru.cymevo.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import ru.cymevo.R;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.Density;
import ru.beldelix.RoundedBackgroundSpan;

public class DeliveryMenuItem implements ICustomMenuItem {

    @Override
    public void init(Menu menu) {
        menuItem = menu.findItem(R.id.menu_item_delivery);
        // The original title is kept so that show can restore it, and a sum is never added onto a
        // title that was already decorated.
        title = menuItem.getTitle();

        Context context = GlobalContext.getApplication();
        Resources resources = context.getResources();

        color = resources.getColor(R.color.menu_indication_color);
        padding = Density.getIntValue(context, 8);
    }

    @Override
    public void show() {
        if ( TextUtils.isEmpty( sum ) ) {
            menuItem.setTitle(title);
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(title).append(indent);
            // start marks where the sum begins, after the title and the four-space indent, so only
            // the sum gets the span; a title "Delivery" gives start 12.
            int start = builder.length();
            builder.append(sum);
            builder.setSpan( new RoundedBackgroundSpan(color, Color.WHITE, padding), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

            menuItem.setTitle(builder);
        }
    }

    @Override
    public void setValue(Object value) {
        // A non-null value that is not a String throws ClassCastException here; null makes show
        // fall back to the plain title.
        sum = (String)value;
    }

    private MenuItem menuItem;
    private CharSequence title;
    private String indent = "    ";
    private String sum;
    private int color;
    private int padding;
}
