/*
 * Shows one product's detail page (title, optional description, formatted price and an
 * asynchronously loaded image) with a quantity counter and an order button that writes the chosen
 * quantity into the shared basket held by GlobalContext. setData must be called before the view is
 * created, because createView reads product, currency, count and runFromBasket to fill and shape
 * the layout. Clicks on the image, order, minus and plus buttons all go through the single
 * onClick. Ordering adds a new basket item or overwrites an existing item's quantity, marks the
 * basket for server sync, refreshes the activity's sum display and closes the page.
 */
package ru.cymevo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ru.cymevo.DialogHelper;
import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Basket;
import ru.cymevo.data.BasketItem;
import ru.cymevo.data.Currency;
import ru.cymevo.data.Product;
import ru.cymevo.database.DbBasketHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.TextFormatter;
import ru.beldelix.Density;

@SuppressWarnings("RedundantIfStatement")
public class DeliveryProductFragment extends BaseFragment implements View.OnClickListener {
    public static final String NAME = "DeliveryProductFragment";

    private String title;
    private Product product;
    /**
     * True when the page was opened from the basket: the bottom order frame is then hidden and the
     * basket action simply closes this page.
     */
    private boolean runFromBasket;
    private Currency currency;
    /**
     * Quantity shown in the counter; starts at 1, and the minus button never lowers it below 1.
     */
    private int count=1;

    private TextView orderCounter;
    private View orderButton;
    
    public DeliveryProductFragment() {
    }

    /**
     * A count of 0 becomes 1, so setData(c, p, 0, false) leaves count at 1; any other value,
     * including a negative one, is kept as given.
     */
    public void setData(Currency currency, Product product, int count, boolean runFromBasket) {
        this.currency = currency;
        this.product = product;
        this.count = count == 0 ? 1 : count;
        this.runFromBasket = runFromBasket;
    }
    /**
     * The product title is cached on the first call made while a product is set, so a later
     * setData with another product does not change it; without a product this returns null.
     */
    public CharSequence getTitle() {
        if(title==null&&product!=null) {
            title=product.title;
        }
        return title;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.delivery_product, container, false);

        NestedScrollView scrollView = (NestedScrollView) result.findViewById(R.id.scrollView);

        MainActivity mainActivity = (MainActivity) getActivity();

        // Keeps the body at least one pixel taller than the activity's content root, so the scroll
        // view has some scroll range even for short content.
        View view = result.findViewById(R.id.body);
        View root = mainActivity.getContentRoot();
        if(root!=null) {
            view.setMinimumHeight(root.getHeight() + 1);
        }

        orderButton = result.findViewById(R.id.order);
        orderButton.setOnClickListener(this);

        View minusButton = result.findViewById(R.id.order_minus);
        minusButton.setOnClickListener(this);

        View plusButton = result.findViewById(R.id.order_plus);
        plusButton.setOnClickListener(this);

        // Ordering from inside the basket is not offered, so the counter and order button frame
        // are removed.
        if(runFromBasket) {
            View frame = result.findViewById(R.id.bottom_frame);
            frame.setVisibility(View.GONE);
        }

        BottomNavigationBar bottomNavigationBar = mainActivity.getBottomNavigationBar();

        // The bottom bar reacts to scrolling only when the activity actually supplies one.
        if(bottomNavigationBar!=null) {
            scrollView.setOnScrollChangeListener(new BottomBarScrollNestedViewOnScrollChangeListener(bottomNavigationBar));
        }

        // Texts, image and counter are filled only when a product was set; otherwise the bare
        // layout with its listeners is returned.
        if(product!=null) {
            TextView textView = (TextView) result.findViewById(R.id.title);
            textView.setText(product.title);

            String desc = product.description;

            textView = (TextView) result.findViewById(R.id.desc);

            // A null or empty description hides the field instead of leaving a blank gap.
            if(desc==null||desc.length()==0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(desc);
            }

            Context context = inflater.getContext();

            textView = (TextView) result.findViewById(R.id.price);
            textView.setText(TextFormatter.getPriceString(context, product.price, currency));

            // With the order frame gone, the price gets extra bottom margin equal to the
            // activity's bottom bar height.
            if(runFromBasket) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                layoutParams.bottomMargin += mainActivity.getBottomBarHeight();
            }

            String thumbnailUrl = product.main_image;

            final ImageView thumbnailView = (ImageView) result.findViewById(R.id.image);
            final ImageView imageZoomView = (ImageView) result.findViewById(R.id.image_zoom);

            thumbnailView.setOnClickListener(this);

            final int imageWidth = result.getContext().getResources().getDimensionPixelOffset(R.dimen.product_image_size);

            _Application application = (_Application) context.getApplicationContext();

            final DisplayImageOptions.Builder displayImageOptionsBuilder = application.generateDefaultImageOptionsBuilder();

            // A colored square of product_image_size pixels serves as the image both when the URL
            // is empty and when loading fails.
            ColorDrawable imageStub = new ColorDrawable(application.getResources().getColor(R.color.image_stub));
            imageStub.setBounds(0, 0, imageWidth, imageWidth);

            displayImageOptionsBuilder.showImageForEmptyUri(imageStub);
            displayImageOptionsBuilder.showImageOnFail(imageStub);
            DisplayImageOptions root_category_options = displayImageOptionsBuilder.build();

            // On failure, cancellation, or completion with an empty URI, the thumbnail is resized
            // to the stub square with a top margin of Density.getIntValue(context, 20). Only a
            // completed load with a non-empty URI reveals the zoom indicator.
            application.getImageLoader().displayImage(thumbnailUrl, new ImageViewAware(thumbnailView), root_category_options, null, new ImageLoadingListener() {
                private void setStubImageParams() {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) thumbnailView.getLayoutParams();
                    layoutParams.topMargin = Density.getIntValue(thumbnailView.getContext(), 20);
                    layoutParams.height = imageWidth;
                    layoutParams.width = imageWidth;
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    setStubImageParams();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if(TextUtils.isEmpty(imageUri)) {
                        setStubImageParams();
                    } else {
                        imageZoomView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    setStubImageParams();
                }
            }, null);

            orderCounter = (TextView) result.findViewById(R.id.order_counter);
            orderCounter.setBackgroundColor(Color.WHITE);
            orderCounter.setText(Integer.toString(count));
            // With the count normalized by setData, ordering starts enabled unless a negative
            // count was passed in.
            orderButton.setEnabled(count > 0 ? true : false);
        }

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Does nothing when there is no basket yet or the fragment is detached; otherwise shows the
     * sum text with the flag set to false.
     */
    private void showBasketSum() {
        Basket basket= GlobalContext.getRootData().basket;
        if(basket==null){
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        if(activity==null){
            return;
        }
        activity.showOrderSum(basket.getSumText(activity, false));
    }

    /**
     * The sum is read before and after getSumText. If it crosses zero in either direction, the
     * options menu is invalidated so it is rebuilt for the new state, and then the text is shown.
     */
    private void updateOrderSum(Basket basket, boolean showBasket) {
        MainActivity activity = (MainActivity) getActivity();
        if(activity==null) return;

        float topSum=basket.getSum();
        String topText= basket.getSumText(activity, showBasket);
        float newSum=basket.getSum();

        if((topSum==0&&newSum>0)||(topSum>0&&newSum==0)){
            activity.supportInvalidateOptionsMenu();
        }
        activity.showOrderSum(topText);
    }

    @NonNull
    private Basket getOrCreateBasket(View view){
        Basket basket = GlobalContext.getRootData().basket;
        if(basket==null){
            basket = new Basket();
            basket.currency=currency;
            GlobalContext.getRootData().basket =basket;
        }
        if(basket.currency==null) {
            if(!basket.isEmpty()&&!basket.isEmpty()) {
                _Application application = (_Application) GlobalContext.getApplication();
                DbBasketHelper.extractCurrency(application.getDbHelper().getReadableDatabase(), basket);
            }
        }
        return basket;
    }


    @Override
    public void onClick(View view) {
        // The clicked view is disabled while the click is handled and re-enabled afterwards.
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.image: {
                previewImage();
                break;
            }
            case R.id.order: {
                doOrder(view);
                break;
            }
            // Example: from count 3, two taps give 1, and a third tap leaves 1 but disables
            // ordering. A plus tap re-enables it.
            case R.id.order_minus: {
                if (count > 1) {
                    orderCounter.setText(Integer.toString(--count));
                }else {
                    orderButton.setEnabled(false);
                }
                break;
            }
            case R.id.order_plus: {
                orderCounter.setText(Integer.toString(++count));
                orderButton.setEnabled(true);
                break;
            }
        }
        view.setEnabled(true);
    }

    /**
     * Nothing opens when the product has no main image URL.
     */
    private void previewImage() {
        String mainImageUrl = product.main_image;
        if (TextUtils.isEmpty(mainImageUrl)) return;

        ImagePreview fragment = new ImagePreview();
        fragment.setData(mainImageUrl, product.title);
        openDetailFragment(fragment, "ImagePreview");
    }

    /**
     * For an item already in the basket, the quantity is replaced rather than added: a basket
     * holding 2 and a counter at 5 ends with 5. A new item is first tested with basket.check. If
     * that fails, a yes/no dialog is shown and nothing changes unless the user confirms.
     */
    void doOrder(final View view) {
        final Basket basket = getOrCreateBasket(view);

        BasketItem basketItem = basket.getItem(product);

        final boolean isFirst;

        if(basketItem==null) {
            if (!basket.check(product)) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity == null) return;

                CharSequence title = activity.getText(R.string.app_name);
                CharSequence message = activity.getText(R.string.a99);

                DialogHelper.show(activity, title, message, R.drawable.ic_help_outline_black_24dp
                        , activity.getText(R.string.yes), activity.getText(R.string.no)
                        , false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button acts: the basket is emptied and doOrder runs
                        // again, which now finds no item and retries the check against the emptied
                        // basket.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                basket.reset();
                                doOrder(view);
                            }
                        }
                    }
                });
                return;
            }else{
                basket.addProduct(product, count);
                // isFirst tells flushBasketCheckpointAsync whether this order added a new item or
                // updated an existing one.
                isFirst = true;
            }
        }else {
            basketItem.quantity_of_product = count;
            isFirst= false;
        }

        // Set before the flush so the saved checkpoint carries the pending-sync flag.
        basket.needSyncWithServer=true;

        Basket.flushBasketCheckpointAsync(isFirst, basket, (_Application) view.getContext().getApplicationContext());
        updateOrderSum(basket, true);
        // The sum is refreshed with showBasket set to true before the page closes, while the
        // activity is still reachable through getActivity.
        close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared and rebuilt from product_page, then the basket sum is shown again
        // for the new menu.
        beforeCreateOptionsMenu(menu);
        menu.clear();
        inflater.inflate(R.menu.product_page, menu);
        super.onCreateOptionsMenu(menu, inflater);
        showBasketSum();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.shopping_bag == item.getItemId()) {
            openBasket();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same action as the menu's basket item; the indicator is disabled while the basket opens.
     */
    @Override
    public void onRightIndicatorClick(View view) {
        view.setEnabled(false);
        openBasket();
        view.setEnabled(true);
    }

    /**
     * When opened from the basket, closing returns to it. Otherwise the basket page opens only if
     * a basket exists and holds at least one item.
     */
    private void openBasket() {
        if(runFromBasket) {
            close();
        } else {
            Basket basket = GlobalContext.getRootData().basket;
            if (basket == null)
                return;
            if (basket.isEmpty())
                return;
            DeliveryBasketFragment fragment = new DeliveryBasketFragment();
            openDetailFragment(fragment, "DeliveryBasketFragment");
        }
    }
}
