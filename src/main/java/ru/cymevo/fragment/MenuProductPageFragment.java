/*
 * Shows one product category of a delivery organization as an expanding grid and keeps the shared
 * basket in step with the order, plus and minus buttons of its items. Products come from the local
 * database in pages of 100. A mode-0 load then asks the server for products changed since the
 * newest stored one, writes them in a transaction and, if any arrived, reloads the list from the
 * start in mode 2. The basket sits in the global root data and is shared with other screens. Each
 * basket change marks it for server sync, saves a checkpoint in the background and refreshes the
 * order sum shown by the activity. The category must be set through setData before any load, since
 * the queries read its id without a null check.
 */
package ru.cymevo.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;

import ru.cymevo.DialogHelper;
import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.adapter.MenuProductPageAdapter;
import ru.cymevo.data.Basket;
import ru.cymevo.data.BasketItem;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.Product;
import ru.cymevo.data.ProductCategory;
import ru.cymevo.database.DBHelper;
import ru.cymevo.database.DbBasketHelper;
import ru.cymevo.database.DbDataHelper;
import ru.cymevo.database.DbProductHelper;
import ru.cymevo.remote.server.api.MarketApi;
import ru.cymevo.utils.DataReplicationHelper;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.EndlessScrollListener;
import ru.beldelix.ExpandableHeightGridView;
import ru.beldelix.ScreenHelper;
import ru.beldelix._DBHelper;

public class MenuProductPageFragment extends PageFragment implements EndlessScrollListener.EndlessListener, MenuProductPageAdapter.IOnClickListener {

        /**
         * Grid adapter built once with the view; the load tasks replace its items or add to them.
         */
        MenuProductPageAdapter adapter;
        /**
         * Set only when a mode-2 reload finishes, that is after a server update brought changes;
         * until then every select starts a new mode-0 load.
         */
        boolean onceLoaded;
        DeliveryOrganization deliveryOrganization;
        ProductCategory productCategory;
        /**
         * Running database page load; a new load request is ignored while this one is unfinished.
         */
        private AsyncTask<Void, Void, ArrayList<Product>> m_scrollTask;
        /**
         * Running server update, guarded the same way against overlapping runs.
         */
        private AsyncTask<Void, Void, ArrayList<Product>> m_updateTask;
        private ProgressBar progressBar;
        private String title;
        /**
         * Kept across view recreations so the inflated layout and adapter are reused instead of
         * rebuilt.
         */
        View _rootView;
        /**
         * Asks onViewCreated to start a load, either because onSelect came before the view existed
         * or because a kept view was handed out again.
         */
        private boolean updateOnCreateView;

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Stores what the page shows; a null title becomes empty and any other title is upper-cased.
     */
    public void setData(DeliveryOrganization deliveryOrganization,  ProductCategory productCategory, String title){
        this.deliveryOrganization = deliveryOrganization;
        this.productCategory = productCategory;
        this.title = null == title ? "" : title.toUpperCase();
    }

    /**
     * Makes the root view at least as tall as the screen; it is called again on configuration
     * changes because the screen height can change then.
     */
    private void correctViewSize(){
        if(_rootView == null) return;
        Point screen = ScreenHelper.getScreenSize(_rootView.getContext());
        _rootView.setMinimumHeight(screen.y);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        correctViewSize();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A kept view is returned as is, after the adapter resets its product prices, and a load
        // is requested for onViewCreated.
        if(_rootView != null)
        {
            resetProductsPrices();
            updateOnCreateView = true;
            return _rootView;
        }

        _rootView = inflater.inflate(R.layout.delivery_menu_product_page, container, false);
        progressBar = (ProgressBar) _rootView.findViewById(R.id.progress);

        ExpandableHeightGridView gridView = (ExpandableHeightGridView) _rootView.findViewById(R.id.gridView);
        gridView.setExpanded(true);
        correctViewSize();


        // Getting the basket here fills in its currency before the adapter receives it.
        Basket basket = getOrCreateBasket(_rootView);

        // A null category gives the adapter no initial products.
        adapter = new MenuProductPageAdapter(inflater,basket,null != productCategory ? productCategory.products : null, deliveryOrganization, this);
        gridView.setAdapter(adapter);

        MainActivity activity = (MainActivity) getActivity();

        return _rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(updateOnCreateView) {
            loadDataIfNeeded();
            updateOnCreateView = false;
        }
    }

    /**
     * Only a page that has not yet finished a server-driven reload starts a new mode-0 load.
     */
    private void loadDataIfNeeded() {
        if(!onceLoaded)
            loadDataFromDb(0);
    }

    /**
     * Called when the page becomes selected; without an activity or a view the load is deferred to
     * onViewCreated.
     */
    public void onSelect(){
        if(getActivity() != null && this._rootView != null)
        {
            loadDataIfNeeded();
        }
        else updateOnCreateView = true;
    }

    /**
     * Mode 1 appends the next database page after the last shown item, with no server update.
     */
    @Override
    public void loadData() {
            loadDataFromDb(1);
    }

        @Override
        public void onItemClick(View view, Product item) {

            MainActivity activity = (MainActivity) getActivity();
            DeliveryProductFragment i = new DeliveryProductFragment();
            // The detail page opens with the quantity already in the basket, or 1 when the product
            // is not there.
            BasketItem itm=GlobalContext.getRootData().basket!=null?GlobalContext.getRootData().basket.getItem(item):null;
            int i_count=(itm!=null)?itm.quantity_of_product:1;
            i.setData(null != deliveryOrganization ? deliveryOrganization.currency : null, item,
                    i_count, false);
            activity.openDetailFragment(i, "DeliveryProductFragment");
        }

        /**
         * Ordering acts exactly as a plus click with the chosen quantity.
         */
        public void onOrderClick(View view, MenuProductPageAdapter.ProductEntity productEntity, int quantity) {
            onPlusClick(view, productEntity, quantity);

        }

        /**
         * Sets the basket quantity of the product to quantity, adding the product if absent. When
         * basket.check returns false for a new product, the user is asked whether to empty the
         * basket. Yes resets it and repeats this call, which then adds the product to the empty
         * basket. No sets the entity quantity to -1 and redraws the grid.
         */
        public void onPlusClick(final View view, final MenuProductPageAdapter.ProductEntity productEntity, final int quantity) {
            final Basket basket = getOrCreateBasket(view);

            final Product product = productEntity.product;
            BasketItem basketItem = basket.getItem(product);
            if (null == basketItem) {
                boolean isOneProd = basket.check(product);
                if (!isOneProd) {

                    MainActivity activity = (MainActivity) getActivity();
                    // Without an activity no dialog can be shown, so the click is dropped and the
                    // basket is left unchanged.
                    if (activity == null) {
                        return;
                    }
                    DialogHelper.show(activity,
                            activity.getText(R.string.app_name),
                            activity.getText(R.string.a99),
                            R.drawable.ic_help_outline_black_24dp,
                            activity.getText(R.string.yes), activity.getText(R.string.no), false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    basket.reset();
                                    onPlusClick(view, productEntity, quantity);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    productEntity.quantity = -1;
                                    adapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                    });
                    return;
                }
                basket.addProduct(product, quantity);
            } else {
                // An existing item takes the new quantity outright; for example 3 replaces 2
                // rather than making 5.
                basketItem.quantity_of_product = quantity;
            }

            basket.needSyncWithServer = true;


            _Application app = (_Application) view.getContext().getApplicationContext();
            // The checkpoint is told whether an item was added, as opposed to only a quantity
            // changing.
            boolean isNewItem = null == basketItem;
            Basket.flushBasketCheckpointAsync(isNewItem, basket, app);

            updateBasketSum(basket, true);
        }

    /**
     * A quantity of 0 removes the product and any other value replaces its count. A product that
     * is not in the basket is ignored and nothing is synced.
     */
    public void onMinusClick(View view, Product item, int quantity) {
        final Basket basket = getOrCreateBasket(view);

        BasketItem basketItem = basket.getItem(item);
        if (null == basketItem) {
            return;
        }

        boolean removed;
        if (0 == quantity) {
            basket.removeProduct(item);
            removed = true;
        } else {
            removed = false;
            basketItem.quantity_of_product = quantity;
        }
        basket.needSyncWithServer = true;
        // removed tells the checkpoint whether the set of items changed.
        Basket.flushBasketCheckpointAsync(removed, basket, (_Application) view.getContext().getApplicationContext());

        updateBasketSum(basket, true);
    }


        @Override
        public void onDetach() {
            // Leaving the page hides the order sum the activity was showing for it.
            MainActivity activity = (MainActivity) getActivity();
            if(activity!=null) activity.hideOrderSum(true);
            super.onDetach();
        }

    /**
     * Returns the global basket, creating and storing one when absent. A basket with no currency
     * takes the organization's currency; failing that, a non-empty basket has its currency read
     * from the database, while an empty one keeps none.
     */
    @NonNull
    private Basket getOrCreateBasket(View view) {
        Basket basket = GlobalContext.getRootData().basket;
        if (null == basket) {
            basket = new Basket();
            GlobalContext.getRootData().basket = basket;
        }

        if (null == basket.currency) {
            if (null != deliveryOrganization && null != deliveryOrganization.currency) {
                basket.currency = deliveryOrganization.currency;
            } else {
                if (!basket.isEmpty()) {
                    _Application app = (_Application) GlobalContext.getApplication();
                    DbBasketHelper.extractCurrency(app.getDbHelper().getReadableDatabase(), basket);
                }
            }
        }
        return basket;
    }

    /**
     * The sum is read on both sides of getSumText, and the options menu is rebuilt only when it
     * crosses zero, for example 0 to 350 or 120 to 0. That is when onPrepareOptionsMenu switches
     * the basket icon between enabled and disabled.
     */
    private void updateBasketSum(Basket basket, boolean withOptionsMenu) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        float oldSum = basket.getSum();
        String sum = basket.getSumText(activity, withOptionsMenu);
        float currentSum = basket.getSum();
        if (0 == oldSum && currentSum > 0
                || oldSum > 0 && 0 == currentSum) {
            activity.supportInvalidateOptionsMenu();
        }
        activity.showOrderSum(sum);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating the page menu also shows the current order sum.
        inflater.inflate(R.menu.products_page, menu);
        super.onCreateOptionsMenu(menu, inflater);

        showOrderSum();
    }

    /**
     * Shows the sum only when both a basket and an activity exist.
     */
    private void showOrderSum() {
        Basket basket = GlobalContext.getRootData().basket;
        if (null != basket) {
            MainActivity activity = (MainActivity) getActivity();
            if (null != activity) {
                activity.showOrderSum(basket.getSumText(activity, false));
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.shopping_bag);
        if(item != null) {
            Basket basket1 = GlobalContext.getRootData().basket;
            // The basket icon is enabled only with a positive sum; otherwise it is disabled and
            // drawn at alpha 77 of 255, about 30 percent.
            if(basket1 != null && basket1.getSum()  > 0) {
                item.setEnabled(true);
                item.getIcon().setAlpha(255);
            }
            else
            {
                item.setEnabled(false);
                item.getIcon().setAlpha(77);
            }
        }
    }

    /**
     * Runs on a background thread. It reads up to 100 products of this category into a new list,
     * passing the sort position and id of the last shown product (0 and 0 for the first page) and
     * the adapter filter pattern to the query.
     */
    public ArrayList<Product> loadDataFromDb(long prevProdId, int prevProdSort, String filterPattern) {
        _Application app = (_Application) GlobalContext.getApplication();
        ArrayList<Product> result = DbProductHelper.get1(app.getDbHelper().getWritableDatabase(),
                prevProdSort,
                prevProdId,
                100, filterPattern,
                "product_category_id = " + productCategory.id,
                new GenericCollectionAppendAdapter<Product, ArrayList<Product>>(new ArrayList<Product>()) {
                    @Override
                    public void add(Product item) {
                        getCollection().add(item);
                    }
                });

        return result;
    }

    /**
     * Mode 0 loads the first page and then updates from the server, mode 1 appends the next page,
     * and mode 2 reloads the first page without a server update. A call made while a previous page
     * load is unfinished is ignored, so repeated scroll calls never overlap.
     */
    private void loadDataFromDb( final int mode
    ) {
        if (null != m_scrollTask && AsyncTask.Status.FINISHED != m_scrollTask.getStatus()) {
            return;
        }

        final _Application application = (_Application) GlobalContext.getApplication();
        final MenuProductPageAdapter _adapter = adapter;
        final boolean updateFromServer = 0 == mode;
        // mode 2 reloads from the start, like mode 0, but without a server update
        final int startMode = 2 == mode ? 0 : mode;
        // Modes 0 and 2 start from an empty list with key 0 and 0. Mode 1 with, say, 100 shown
        // items uses the id and position of item 99 as the key.
        final int currentItemsCount = 0 == startMode ? 0 : _adapter.getCount();
        final long prevProdId = 0 == currentItemsCount ? 0 : _adapter.getItem(startMode < 0 ? 0 : currentItemsCount - 1).product.id;
        final int prevProdSort = 0 == currentItemsCount ? 0 : _adapter.getItem(startMode < 0 ? 0 : currentItemsCount - 1).product.position;
        final String filterPattern = _adapter.getFilterPattern();

        // The task is stored before it runs so the guard above sees it as running.
        application.getAsyncTaskExecutor().execute(m_scrollTask = new AsyncTask<Void, Void, ArrayList<Product>>() {
            @Override
            protected void onPreExecute() {
                if (0 == mode || 2 == mode) {
                    showProgressBar(true);
                }
            }
            @Override
            protected ArrayList<Product> doInBackground(Void... params) {


                return loadDataFromDb(prevProdId, prevProdSort,filterPattern);
            }

            @Override
            protected void onPostExecute(ArrayList<Product> result) {
                showProgressBar(false);

                if (null != result) {
                    // With no items shown, the result replaces the category's products and the
                    // adapter data. Otherwise it is appended at the end, or inserted at position 0
                    // for a negative mode.
                    if (0 == currentItemsCount) {
                        productCategory.products = result;
                        _adapter.setData(result, false);
                        _adapter.notifyDataSetChanged();
                    } else {
                        if(mode<0) {
                            if(productCategory.products==null) productCategory.products = result;
                            else productCategory.products.addAll(result);
                            if (0 != result.size()) {
                                _adapter.addData(0, result, false);
                                _adapter.notifyDataSetChanged();
                            }
                        }else{
                            if(productCategory.products==null) productCategory.products = result;
                            else productCategory.products.addAll(result);
                            if (0 != result.size()) {
                                _adapter.addData(currentItemsCount, result, false);
                                _adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                // Only mode 0 goes on to the server. The flag is true when the database returned
                // nothing, so the server update then shows the progress bar itself.
                if (true == updateFromServer) {
                    loadDataFromServer(mode, !(null != result && !result.isEmpty()));
                } else if (2 == mode) {
                    onceLoaded = true;
                }

                // Clearing the reference lets the next load start.
                m_scrollTask = null;
            }
        }, new Void[0]);
    }

    /**
     * Fetches the category's products changed since the newest stored UPDATED_AT, 48 per request,
     * and writes each page to the database inside one transaction. An empty page, a page shorter
     * than 48 or cancellation ends the loop.
     */
    void loadDataFromServer(final int mode, final boolean allowCallFromDb) {
        if (null != m_updateTask && AsyncTask.Status.FINISHED != m_updateTask.getStatus()) {
            return;
        }
        final _Application app = (_Application) GlobalContext.getApplication();
        app.getAsyncTaskExecutor().execute(m_updateTask = new AsyncTask<Void, Void, ArrayList<Product>>() {
            boolean m_updateFromDb;
            @Override
            protected void onPreExecute() {
                if (allowCallFromDb) {
                    showProgressBar(true);
                }
            }

            @Override
            protected ArrayList<Product> doInBackground(Void... voids) {
                SQLiteDatabase db = app.getDbHelper().getWritableDatabase();

                // Paging starts at the newest stored timestamp (0 when the category has none),
                // page 1, with the gt: condition.
                DataReplicationHelper.PagingContext context = new DataReplicationHelper.PagingContext(
                        _DBHelper.simpleQueryForLong(db, "SELECT MAX(UPDATED_AT) FROM "+DbProductHelper.TABLE_NAME+" WHERE product_category_id = " + productCategory.id, 0)
                        , 1
                        , "gt:");

                try {
                    db.beginTransaction();
                    while (!isCancelled()) {
                        ArrayList<Product> data = (ArrayList<Product>)
                                MarketApi.getProducts(deliveryOrganization.id, productCategory.id, "updated_at", context.condition, context.startWith, 48, context.page).parseData;
                        if (null == data || data.isEmpty()) {
                            break;
                        }
                        // Any stored page means the list must be reloaded from the database
                        // afterwards.
                        m_updateFromDb = true;
                        DbProductHelper.insert(db, false, data);

                        if (data.size() < 48) {
                            break;
                        }
                        // The last two timestamps of a full page move the paging context on to the
                        // next request.
                        DataReplicationHelper.nextPage(data.get(data.size() - 2).updatedAt, data.get(data.size() - 1).updatedAt, context);
                    }
                    DbDataHelper.clearTable(db, null, DbProductHelper.TABLE_NAME, false);

                    db.setTransactionSuccessful();

                    return null;
                } finally {
                    // The transaction is ended in every case and is committed only when the loop
                    // and the table clear finished without an exception.
                    DBHelper.endTransaction(db);
                }
            }

            @Override
            protected void onPostExecute(ArrayList<Product> result) {
                m_updateTask = null;
                if (allowCallFromDb) {
                    showProgressBar(false);
                }
                // A mode-2 reload shows the new rows and, when it finishes, sets onceLoaded.
                if (true == m_updateFromDb) {
                    loadDataFromDb(2);
                }
            }
        }, new Void[0]);
    }

    /**
     * Does nothing before the view exists, and changes the visibility only when it differs.
     */
    void showProgressBar(boolean show) {
        if(progressBar != null) {
            int vis = show ? View.VISIBLE:View.GONE;
            if(progressBar.getVisibility() != vis)
                progressBar.setVisibility(vis);
        }
    }

    /**
     * Does nothing before the adapter is created.
     */
    public void resetProductsPrices()
    {
        if(adapter != null)
            adapter.resetProductsPrices();
    }
}
