/*
 * Shows a product menu list with per-row ordering controls, keeps a cached basket quantity per
 * product, and forwards order, plus, minus and row taps to a listener supplied by the caller.
 * setData and addData wrap products in ProductEntity holders whose quantity starts at -1, meaning
 * not yet read. getView binds a row, and updateCounts reads the basket lazily and switches between
 * the order button and the minus/counter/plus group. onClick changes the cached quantity before
 * notifying the listener, and resetProductsPrices drops every cached quantity once the basket sum
 * differs from the last snapshot. The basket is read in setData from the constructor onward, so it
 * must not be null.
 */
package ru.cymevo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Basket;
import ru.cymevo.data.BasketItem;
import ru.cymevo.data.Currency;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.Product;
import ru.cymevo.utils.TextFormatter;

public class MenuProductPageAdapter extends BaseAdapter implements View.OnClickListener {
    private final LayoutInflater inflater;
    private final IOnClickListener onClickListener;


    private ArrayList<ProductEntity>  items;
    private Basket basket;
    /**
     * Basket sum at the last sync; resetProductsPrices compares against it to skip redundant
     * refreshes.
     */
    private float orderSum = 0;

    private DisplayImageOptions     displayImageOptions;
    private ImageSize               imageTargetSize;
    private ImageLoader             imageLoader;
    private Currency                currency;


    /**
     * Builds loader options that show one colored stub, sized to the target image size, while
     * loading, for an empty URL and on failure; imageTargetSize must already be set.
     */
    private final DisplayImageOptions buildIconImageDisplayOptions(){
        final _Application application = (_Application) inflater.getContext().getApplicationContext();
        final DisplayImageOptions.Builder b = application.generateDefaultImageOptionsBuilder();
        final ColorDrawable stubDrawable = new ColorDrawable(application.getResources().getColor(R.color.image_stub));
        stubDrawable.setBounds(0, 0, imageTargetSize.getWidth(), imageTargetSize.getHeight());
        b.showImageOnLoading(stubDrawable);
        b.showImageForEmptyUri(stubDrawable);
        b.showImageOnFail(stubDrawable);
        return b.build();
    }

    /**
     * Data is set before the image fields exist, which works because setData only reads the
     * basket. The currency comes from the delivery organization and falls back to the basket's
     * currency.
     */
    public MenuProductPageAdapter(LayoutInflater inflater, Basket basket, ArrayList<Product> products, DeliveryOrganization deliveryOrganization, final IOnClickListener onClickListener){
        super();

        this.inflater       = inflater;
        this.basket         = basket;

        setData(products, false);


        final Context context       = inflater.getContext();
        final Resources resources   = context.getResources();

        this.onClickListener    = onClickListener;

        final int imageSize     = resources.getDimensionPixelOffset(R.dimen.menu_product_image_size);
        this.imageTargetSize    = new ImageSize(imageSize, imageSize);
        this.imageLoader        = ((_Application)context.getApplicationContext()).getImageLoader();
        // Must follow the image size assignment because the stub bounds are taken from it.
        this.displayImageOptions = buildIconImageDisplayOptions();


        if(null != deliveryOrganization){
            currency    = deliveryOrganization.currency;
        }
        if(null == currency && null != basket){
            currency    = basket.currency;
        }
    }

    /**
     * Null products become an empty list, so getCount still works. Each call rebuilds every
     * entity, which drops cached quantities, and takes a new snapshot of the basket sum.
     */
    public void setData(ArrayList<Product> products, boolean updateUI){
        if(null == products){
            products    = new ArrayList<>();
        }
        final ArrayList<ProductEntity>  productEntities = new ArrayList<>(products.size());
        for(final Product product : products){
            final ProductEntity productEntity   = new ProductEntity(product);
            productEntities.add(productEntity);
        }
        this.items  = productEntities;
        this.orderSum   = basket.getSum();

        if(updateUI){
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts new entities at position in the current list, e.g. position 0 prepends them. A null
     * or empty list changes nothing, and when no list exists yet the new one replaces it outright.
     */
    public void addData(final int position, final ArrayList<Product> products, boolean updateUI){
        if(null != products && false == products.isEmpty()){
            final ArrayList<ProductEntity>  productEntities = new ArrayList<>(products.size());
            for(final Product product : products){
                final ProductEntity productEntity   = new ProductEntity(product);
                productEntities.add(productEntity);
            }
            if(null == this.items){
                this.items  = productEntities;
            }
            else{
                this.items.addAll(position, productEntities);
            }
            if(updateUI){
                notifyDataSetChanged();
            }
        }
    }

    public ArrayList<ProductEntity> getItems(){
        return items;
    }

    public String getFilterPattern(){
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ProductEntity getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's child views. It is stored as the row's tag and as the tag of the button
     * containers, so click handlers can find it.
     */
    private static final class ViewHolder{
        public final TextView       title;
        public final ImageView      image;
        public final View           orderButton;
        public final View           orderMinus;
        public final View           orderPlus;
        public final TextView       description;
        public final TextView       price;
        public final TextView       counter;

        public ViewHolder(TextView title, ImageView image, View orderBtn, TextView description,
                          TextView price, final View orderMinusBtn, final TextView counter, final View orderPlusBtn){

            this.title          = title;
            this.image          = image;
            this.orderButton    = orderBtn;

            this.description    = description;
            this.price          = price;

            this.orderMinus     = orderMinusBtn;
            this.counter        = counter;
            this.orderPlus      = orderPlusBtn;

        }
    }

    /**
     * Resolves a lazy quantity, then shows either the single order button (quantity zero, negative
     * or absent from the basket) or minus, counter and plus with the count. Example: the basket
     * holds 2, so the counter reads "2" with minus and plus visible; a product not in the basket
     * stays -1 and the order button shows. Visibility is changed only when it differs.
     */
    private void updateCounts(final ViewHolder holder, final ProductEntity productEntity){
        // -1 means the quantity is not yet taken from the basket
        if(-1 == productEntity.quantity){

            final BasketItem basketItem = basket.getItem(productEntity.product);
            productEntity.quantity  = null == basketItem? -1: basketItem.quantity_of_product;
        }

        if(0 < productEntity.quantity){
            if(holder.orderButton.getVisibility() == View.VISIBLE){
                holder.orderButton.setVisibility(View.GONE);
            }

            if(holder.orderMinus.getVisibility() != View.VISIBLE){
                holder.orderMinus.setVisibility(View.VISIBLE);
            }

            if(holder.counter.getVisibility() != View.VISIBLE){
                holder.counter.setVisibility(View.VISIBLE);
            }
            holder.counter.setText(Integer.toString(productEntity.quantity));

            if(holder.orderPlus.getVisibility() != View.VISIBLE){
                holder.orderPlus.setVisibility(View.VISIBLE);
            }
        }
        else{

            if(holder.orderMinus.getVisibility() == View.VISIBLE){
                holder.orderMinus.setVisibility(View.GONE);
            }
            if(holder.counter.getVisibility() == View.VISIBLE){
                holder.counter.setVisibility(View.GONE);
            }
            if(holder.orderPlus.getVisibility() == View.VISIBLE){
                holder.orderPlus.setVisibility(View.GONE);
            }

            if(holder.orderButton.getVisibility() != View.VISIBLE){
                holder.orderButton.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ProductEntity productEntity    = items.get(position);
        final Product product   = productEntity.product;
        final ViewHolder    viewHolder;
        if(null == view){
            final LayoutInflater inflater   = this.inflater;
            // A newly inflated row gets this adapter as the click listener for the row and each
            // order button; a recycled row reuses the holder from its tag.
            view    = inflater.inflate(R.layout.delivery_menu_product_list_item, parent, false);

            view.setOnClickListener(this);

            final View orderButton  = view.findViewById(R.id.order);
            orderButton.setOnClickListener(this);

            final View orderMinusButton  = view.findViewById(R.id.order_minus);
            orderMinusButton.setOnClickListener(this);

            final View orderPlusButton  = view.findViewById(R.id.order_plus);
            orderPlusButton.setOnClickListener(this);

            final View bottomFrame  = view.findViewById(R.id.bottom_frame);
            // Registering even a null listener makes the frame clickable, so taps on it are
            // consumed instead of opening the row.
            bottomFrame.setOnClickListener(null);

            viewHolder = new ViewHolder(
                    (TextView) view.findViewById(R.id.title),
                    (ImageView) view.findViewById(R.id.image),
                    orderButton,
                    (TextView) view.findViewById(R.id.desc),
                    (TextView) view.findViewById(R.id.price),
                    orderMinusButton,
                    (TextView)view.findViewById(R.id.order_counter),
                    orderPlusButton
                    );

            view.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder)view.getTag();
        }

        // The button containers carry the holder and each button carries this row's entity. They
        // are retagged on every bind because recycled rows switch products.
        final String    title   = product.title;

        ((View)viewHolder.orderMinus.getParent()).setTag(viewHolder);
        ((View)viewHolder.orderButton.getParent()).setTag(viewHolder);

        viewHolder.title.setText(title);

        viewHolder.description.setText(product.description);

        viewHolder.orderButton.setTag(productEntity);

        viewHolder.orderMinus.setTag(productEntity);
        viewHolder.orderPlus.setTag(productEntity);

        viewHolder.price.setText(TextFormatter.getPriceString(inflater.getContext(), product.price, currency));


        final String    mainImageUrl    = product.main_image;
        // The image view's tag keeps the last URL loaded into it. The length check plus
        // regionMatches amounts to equality, so an unchanged URL skips reloading, while a null URL
        // on either side always reloads.
        final String    viewImageUrl    = (String)viewHolder.image.getTag();
        if(null == mainImageUrl || null == viewImageUrl ||
                mainImageUrl.length() != viewImageUrl.length() || !mainImageUrl.regionMatches(0, viewImageUrl, 0, mainImageUrl.length())
                ){
            imageLoader.displayImage(mainImageUrl,
                    new ImageViewAware(viewHolder.image),
                    displayImageOptions,
                    imageTargetSize,
                    null, null);

            viewHolder.image.setTag(mainImageUrl);
        }

        updateCounts(viewHolder, productEntity);

        return view;
    }

    @Override
    public void onClick(View v) {

        // The clicked view is disabled while its handler runs and re-enabled at the end.
        v.setEnabled(false);

        switch(v.getId()){
            // The row's tag is the holder set at inflation, and the entity is reached through the
            // order button's tag. After the refresh, quantity goes back to -1 so the next bind
            // reads the basket again once the listener has had a chance to change it.
            case R.id.list_item: {

                final ViewHolder    viewHolder  = (ViewHolder)v.getTag();

                final ProductEntity productEntity   = (ProductEntity)viewHolder.orderButton.getTag();
                if(null != productEntity){

                    updateCounts(viewHolder, productEntity);

                    productEntity.quantity  = -1;

                    if (null != onClickListener) {
                        onClickListener.onItemClick(v, productEntity.product);
                    }

                    // Taking the sum after the listener means resetProductsPrices will not treat
                    // this change as one made elsewhere.
                    orderSum    = basket.getSum();
                }
            }
            break;

            case R.id.order_minus:{
                // Decrements the cached count and updates the row before calling the listener with
                // the new count; at 0 the row falls back to the order button. Example: 1 becomes 0
                // and hides minus, counter and plus.
                ProductEntity productEntity   = (ProductEntity)v.getTag();
                if(null != productEntity){

                    productEntity.quantity--;

                    final View contextView  = ((View)v.getParent());
                    final ViewHolder viewHolder = (ViewHolder)contextView.getTag();
                    updateCounts(viewHolder, productEntity);

                    onClickListener.onMinusClick(v, productEntity.product, productEntity.quantity);

                    orderSum    = basket.getSum();
                }
            }
            break;

            case R.id.order:{

                // A first order always starts at quantity 1 and is shown before the listener
                // updates the basket.
                ProductEntity productEntity   = (ProductEntity)v.getTag();
                if(null != productEntity){

                    productEntity.quantity  = 1;
                    final View contextView  = ((View)v.getParent());
                    final ViewHolder viewHolder = (ViewHolder)contextView.getTag();
                    updateCounts(viewHolder, productEntity);

                    onClickListener.onOrderClick(v, productEntity, productEntity.quantity);

                    orderSum    = basket.getSum();
                }
            }
            break;

            case R.id.order_plus:{

                // Increments the cached count, e.g. 2 becomes 3, and shows it before the listener
                // is told.
                ProductEntity productEntity   = (ProductEntity)v.getTag();
                if(null != productEntity){
                    productEntity.quantity++;
                    final View contextView  = ((View)v.getParent());
                    final ViewHolder viewHolder = (ViewHolder)contextView.getTag();
                    updateCounts(viewHolder, productEntity);

                    onClickListener.onPlusClick(v, productEntity, productEntity.quantity);

                    orderSum    = basket.getSum();
                }
            }
            break;

        }

        v.setEnabled(true);
    }


    /**
     * Clears cached quantities and redraws only when the basket sum differs from the snapshot, for
     * example after a change made outside this list; exact float equality decides this.
     */
    public void resetProductsPrices(){
    	if (orderSum == basket.getSum()) {
			return;
		}
        orderSum    = basket.getSum();
        final ArrayList<ProductEntity> items    = this.items;
        if(null != items){
            for (final ProductEntity productEntity : items) {
                productEntity.quantity = -1;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Callbacks receive the entity or product and the already updated quantity. The order, minus
     * and plus handlers call the listener without a null check, so a listener is needed once those
     * buttons are used.
     */
    public interface IOnClickListener {
        void onItemClick(final View view, final Product product);

        void onOrderClick(final View view, final ProductEntity productEntity, final int quantity);
        void onMinusClick(final View view, final Product product, final int newCount);
        void onPlusClick(final View view, final ProductEntity productEntity, final int newCount);
    }

    public static final class ProductEntity{
        public final Product product;

        /**
         * -1 marks a quantity not yet read from the basket; updateCounts fills it, clicks change
         * it, and resets set it back to -1.
         */
        public int quantity  = -1;

        /**
         * The private constructor means only this adapter creates entities.
         */
        private ProductEntity(final Product product){
            this.product    = product;
        }
    }

}
