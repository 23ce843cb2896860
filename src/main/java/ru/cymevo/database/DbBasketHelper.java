/*
 * Stores shopping baskets, their items and orders in SQLite and reads them back. Writes go through
 * insertBasket, which stamps times, writes the basket row, then deletes and re-inserts its item
 * rows in one transaction. insertOrder wraps an order insert and a basket re-save in an outer
 * transaction. Reads select one basket row, then fillBasket loads its items and attaches each
 * item's product, and extractCurrency sets the currency from the first item. The column-list
 * strings are shared by selects and inserts, so the cursor readers and binders depend on their
 * order.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.data.Basket;
import ru.cymevo.data.BasketItem;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.Order;
import ru.cymevo.data.Product;
import ru.cymevo.utils.GenericCollectionAppendAdapter;

public class DbBasketHelper {
    /**
     * Column order must match getBasket's read positions 0..6 and insertBasket0's bind positions
     * 1..7; adding a column means changing all three.
     */
    private static String TABLE_BASKET_COLUMNS =
            "     id,                   created_at, updated_at,      status,    order_id,      cms_order_id, cms_basket_id ";
    /**
     * Column order must match getBasketItem's read positions 0..5 and insertBasketItems' bind
     * positions 1..6.
     */
    private static String TABLE_BASKET_ITEM_COLUMNS =
            "     id,                   created_at, updated_at,      basket_id, product_id,      quantity_of_product ";
    /**
     * Used only by insertOrder, whose bind positions 1..6 follow this order.
     */
    private static String TABLE_ORDER_COLUMNS =
            "     id,                   created_at, updated_at,      status,    cms_order_id,      cms_order_number ";
    public static String TABLE_NAME = "market_basket";

    /**
     * Saves the basket and replaces its whole item set. Any failure, including from the helpers,
     * ends the transaction without success and is rethrown as a RuntimeException; otherwise it
     * returns true. When called from insertOrder, this transaction nests inside that one.
     */
    public static boolean insertBasket(SQLiteDatabase db, Basket basket) throws RuntimeException {
        db.beginTransaction();
        try {
            {
                // A createdAt of 0 is stamped once and kept on later saves, while updatedAt is
                // refreshed on every save.
                if (0 == basket.createdAt) {
                    basket.createdAt = System.currentTimeMillis();
                }

                basket.updatedAt = System.currentTimeMillis();

                // The row id returned by the insert, not basket.id, is used as the key for the
                // item rows.
                long idBasket = insertBasket0(db, basket);

                // Deleting first makes the stored items match basket.basketItems exactly. Items
                // dropped from the list, or with quantity 0 or less (skipped on insert), end up
                // with no row.
                removeBasketItems(db, idBasket);
                insertBasketItems(db, idBasket, basket.basketItems);

                db.setTransactionSuccessful();
                // The id is assigned only after the transaction is marked successful. The
                // timestamps above are already changed in memory even if a step fails.
                basket.id = idBasket;
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            DBHelper.endTransaction(db);
        }

        return true;
    }

    /**
     * An order_id of 0 selects a basket whose cms_order_id is null; any other value matches that
     * id. It returns null when nothing matches, otherwise a basket with items, products and
     * currency filled. For example, 42 builds "where cms_order_id = 42 order by cms_order_id desc
     * limit 1".
     */
    public static Basket getBasketByCmsOrder(SQLiteDatabase db, long order_id) {

        String clauseOrderId = "     cms_order_id is null";
        if (0 != order_id) {
            clauseOrderId = "     cms_order_id = " + String.valueOf(order_id);
        }

        String query = "select " + TABLE_BASKET_COLUMNS + " from " + TABLE_NAME + "  where " + clauseOrderId + " order by      cms_order_id desc " + " limit      " + String.valueOf(1);

        // Each row becomes a Basket through getBasket, and the adapter appends it to a new
        // ArrayList whose contents are checked below.
        List<Basket> resultCollection =
                DbDataHelper.get0(
                        db,
                        query,
                        new DbDataHelper.DBCursorReader<Basket>() {
                            @Override
                            public Basket get(Cursor cursor) {
                                return getBasket(cursor);
                            }
                        },
                        new GenericCollectionAppendAdapter<Basket, ArrayList<Basket>>
                                (new ArrayList<Basket>()) {
                            @Override
                            public void add(Basket src) {
                                getCollection().add(src);
                            }
                        }
                );


        if (true == resultCollection.isEmpty()) {
            return null;
        }

        Basket result = resultCollection.get(0);
        result = fillBasket(db, result);
        extractCurrency(db, result);

        return result;
    }

    /**
     * Picks the not-yet-ordered basket with the highest id, using created_at only to break ties.
     * It returns null when there is none, when its item list is null, or when an item's product
     * cannot be loaded.
     */
    public static Basket getLastBasket(SQLiteDatabase db) {
        // status 1 marks a basket that has already been ordered
        String query = "select " + TABLE_BASKET_COLUMNS + " from " + TABLE_NAME + "  where      status != " + String.valueOf(Basket.BASKET_STATUS_ORDERED) + " order by      id desc, created_at desc " + " limit      " + String.valueOf(1);

        List<Basket> resultCollection = DbDataHelper.get0(db, query, new DbDataHelper.DBCursorReader<Basket>() {
            @Override
            public Basket get(Cursor cursor) {
                return getBasket(cursor);
            }
        }, new GenericCollectionAppendAdapter<Basket, ArrayList<Basket>>(new ArrayList<Basket>()) {
            @Override
            public void add(Basket src) {
                getCollection().add(src);
            }
        });

        if (true == resultCollection.isEmpty()) {
            return null;
        }

        Basket result = resultCollection.get(0);
        result = fillBasket(db, result);
        List<BasketItem> basketItems = result.basketItems;
        if (basketItems == null) {
            return null;
        }

        // An item with product_id 0 or below is accepted without a product. An item with a
        // positive id but no loaded product rejects the basket; for example, product_id 7 with no
        // product row gives null.
        for (BasketItem basketItem : basketItems) {
            if (basketItem.product_id <= 0 || basketItem.getProduct() != null)
                continue;

            // some invalid data in database, don't allow open this basket
            return null;
        }
        extractCurrency(db, result);

        return result;
    }

    /**
     * The currency comes only from the first item's product: its organization_id leads to a
     * delivery organization, whose currency_code goes to DbCurrenciesHelper. Other items are not
     * consulted. The currency is left unchanged for a null basket, null or empty items, a missing
     * product or an unknown organization.
     */
    public static void extractCurrency(SQLiteDatabase db, Basket basket) {
        if (basket == null) {
            return;
        }
        List<BasketItem> basketItems = basket.basketItems;
        if (basketItems == null) {
            return;
        }
        if (basketItems.isEmpty()) {
            return;
        }
        BasketItem basketItem = basketItems.get(0);
        Product product = basketItem.getProduct();
        if (product != null) {
            DeliveryOrganization deliveryOrganization = DbDeliveryOrganizationsHelper.get(db, product.organization_id);
            if (deliveryOrganization != null) {
                basket.currency = DbCurrenciesHelper.get(deliveryOrganization.currency_code);
            }
        }
    }

    /**
     * Stores the order and marks the basket ordered in one transaction, returning the new order
     * row id. The basket fields are changed in memory before insertBasket runs. On failure the
     * exception is wrapped, but the basket keeps the ordered status and ids.
     */
    public static long insertOrder(SQLiteDatabase db, Order order, Basket basket) {
        long result = 0;

        db.beginTransaction();
        try {
            {
                result = insertOrder(db, order);

                // This status is what excludes the basket from getLastBasket afterwards.
                basket.status = Basket.BASKET_STATUS_ORDERED;
                basket.order_id = result;
                basket.cms_order_id = order.cms_order_id;

                insertBasket(db, basket);

                db.setTransactionSuccessful();
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            DBHelper.endTransaction(db);
        }

        return result;
    }

    /**
     * colNumber++ walks positions 0..6 in TABLE_BASKET_COLUMNS order. The three trailing ids are
     * read with getNullableLong because those columns may be null.
     */
    private static Basket getBasket(Cursor cursor) {
        Basket result = new Basket();
        int colNumber = 0;

        result.id = cursor.getLong(colNumber++);
        result.createdAt = cursor.getLong(colNumber++);
        result.updatedAt = cursor.getLong(colNumber++);
        result.status = cursor.getInt(colNumber++);
        result.order_id = DbDataHelper.getNullableLong(cursor, colNumber++);
        result.cms_order_id = DbDataHelper.getNullableLong(cursor, colNumber++);
        result.cms_basket_id = DbDataHelper.getNullableLong(cursor, colNumber++);

        return result;
    }

    /**
     * Reads positions 0..5 in TABLE_BASKET_ITEM_COLUMNS order.
     */
    private static BasketItem getBasketItem(Cursor cursor) {
        BasketItem result = new BasketItem();
        int colNumber = 0;

        result.id = cursor.getLong(colNumber++);
        result.createdAt = cursor.getLong(colNumber++);
        result.updatedAt = cursor.getLong(colNumber++);
        result.basket_id = cursor.getLong(colNumber++);
        result.product_id = cursor.getLong(colNumber++);
        result.quantity_of_product = cursor.getInt(colNumber++);

        return result;
    }

    /**
     * Loads the item rows for basket.id, then runs one product query per item by product_id,
     * limited to one row. The same Basket object comes back with needSyncWithServer cleared.
     */
    private static Basket fillBasket(SQLiteDatabase db, Basket basket) {
        String query =
                "select " + TABLE_BASKET_ITEM_COLUMNS +
                        " from " + "market_basket_item" +
                        "  where      basket_id = " + String.valueOf(basket.id)
                ;

        basket.basketItems =
                DbDataHelper.get0(
                        db,
                        query,
                        new DbDataHelper.DBCursorReader<BasketItem>() {
                            @Override
                            public BasketItem get(Cursor cursor) {
                                return getBasketItem(cursor);
                            }
                        },
                        new GenericCollectionAppendAdapter<BasketItem, ArrayList<BasketItem>>
                                (new ArrayList<BasketItem>()) {
                            @Override
                            public void add(BasketItem src) {
                                getCollection().add(src);
                            }
                        }
                );

        for (final BasketItem bi : basket.basketItems) {
            // The adapter wraps a null collection, and its add is overridden to set the product
            // directly. If no product row matches, the item's product stays unset, which
            // getLastBasket treats as invalid data.
            DbProductHelper.get(db, "id", "=", bi.product_id, 1, "asc", new GenericCollectionAppendAdapter<Product, ArrayList<Product>>(null) {
                @Override
                public void add(Product src) {
                    bi.setProduct(src);
                }
            });
        }

        basket.needSyncWithServer = false;

        return basket;
    }

    /**
     * Binds the seven basket fields in column order and returns executeInsert's row id. The
     * statement is closed in finally even when binding or executing throws, and the exception goes
     * on to insertBasket.
     */
    private static long insertBasket0(SQLiteDatabase db, Basket basket) {
        SQLiteStatement sqlStatement = null;
        long res;

        try {
            sqlStatement = db.compileStatement("insert or replace into " +
                    " " + TABLE_NAME + "(" + TABLE_BASKET_COLUMNS + " )" +
                    "  values(     ?, ?, ?, ?, ?,      ?, ?  )"
            );

            DbDataHelper.bindNullableLong(sqlStatement,1,  basket.id);
            sqlStatement.bindLong(2,basket.createdAt);
            sqlStatement.bindLong(3,basket.updatedAt);
            sqlStatement.bindLong(4,basket.status);
            DbDataHelper.bindNullableLong(sqlStatement,5,  basket.order_id);
            DbDataHelper.bindNullableLong(sqlStatement,6,  basket.cms_order_id);
            DbDataHelper.bindNullableLong(sqlStatement,7,  basket.cms_basket_id);

            res = sqlStatement.executeInsert();
        } finally {
            if (sqlStatement != null) {
                sqlStatement.close();
            }
        }

        return res;
    }

    /**
     * Sets cms_basket_id on one basket row, with both numbers concatenated into the SQL. It
     * returns true without checking whether any row matched.
     */
    public static boolean updateCMSBasketId(SQLiteDatabase db, long lastBasketId, long cmsBasketId) {
        boolean result = true;
        db.execSQL("update "+ TABLE_NAME + " set cms_basket_id = " + cmsBasketId + " where id = " + lastBasketId);
        return result;
    }


    /**
     * Returns at once for a null or empty list. One compiled statement is reused, with bindings
     * cleared after each execute. Items with quantity 0 or less are skipped, so quantities [2, 0,
     * 1] write two rows. basket_id comes from the argument, not from each item.
     */
    private static void insertBasketItems(SQLiteDatabase db, long basketId, List<BasketItem> basketItems) {
        if ((null == basketItems)
                || (true == basketItems.isEmpty())
                ) {
            return;
        }

        SQLiteStatement sqlStatement = null;

        try {
            sqlStatement = db.compileStatement("insert or replace into " +
                    " " + "market_basket_item" + "(" + TABLE_BASKET_ITEM_COLUMNS + " )" +
                    "  values(     ?, ?, ?, ?, ?,      ?  )");

            for (BasketItem basketItem : basketItems) {
                if (basketItem.quantity_of_product <= 0) {
                    continue;
                }

                basketItem.updatedAt = System.currentTimeMillis();

                DbDataHelper.bindNullableLong(sqlStatement,1,  basketItem.id);
                sqlStatement.bindLong(2,basketItem.createdAt);
                sqlStatement.bindLong(3,basketItem.updatedAt);
                sqlStatement.bindLong(4,basketId);
                sqlStatement.bindLong(5,basketItem.product_id);
                sqlStatement.bindLong(6,basketItem.quantity_of_product);

                sqlStatement.execute();
                sqlStatement.clearBindings();
            }
        } finally {
            if (sqlStatement != null) {
                sqlStatement.close();
            }
        }
    }

    /**
     * Deletes the items first, then the basket row. These are two separate statements with no
     * transaction of their own.
     */
    public static void removeBasket(SQLiteDatabase db, long basketId) {
        removeBasketItems(db, basketId);

        SQLiteStatement sqlStatement = null;

        try {
            sqlStatement = db.compileStatement("delete from " + TABLE_NAME +
                    " where      id = ? ");
            sqlStatement.bindLong(1, basketId);

            sqlStatement.execute();
            sqlStatement.clearBindings();
        } finally {
            if (sqlStatement != null) {
                sqlStatement.close();
            }
        }
    }

    /**
     * Removes every item row with this basket_id; matching no rows is not an error.
     */
    private static void removeBasketItems(SQLiteDatabase db, long basketId) {
        SQLiteStatement sqlStatement = null;

        try {
            sqlStatement = db.compileStatement("delete from " + "market_basket_item" +
                    "  where      basket_id = ? ");
            sqlStatement.bindLong(1, basketId);

            sqlStatement.execute();
            sqlStatement.clearBindings();
        } finally {
            if (sqlStatement != null) {
                sqlStatement.close();
            }
        }
    }

    /**
     * Passes 0 for the id through bindNullableLong and binds status as 0 whatever the order holds.
     * The new row id is written back into the Order's id and returned.
     */
    private static long insertOrder(SQLiteDatabase db, Order product) {
        SQLiteStatement sqlStatement = null;
        long res;

        try {
            sqlStatement = db.compileStatement("insert or replace into " +
                    " " + "market_order" + "(" + TABLE_ORDER_COLUMNS + " )" +
                    "  values(     ?, ?, ?, ?, ?,      ?  )"
            );

            DbDataHelper.bindNullableLong(sqlStatement,1,  0L);
            sqlStatement.bindLong(2,product.createdAt);
            sqlStatement.bindLong(3,product.updatedAt);
            sqlStatement.bindLong(4,0L);
            DbDataHelper.bindNullableLong(sqlStatement,5,  product.cms_order_id);
            DbDataHelper.bindString(sqlStatement, 6, product.cms_order_number);

            res = sqlStatement.executeInsert();
            product.id = res;
        } finally {
            if (sqlStatement != null) {
                sqlStatement.close();
            }
        }

        return res;
    }

}
