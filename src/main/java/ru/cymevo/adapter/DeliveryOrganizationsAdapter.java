/*
 * Binds delivery organizations to list rows, showing each one's name, kitchens, open/closed state,
 * minimum order, delivery price and time, rating and logo. Row widgets are looked up once per
 * inflated view and kept in a ViewHolder tag. The formatted text for each organization is built
 * once into a ViewInfo, stored on the organization's tag field and reused on later binds. Logos
 * load through the application's image loader, with one solid stub drawable shown for loading,
 * empty and failed states. Filtering does not scan the loaded list: it asks the owning fragment to
 * query the database with the typed pattern, and keeps that pattern for getFilterPattern.
 */
package ru.cymevo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Currency;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.Kitchen;
import ru.cymevo.database.DbCurrenciesHelper;
import ru.cymevo.fragment.DeliveriesFragment;
import ru.cymevo.utils.DateFormatter;
import ru.cymevo.utils.TextFormatter;

public class DeliveryOrganizationsAdapter extends ListAdapter<DeliveryOrganization>
{
    protected final LayoutInflater inflater;
    private final DeliveriesFragment m_fragment;
    protected final DateFormatter dateFormatter;
    /**
     * Last constraint given to doFilter; null before any filtering and again after the filter is
     * cleared.
     */
    private String m_filterPattern = null;
    /**
     * One switch for every row at once: when false, areAllItemsEnabled and isEnabled report every
     * row as disabled.
     */
    private boolean enabled = true;
    /**
     * Square target size in pixels, read from list_image_size, used both for decoding logos and
     * for the stub drawable's bounds.
     */
    private ImageSize imageTargetSize;
    private DisplayImageOptions displayImageOptions;
    private ImageLoader imageLoader;
    private final String priceFreeString;

    public DeliveryOrganizationsAdapter(LayoutInflater inflater,
                                  ArrayList<DeliveryOrganization> objects, DeliveriesFragment m_fragment)
    {
        super(inflater, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.
                delivery_organization_list_image_size), objects);
        this.inflater = inflater;
        this.m_fragment = m_fragment;
        // The free-price label is read once here and handed to each ViewInfo, so it is not looked
        // up for every row.
        this.priceFreeString = mContext.getString(R.string.price_free);
        Context context = inflater.getContext();
        Resources res = context.getResources();
        this.dateFormatter = new DateFormatter(context);
        int s = res.getDimensionPixelOffset(R.dimen.list_image_size);
        this.imageTargetSize = new ImageSize(s, s);
        // Must run after imageTargetSize is set, because the stub drawable's bounds are read from
        // it.
        this.displayImageOptions = buildIconImageDisplayOptions();
        // The loader comes from the Application object, so this adapter uses the single instance
        // the application holds.
        this.imageLoader = ((_Application) context.getApplicationContext()).getImageLoader();
    }

    public String getFilterPattern()
    {
        return this.m_filterPattern;
    }

    /**
     * Starts from the application's default options and replaces the loading, empty-URI and
     * failure images with one color drawable sized to imageTargetSize, so a row keeps its layout
     * while a logo is missing.
     */
    private DisplayImageOptions buildIconImageDisplayOptions()
    {
        _Application app = (_Application) inflater.getContext().getApplicationContext();
        DisplayImageOptions.Builder builder = app.generateDefaultImageOptionsBuilder();
        ColorDrawable d = new ColorDrawable
                (app.getResources().getColor(R.color.image_stub));
        d.setBounds(0, 0, this.imageTargetSize.getWidth(), this.imageTargetSize.getHeight());
        builder.showImageOnLoading(d);
        builder.showImageForEmptyUri(d);
        builder.showImageOnFail(d);
        return builder.build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DeliveryOrganization item = this.getItem(position);
        return getEventView(item, convertView, parent);
    }

    public View getEventView(DeliveryOrganization object, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            final int layoutId = R.layout.delivery_organizations_list_item;

            convertView = this.inflater.inflate(layoutId, parent, false);

            final RatingBar ratingBar = (RatingBar)convertView.findViewById(R.id.ratingBar);
            // A 0.05 step lets the bar show ratings such as 3.85 instead of rounding them to whole
            // or half stars.
            ratingBar.setStepSize(0.05f);

            holder = new ViewHolder((TextView)
                    convertView.findViewById(R.id.title),
                    (TextView) convertView.findViewById(R.id.subtitle),
                    (TextView) convertView.findViewById(R.id.time),
                    (ImageView) convertView.findViewById(R.id.image),
                    ratingBar,
                    (TextView) convertView.findViewById(R.id.min_order_price),
                    (TextView) convertView.findViewById(R.id.delivery_price),
                    (TextView) convertView.findViewById(R.id.delivery_time));
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Strings are built once per organization and cached on its tag, so the work-state text
        // keeps the time it was computed at on first bind; this adapter never rebuilds it.
        ViewInfo info = object.tag == null  ?  new ViewInfo(object, this.mContext, this.priceFreeString)
                :  (ViewInfo) (object.tag);
        if (object.tag == null)
        {
            object.tag = info;
        }
        holder.title.setText(object.title);
        final TextView tvSubtitle = holder.subtitle;
        tvSubtitle.setText(info.kitchens);
        final Pair<Boolean, String> workState = info.workState;
        // A null work-state text is shown as an empty line.
        CharSequence nearestWh = workState.second != null? workState.second: "";
        final TextView tvTime = holder.time;
        // The tag remembers the open/closed state whose color was last applied, so setTextColor is
        // only called when that state changes: open shows black, closed the attention color.
        if (tvTime.getTag() != workState.first) {
            if (workState.first) {
                tvTime.setTextColor(Color.BLACK);
            } else {
                tvTime.setTextColor(this.mContext.getResources().getColor(R.color.attention));
            }
            tvTime.setTag(workState.first);
        }
        tvTime.setText(nearestWh);

        holder.minOrderPrice.setText(info.minOrderPrice);
        holder.deliveryPrice.setText(info.deliveryPrice);
        holder.deliveryTime.setText(info.deliveryTime);
        holder.ratingBar.setRating((float) object.votes_rating);

        final String logo = object.logo;
        // Passing the target size makes the loader decode the logo at list-image size; a null logo
        // gets the stub set for empty URIs.
        this.imageLoader.displayImage(logo, new ImageViewAware(holder.image), this.displayImageOptions,
                this.imageTargetSize, null, null);

        return convertView;
    }

    /**
     * The first list passed becomes the adapter's backing list itself; later batches are added
     * into that same list, and setObjects is called again with it.
     */
    public void append(ArrayList<DeliveryOrganization> items)
    {
        if (this.mObjects == null)
            this.setObjects(items);
        else
        {
            final ArrayList<DeliveryOrganization> objects = this.mObjects;
            objects.addAll(items);
            this.setObjects(objects);
        }
    }

    /**
     * originalObjects is not read: results come from the fragment's database query with the
     * constraint, so the matching rules live in that query. An empty result leaves filteredObjects
     * untouched, and filterSet marks that a filter is now in effect.
     */
    @Override
    public void doFilter(String constraint, List<DeliveryOrganization> originalObjects,
                         ArrayList<DeliveryOrganization> filteredObjects)
    {
        this.m_filterPattern = constraint;
        final ArrayList<DeliveryOrganization> organizations =
                this.m_fragment.loadDataFromDb(2, 0L, 0, this.m_filterPattern);
        if (!organizations.isEmpty()) {
            filteredObjects.addAll(organizations);
        }
        this.filterSet = true;
    }

    @Override
    protected void onClearFilter(ArrayList<DeliveryOrganization> list)
    {
        // Only the stored pattern is reset, so getFilterPattern returns null once the filter is
        // gone.
        this.m_filterPattern = null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return this.enabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return this.enabled;
    }

    /**
     * Ids are simply row positions.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Formatted texts for one organization, computed once and kept in its tag field.
     */
    private static final class ViewInfo
    {
        String kitchens;
        String deliveryTime;
        String minOrderPrice;
        String deliveryPrice;
        Pair<Boolean, String> workState;

        public ViewInfo(DeliveryOrganization organization, Context context, String priceFreeString)
        {
            this.workState = organization.getNearestWhString(System.currentTimeMillis(), context);
            Currency currency = organization.currency;
            if (null == currency)
            {
                // A missing currency is looked up by code and stored back on the organization, so
                // later builds skip the lookup.
                currency = DbCurrenciesHelper.get(organization.currency_code);
                organization.currency = currency;
            }
            this.minOrderPrice = TextFormatter.getPriceString(context, organization.min_order_price, currency);
            this.deliveryTime = TextFormatter.getTimeString(context.getResources(), organization.delivery_time);
            // A delivery price of zero shows the free-price label instead of a formatted amount.
            if (0 == organization.delivery_price)
                this.deliveryPrice = priceFreeString;
            else
               this.deliveryPrice = TextFormatter.getPriceString(context, organization.delivery_price, currency);
            final ArrayList<Kitchen> kitchens = organization.kitchens;
            if (kitchens != null && !kitchens.isEmpty()) {
                // Each name is followed by a space, e.g. Sushi and Pizza give "Sushi Pizza "; 15
                // characters per name is only the starting capacity.
                StringBuilder sb = new StringBuilder(kitchens.size() * 15);
                for (Kitchen kitchen : kitchens) {
                    sb.append(kitchen.name);
                    sb.append(' ');
                }
                this.kitchens = sb.toString();
            }
            // A null or empty kitchen list leaves the field null, so it is set to an empty string
            // before setText uses it.
            if (null == this.kitchens) {
                this.kitchens = "";
            }
        }
    }

    /**
     * Widgets of one inflated row, found once and stored as that view's tag.
     */
    protected static final class ViewHolder
    {
        public final TextView title;
        public final TextView subtitle;
        public final TextView time;
        public final ImageView image;
        public final RatingBar ratingBar;
        public final TextView minOrderPrice;
        public final TextView deliveryPrice;
        public final TextView deliveryTime;

        public ViewHolder(TextView title, TextView subtitle, TextView time, ImageView image,
                          RatingBar ratingBar, TextView minOrderPrice,
                          TextView deliveryPrice, TextView deliveryTime)
        {
            this.title = title;
            this.subtitle = subtitle;
            this.time = time;
            this.image = image;
            this.ratingBar = ratingBar;
            this.minOrderPrice = minOrderPrice;
            this.deliveryPrice = deliveryPrice;
            this.deliveryTime = deliveryTime;
        }
    }
}
