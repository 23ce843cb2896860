/*
 * Stores products in SQLite and queries published, undeleted products with several paging schemes.
 * insert writes a list with one compiled insert-or-replace statement and can run in its own
 * transaction. The two get overloads page by comparing one column with a value. get1 pages by
 * position and id, with optional text search and an extra condition. Every query goes through
 * DbDataHelper.get0 with the caller's adapter and the private cursor mapper, which reads columns
 * in TABLE_COLUMNS order.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.List;

import ru.cymevo.data.Product;
import ru.cymevo.utils.GenericCollectionAppendAdapter;

public class DbProductHelper {

    public static String TABLE_NAME = "market_product";
    /**
     * Thirteen columns, in the order the mapper reads them. insert appends published as a
     * fourteenth column after this list, so bind index 14 must stay last.
     */
    private static String TABLE_COLUMNS = "     id,"
                    + "                   created_at, "
                    + "updated_at,      "
                    + "title,           "
                    + "title_medium,      "
                    + "description,          "
                    + "price,      "
                    + "discount,        "
                    + "organization_id, "
                    + "product_category_id,      "
                    + "main_image,           "
                    + "deleted,    "
                    + "position "
                ;

    public static boolean insert(SQLiteDatabase db, boolean useTransaction, List<Product> products ) throws RuntimeException
    {
        // With useTransaction false, no transaction is opened here. Outside any caller
        // transaction, each row commits as it executes, so a failure part-way leaves the earlier
        // rows written.
        if (useTransaction)
            db.beginTransaction();

        SQLiteStatement stmt = null;
        try
        {
            stmt = db.compileStatement(   "insert or replace into "
                    + " market_product"
                    + "("
                    + TABLE_COLUMNS
                    + " , published )  values"
                    + "(     ?, ?, ?, ?, ?,      ?, ?, ?, ?, ?,      ?, ?, ?, ?  )"
            );

            for( Product product : products)
            {
                stmt.bindLong( 1, product.id );
                stmt.bindLong( 2, product.createdAt );
                stmt.bindLong( 3, product.updatedAt );
                DbDataHelper.bindString( stmt,  4, product.title );
                DbDataHelper.bindString( stmt,  5, product.title_medium );
                DbDataHelper.bindString( stmt,  6, product.description );
                stmt.bindDouble( 7, product.price );
                stmt.bindLong( 8, product.discount );
                stmt.bindLong( 9, product.organization_id);
                stmt.bindLong( 10, product.product_category_id);
                DbDataHelper.bindString( stmt,  11, product.main_image );
                DbDataHelper.bindBoolean( stmt,  12, product.isDeleted );
                stmt.bindLong( 13, product.position );
                // The boolean is stored as 1 or 0, which matches the published = 1 filter in every
                // query below.
                stmt.bindLong( 14, product.published ? 1 : 0 );

                stmt.execute();
                stmt.clearBindings();
            }
            if (useTransaction)
                db.setTransactionSuccessful();
        }
        catch( Throwable e )
        {
            // Every error becomes unchecked. The finally block still closes the statement and ends
            // the transaction without marking it successful.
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
                                            String column,
                                            long value,
                                            int limit,
                                            GenericCollectionAppendAdapter<Product, ResultType> aAdapter )  throws RuntimeException
    {
       // Shorthand for paging forward: the operator is greater-than and the order is ascending.
       return get( db, column, " > ", value, limit, " asc ", aAdapter);
    }

    public static <ResultType> ResultType get( SQLiteDatabase db,
                                            String column,
                                            String operator,
                                            long value,
                                            int limit,
                                            String sortOrder,
                                            GenericCollectionAppendAdapter<Product, ResultType> aAdapter )  throws RuntimeException
    {
        // Builds: where deleted != 1 and published = 1 and <column> <operator> <value> order by
        // <column> <sortOrder> limit <limit>. For example, column id, operator " < ", value 100,
        // limit 10 and sortOrder " desc " select up to ten rows with ids below 100, highest id
        // first.
        return DbDataHelper.get0(db,
                "select "+TABLE_COLUMNS+" from "
                        + TABLE_NAME + " "
                        + " where      deleted != 1 and published = 1"+"     and "
                        + column + " " + operator +" "
                        + String.valueOf( value ) + " "
                        + "order by      "+ column +" "+ sortOrder + "  limit      "+ String.valueOf( limit )+""
                ,
                new DbDataHelper.DBCursorReader<Product>() {
                    @Override
                    public Product get(Cursor cursor) {
                        return DbProductHelper.get(cursor);
                    }
                },
                aAdapter
        );
    }

    /**
     * Pages in position order and then id order, with optional search. The two start conditions
     * are checked separately. With fromPosition 5 and fromId 30, a row needs a position of at
     * least 5 and an id above 30, so a row at position 7 with id 12 is not returned.
     */
    public static <ResultType> ResultType get1( SQLiteDatabase db,
                                               int fromPosition,
                                               long fromId,
                                               int limit,
                                               String searchText,
                                               String suffix,
                                               GenericCollectionAppendAdapter<Product, ResultType> aAdapter ) throws RuntimeException
    {
        // single quotes are doubled so the text stays inside the SQL literal
        searchText =   true == TextUtils.isEmpty( searchText )
                ? ""
                : "     and (title like '%"+searchText.toLowerCase().replace("'", "''")+"%' or title_medium like '%"+searchText.toLowerCase().replace("'", "''")+"%')";

        // The extra condition is wrapped in parentheses so that an or inside it cannot loosen the
        // fixed deleted and published filters.
        suffix =   true == TextUtils.isEmpty( suffix )
                ? ""
                : "     and ("+suffix+")";

        // The pattern matches the text anywhere in title or title_medium. Lowercasing it does not
        // change matches for ASCII letters, because SQLite's LIKE ignores their case by default.
        return DbDataHelper.get0(db,
                "select "+TABLE_COLUMNS+" from "
                        + TABLE_NAME + " "
                        + " where      deleted != 1 and published = 1"+"      and position >= "
                        + String.valueOf( fromPosition )
                        + "     and id > "+String.valueOf( fromId )+""+searchText+""+suffix+" "
                        + "order by      position asc    , id asc  limit      "+ String.valueOf( limit )+""
                ,
                new DbDataHelper.DBCursorReader<Product>() {
                    @Override
                    public Product get(Cursor cursor) {
                        return DbProductHelper.get(cursor);
                    }
                },
                aAdapter
        );
    }

    /**
     * Reads indices 0 to 12 in TABLE_COLUMNS order. published is not in that list, so
     * product.published is not set here even though every query filters on it.
     */
    private static Product get( Cursor cursor )
    {
        Product product = new Product();

        product.id = cursor.getLong( 0);
        product.createdAt = cursor.getLong( 1);
        product.updatedAt = cursor.getLong( 2);
        product.title = DbDataHelper.getString( cursor, 3);
        product.title_medium = DbDataHelper.getString( cursor, 4);
        product.description = DbDataHelper.getString( cursor, 5);
        // price is bound as a double on insert but read back here as a float, so the value passes
        // through float precision.
        product.price = cursor.getFloat( 6);
        product.discount = cursor.getInt( 7);
        product.organization_id = cursor.getLong( 8);
        product.product_category_id = cursor.getLong( 9);
        product.main_image = DbDataHelper.getString( cursor, 10);
        product.isDeleted = DbDataHelper.getBoolean( cursor, 11);
        product.position = cursor.getInt( 12);

        return product;
    }
}
