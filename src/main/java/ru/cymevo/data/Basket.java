/*
 * Shopping basket entity whose items, currency and cached sum are transient and in memory only,
 * while status and server ids are plain fields. check compares an organization with the basket's
 * items so callers can keep a basket to one organization. getSumText caches the formatted total
 * until calculateSum or reset clears it. flushBasketCheckpoint stores the basket locally, then,
 * when asked and still flagged, posts it and either records the server basket id or deletes the
 * local basket, by item count.
 */
package ru.cymevo.data;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import ru.cymevo._Application;
import ru.cymevo.database.DbBasketHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.MarketApi;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.TextFormatter;

public class Basket extends Entity {
    public static final int BASKET_STATUS_INITIAL = 0;
    public static final int BASKET_STATUS_ORDERED = 1;

    public int status = BASKET_STATUS_INITIAL;
    public long order_id;
    public long cms_order_id;
    public long cms_basket_id;

    /**
     * Starts true in the constructor and is cleared only after a server post answers with rc 0;
     * while it is false flushBasketCheckpoint skips the post.
     */
    public transient boolean needSyncWithServer;

    public transient ArrayList<BasketItem> basketItems;
    public transient Currency currency;

    public Basket() {
        super(EntityType.Basket);
        this.createdAt = this.updatedAt = System.currentTimeMillis();
        this.needSyncWithServer = true;
    }

    public void reset() {
        if(null != this.basketItems)
            this.basketItems.clear();
    	this.sum = null;
        this.sumText = null;
    }

    public boolean check(DeliveryOrganization deliveryOrganization) {
        if(null != deliveryOrganization)
            return this.check(deliveryOrganization.id);
        return true;
    }
    public boolean check(Product product) {
        if(null != product)
            return this.check(product.organization_id);
        return true;
    }
    /**
     * Compares against the first item with a positive quantity and a loaded product; other items
     * are skipped, and an empty or null list accepts any organization.
     */
    private boolean check(long organization_id) {
        if( (null != this.basketItems) && (!this.basketItems.isEmpty()) ) {
            for(BasketItem bi : this.basketItems) {
                if( (0 < bi.quantity_of_product) && (null != bi.product) )
                    return organization_id == bi.product.organization_id;
            }
        }
        return true;
    }

    public transient String sumText;
    private transient Float sum;

    public float getSum() {
        return (null != this.sum) ? this.sum.floatValue() : 0F;
    }
    /**
     * Sums price times quantity over items with a product, e.g. 150.0 x 2 plus 49.5 x 1 gives
     * 349.5; clearing sumText makes the next getSumText reformat.
     */
    public void calculateSum() {
        if( (null != this.basketItems) && (!this.basketItems.isEmpty()) ) {
            float p = 0F;
            for(BasketItem bi : this.basketItems) {
                if(null != bi.product)
                    p += bi.product.price * ((float)bi.quantity_of_product);
            }
            this.sum = p;
        }
        else
            this.sum = null;
        this.sumText = null;
    }
    public String getSumText(Context context,boolean bForceRecalculate) {
        if( (null != this.sumText) && (!bForceRecalculate) )
            return this.sumText;
        if(bForceRecalculate || (null == this.sum))
            this.calculateSum();
        // A zero or absent total returns "" without caching, so sumText stays null and the next
        // call tries again.
        if( (null != this.sum) && (0F != this.sum.floatValue()) ) {
            // Calls DbBasketHelper.extractCurrency with the readable database only when no
            // currency is set yet.
            if(null == this.currency)
                DbBasketHelper.extractCurrency(((_Application)GlobalContext.getApplication()).getDbHelper().getReadableDatabase(), this);
            this.sumText = TextFormatter.getPriceString(context, this.sum, this.currency);
            return this.sumText;
        }
        return "";
    }

    public boolean isEmpty() {
        return (null == this.basketItems) ? true : this.basketItems.isEmpty();
    }
    public BasketItem getItem(Product product) {
        if( (null != product) && (null != this.basketItems) && (!this.basketItems.isEmpty()) ) {
            final long product_id = product.id;
            for(final BasketItem item : this.basketItems)
                if(item.product_id == product_id)
                    return item;
        }
        return null;
    }
    public BasketItem addProduct(Product product,int nQuantity) {
        BasketItem item = null;
        if(null != product) {
            if(null == this.basketItems)
                this.basketItems = new ArrayList<BasketItem>();
            // Always appends a new item, even when one for the same product exists; getItem finds
            // an existing one.
            item = new BasketItem(product,nQuantity);
            this.basketItems.add(item);
        }
        return item;
    }
    public BasketItem removeProduct(Product product) {
        if( (null != product) && (null != this.basketItems) ) {
			final long product_id = product.id;
            final Iterator<BasketItem> iterator = this.basketItems.iterator();
            while(iterator.hasNext()) {
                final BasketItem item = iterator.next();
                if(item.product_id == product_id) {
                	// Only the first item with a matching product id is removed, and its quantity
                	// is zeroed so the returned item reads as empty.
                	item.quantity_of_product = 0;
                    iterator.remove();
                    return item;
                }
            }
        }
    	return null;
    }
    public static void flushBasketCheckpointAsync(final boolean bAndToServer,final Basket basket,final _Application application) {
        // Hands an AsyncTask to the application's executor so the database write and network post
        // run off the calling thread.
        application.getAsyncTaskExecutor().execute(new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                flushBasketCheckpoint(bAndToServer,basket,application);
                return null;
            }
        }, new Void[0]);
    }
    public static void flushBasketCheckpoint(boolean bAndToServer,Basket basket,_Application application) {
        // The local write comes first and ignores the flags, so the basket is stored even when the
        // post is skipped or fails.
        DbBasketHelper.insertBasket(application.getDbHelper().getWritableDatabase(),basket);
        if( (true == bAndToServer) && (true == basket.needSyncWithServer) ) {
            try {
                final HttpClient.Result result = MarketApi.postBasket(basket);

                // Only a one-item basket reads the server id from the "id" field, and only after
                // rc 0 with parsed data; baskets with more items skip id handling.
                if(1 == basket.basketItems.size()) {
                    // 0 : success
                    String basket_id = null;
                    if( (null != result) && (result.rc == 0) && (null != result.parseData) )
                    {
                        final JSONObject jsonObject = (JSONObject)result.parseData;
                        basket_id = jsonObject.optString("id", null);
                    }
                    if( (null != basket_id) && (!basket.isEmpty()) ) {
                        // A cms_basket_id of 0 means no server basket yet, so the tracker event
                        // below fires only when the first id arrives.
                        final boolean bFirstBasketCreation = 0L == basket.cms_basket_id; // basket not yet created on server
                        basket.cms_basket_id = Long.parseLong(basket_id);
                        DbBasketHelper.updateCMSBasketId(application.getDbHelper().getWritableDatabase(),basket.id,basket.cms_basket_id);

                        if(bFirstBasketCreation) {
                            final long organization_id = basket.basketItems.get(0).product.organization_id;
                            TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(application),
                                "event",
                                "delivery-org-cart-create",
                                null,
                                null,
                                TrackerEventHelper.appendLabelParameter(
                                        TrackerEventHelper.makeLabelParameter("entity_id",String.valueOf(organization_id)),
                                        TrackerEventHelper.makeLabelParameter("delivery_cart_id", basket_id)),
                                organization_id));
                        }
                    }
                }
                else if(0 == basket.basketItems.size()) {
                	// empty basket: remove it on our side
	                if( (null != result) && (result.rc == 0) ) {
	                    // After the local delete the basket is cleared from both the application's
	                    // root data and GlobalContext's root data.
	                    DbBasketHelper.removeBasket(application.getDbHelper().getWritableDatabase(), basket.id);
	                    application._rootData.basket = null;
	   			        GlobalContext.getRootData().basket = null;
	                }
                }
                // Any rc 0 answer clears the flag whatever the item count; exceptions are
                // swallowed, leaving the flag set for a later flush.
                if( (null != result) && (result.rc == 0) )
                    basket.needSyncWithServer = false;
            } catch(Throwable ignored) {}
        }
    }
}
