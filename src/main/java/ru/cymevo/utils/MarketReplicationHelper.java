/*
 * Pulls currencies, product categories, kitchens and delivery organizations from MarketApi into
 * the local database, one table after another, with the same paging loop for each. Each loop
 * starts from the newest updated_at already stored in its table, on page 1 with the condition
 * "gt:". It requests pages of PAGE_SIZE, inserts them, and moves on through
 * DataReplicationHelper.nextPage until a short or empty page arrives or the controller reports
 * cancellation. With isTransactioned, each table runs in its own transaction, which is marked
 * successful only when its block reaches the end without an exception; DBHelper.endTransaction
 * runs in finally either way.
 */
package ru.cymevo.utils;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ru.cymevo._Application;
import ru.cymevo.data.Currency;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.Kitchen;
import ru.cymevo.data.ProductCategory;
import ru.cymevo.database.DBHelper;
import ru.cymevo.database.DbCurrenciesHelper;
import ru.cymevo.database.DbDataHelper;
import ru.cymevo.database.DbDeliveryOrganizationsHelper;
import ru.cymevo.database.DbKitchenHelper;
import ru.cymevo.database.DbProductCategoryHelper;
import ru.cymevo.remote.server.api.MarketApi;

public class MarketReplicationHelper
{
    /**
     * Also the stopping threshold: a page with fewer items is treated as the last one.
     */
    private static final int PAGE_SIZE = 40;

    /**
     * Polled before each page request, so cancellation takes effect between pages, not during a
     * request or an insert.
     */
    public interface ICancelableOperationController { public boolean isCancelled(); }

    @SuppressWarnings("unchecked")
    public static void loadDataFromServer(_Application application, boolean isTransactioned, ICancelableOperationController cancelableController)
    {
        // One writable handle is shared by all four blocks.
        SQLiteDatabase db = application.getDbHelper().getWritableDatabase();
        DataReplicationHelper.PagingContext paginContext;

        // Resumes from the largest updated_at stored locally, so each run asks only for records
        // past what the table already holds.
        paginContext = new DataReplicationHelper.PagingContext(DbDataHelper.getMaxUpdatedAt(db, DbCurrenciesHelper.TABLE_NAME)
                                                             , 1
                                                             , "gt:");
        try
        {
            // Without isTransactioned, no transaction is opened here and the insert helpers
            // receive true instead, through the negated flag.
            if (isTransactioned) db.beginTransaction();
            while (!cancelableController.isCancelled())
            {
                // parseData is cast without a check to a list of the expected type. A null result
                // ends the loop the same way an empty page does.
                ArrayList<Currency> currencies = (ArrayList<Currency>) MarketApi.getCurrencies("updated_at"
                        , paginContext.condition
                        , paginContext.startWith
                        , PAGE_SIZE
                        , paginContext.page).parseData;

                if (null != currencies && !currencies.isEmpty())
                {
                    DbCurrenciesHelper.insert(db, isTransactioned == false, currencies);
                    // Example: with PAGE_SIZE 40, a page of 40 leads to another request, while a
                    // page of 25 is inserted and ends the loop.
                    if (currencies.size() < PAGE_SIZE) break;
                    // The updatedAt values of the full page's last two records go to nextPage,
                    // which updates paginContext for the next request.
                    DataReplicationHelper.nextPage(currencies.get(currencies.size() - 2).updatedAt, currencies.get(currencies.size() - 1).updatedAt, paginContext);
                }
                else break;
            }
            // Also reached after cancellation, so rows inserted before it are committed.
            if (isTransactioned) db.setTransactionSuccessful();
        }
        finally { if (isTransactioned) DBHelper.endTransaction(db); }

        // Product categories use the same loop, with a fresh paging context built from this
        // table's own newest updated_at.
        paginContext = new DataReplicationHelper.PagingContext(DbDataHelper.getMaxUpdatedAt(db, DbProductCategoryHelper.TABLE_NAME)
                                                             , 1
                                                             , "gt:");
        try
        {
            if (isTransactioned) db.beginTransaction();
            while (!cancelableController.isCancelled())
            {
                ArrayList<ProductCategory> data = (ArrayList<ProductCategory>) MarketApi.getProductCategories("updated_at"
                                                                                                      , paginContext.condition
                                                                                                      , paginContext.startWith
                                                                                                      , PAGE_SIZE
                                                                                                      , paginContext.page).parseData;

                if (null != data && !data.isEmpty())
                {
                    DbProductCategoryHelper.insert(db, isTransactioned == false, data);
                    if (data.size() < PAGE_SIZE) break;
                    DataReplicationHelper.nextPage(data.get(data.size() - 2).updatedAt, data.get(data.size() - 1).updatedAt, paginContext);
                }
                else break;
            }
            DbDataHelper.clearTable(db, null, DbProductCategoryHelper.TABLE_NAME, false);
            if (isTransactioned) db.setTransactionSuccessful();
        }
        finally { if (isTransactioned) DBHelper.endTransaction(db); }

        // Kitchens, and then delivery organizations below, follow the same steps in the same
        // order.
        paginContext = new DataReplicationHelper.PagingContext(DbDataHelper.getMaxUpdatedAt(db, DbKitchenHelper.TABLE_NAME)
                                                             , 1
                                                             , "gt:");
        try
        {
            if (isTransactioned) db.beginTransaction();
            while (!cancelableController.isCancelled())
            {
                ArrayList<Kitchen> kitchens = (ArrayList<Kitchen>) MarketApi.getKitchens("updated_at"
                        , paginContext.condition
                        , paginContext.startWith
                        , PAGE_SIZE
                        , paginContext.page).parseData;

                if (null != kitchens && !kitchens.isEmpty())
                {
                    DbKitchenHelper.insert(db, isTransactioned == false, kitchens);
                    if (kitchens.size() < PAGE_SIZE) break;
                    DataReplicationHelper.nextPage(kitchens.get(kitchens.size() - 2).updatedAt, kitchens.get(kitchens.size() - 1).updatedAt, paginContext);
                }
                else break;
            }
            DbDataHelper.clearTable(db, null, DbKitchenHelper.TABLE_NAME, false);
            if (isTransactioned) db.setTransactionSuccessful();
        }
        finally { if (isTransactioned) DBHelper.endTransaction(db); }

        paginContext = new DataReplicationHelper.PagingContext(DbDataHelper.getMaxUpdatedAt(db, DbDeliveryOrganizationsHelper.TABLE_NAME)
                                                             , 1
                                                             , "gt:");
        try
        {
            if (isTransactioned) db.beginTransaction();
            while (!cancelableController.isCancelled())
            {
                ArrayList<DeliveryOrganization> deliveryOrganizations = (ArrayList<DeliveryOrganization>) MarketApi.getOrganizations("updated_at"
                        , paginContext.condition
                        , paginContext.startWith
                        , PAGE_SIZE
                        , paginContext.page).parseData;

                if (null != deliveryOrganizations && !deliveryOrganizations.isEmpty())
                {
                    DbDeliveryOrganizationsHelper.insert(db, isTransactioned == false, deliveryOrganizations);
                    if (deliveryOrganizations.size() < PAGE_SIZE) break;
                    DataReplicationHelper.nextPage(deliveryOrganizations.get(deliveryOrganizations.size() - 2).updatedAt, deliveryOrganizations.get(deliveryOrganizations.size() - 1).updatedAt, paginContext);
                }
                else break;
            }
            DbDataHelper.clearTable(db, null, DbDeliveryOrganizationsHelper.TABLE_NAME, false);
            if (isTransactioned) db.setTransactionSuccessful();
        }
        finally { if (isTransactioned) DBHelper.endTransaction(db); }
    }
}
