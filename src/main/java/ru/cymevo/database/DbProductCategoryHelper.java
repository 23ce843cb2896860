/*
 * Stores product categories in SQLite and reads them back a page at a time. insert writes a list
 * of categories with one compiled insert-or-replace statement, and can run inside its own
 * transaction. get builds a select that skips deleted and unpublished rows. It passes each row to
 * the private cursor mapper through DbDataHelper.get0, along with the caller's adapter. Both
 * directions rely on the column order in TABLE_COLUMNS: the insert binds by positions 1 to 9, and
 * the mapper reads by indices 0 to 8.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import ru.cymevo.data.ProductCategory;
import ru.cymevo.utils.GenericCollectionAppendAdapter;

public class DbProductCategoryHelper {

    public static String TABLE_NAME = "market_product_category";
    /**
     * The insert and the cursor mapper share this column order. Reordering or adding a column
     * means changing the bind indices in insert and the read indices in get(Cursor) together.
     */
    public static String TABLE_COLUMNS = "     id,"
                    + "                   created_at, "
                    + "updated_at,      "
                    + "title,           "
                    + "deleted,      "
                    + "parent_id,            "
                    + "delivery_organization_id,    "
                    + "published,       "
                    + "position "
                   ;

    public static boolean insert(SQLiteDatabase db, boolean useTransaction, List<ProductCategory> items ) throws RuntimeException
    {
        // With useTransaction false, no transaction is opened here. Outside a caller's
        // transaction, SQLite then commits each execute on its own, so rows written before a
        // failure stay written.
        if (useTransaction)
            db.beginTransaction();

        SQLiteStatement stmt = null;
        try
        {
            // With insert or replace, a row whose unique key matches an existing one replaces it
            // instead of raising a conflict.
            stmt = db.compileStatement(   "insert or replace into "
                    + " market_product_category"
                    + "("
                            + TABLE_COLUMNS
                    + " )  values"
                    + "(     ?, ?, ?, ?, ?,      ?, ?, ?, ?  )"
                    );

            for( ProductCategory item : items )
            {
                stmt.bindLong( 1, item.id );
                stmt.bindLong( 2, item.createdAt );
                stmt.bindLong( 3, item.updatedAt );
                DbDataHelper.bindString( stmt,  4, item.title );
                DbDataHelper.bindBoolean( stmt,  5, item.isDeleted );
                stmt.bindLong( 6, item.parent_id );
                stmt.bindLong( 7, item.delivery_organization_id );
                stmt.bindLong( 8, item.published );
                stmt.bindLong( 9, item.position );

                stmt.execute();
                // Resets all nine values so that nothing carries over to the next item.
                stmt.clearBindings();
            }
            if (useTransaction)
                db.setTransactionSuccessful();
        }
        catch( Throwable e )
        {
            // Any failure, checked or not, leaves as an unchecked RuntimeException. The finally
            // block still closes the statement and ends the transaction, which was not marked
            // successful.
            throw new RuntimeException( e );
        }
        finally
        {
            if( stmt != null )
            {
                stmt.close();
            }
            if (useTransaction)
                DBHelper.endTransaction(db);
        }
        return true;
    }

    public static <ResultType> ResultType get( SQLiteDatabase db,
                                               int limit,
                                               String columnName,
                                               String suffix,
                                               long lastValue,
                                               GenericCollectionAppendAdapter<ProductCategory, ResultType> aAdapter ) throws RuntimeException
    {
        // Pages forward by columnName, returning at most limit rows whose value is above
        // lastValue, in ascending order. For example, columnName updated_at, lastValue 500, limit
        // 20 and a null suffix give: where deleted != 1 and published = 1 and updated_at > 500
        // order by updated_at asc limit 20. A non-empty suffix is appended as one more
        // and-condition.
        return DbDataHelper.get0(db,
                "select "+TABLE_COLUMNS+" from "
                        + TABLE_NAME + " "
                        + " where      deleted != 1      and published = 1      and "
                        + columnName + " > "
                        + String.valueOf( lastValue ) + ( suffix != null && suffix.length() != 0 ? " and " + suffix : "" )+" "
                        + "order by      "+ columnName +" asc  limit      "+ String.valueOf( limit )+""
                ,
                new DbDataHelper.DBCursorReader<ProductCategory>() {
                    @Override
                    public ProductCategory get(Cursor cursor) {
                        return DbProductCategoryHelper.get(cursor);
                    }
                },
                aAdapter
        );
    }

    /**
     * Maps the current cursor row by column index, in the same order as TABLE_COLUMNS.
     */
    private static ProductCategory get( Cursor cursor )
    {
        ProductCategory item = new ProductCategory();

        item.id = cursor.getLong( 0);
        item.createdAt = cursor.getLong( 1);
        item.updatedAt = cursor.getLong( 2);
        item.title = DbDataHelper.getString( cursor, 3);
        item.isDeleted = DbDataHelper.getBoolean( cursor, 4);
        item.parent_id = cursor.getLong( 5);
        item.delivery_organization_id = cursor.getLong( 6);
        item.published = cursor.getInt( 7);
        item.position = cursor.getInt( 8);

        return item;
    }

}
