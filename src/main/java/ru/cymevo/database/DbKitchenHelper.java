package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import ru.cymevo.data.Kitchen;
import ru.cymevo.utils.GenericCollectionAppendAdapter;

/**
 * Reads and writes market_kitchen rows. The column order in TABLE_COLUMNS drives both the insert
 * placeholders and the cursor indexes read back.
 */
public class DbKitchenHelper {

    public static String TABLE_NAME = "market_kitchen";
    /**
     * Insert binds these columns as 1..8 and get(Cursor) reads them as 0..7.
     */
    private static String TABLE_COLUMNS = "     id,"
                    + "                   created_at, "
                    + "updated_at,      "
                    + "name,           "
                    + "code,      "
                    + "deleted,            "
                    + "published,       "
                    + "position "
                   ;

    /**
     * With useTransaction false the caller owns the transaction. Any failure is rethrown as
     * RuntimeException; otherwise true is returned, also for an empty list.
     */
    public static boolean insert(SQLiteDatabase db, boolean useTransaction, List<Kitchen> items ) throws RuntimeException
    {
        if (useTransaction)
            db.beginTransaction();

        SQLiteStatement stmt = null;
        try
        {
            // "insert or replace" lets a newer copy of a kitchen overwrite the stored row.
            stmt = db.compileStatement(   "insert or replace into "
                    + TABLE_NAME
                    + "("
                            + TABLE_COLUMNS
                    + " )  values"
                    + "(     ?, ?, ?, ?, ?,      ?, ?, ?  )"
                    );

            for( Kitchen item : items )
            {
                stmt.bindLong( 1, item.id );
                stmt.bindLong( 2, item.createdAt );
                stmt.bindLong( 3, item.updatedAt );
                DbDataHelper.bindString( stmt,  4, item.name );
                DbDataHelper.bindString( stmt,  5, item.code );
                DbDataHelper.bindBoolean( stmt,  6, item.isDeleted );
                stmt.bindLong( 7, item.published );
                stmt.bindLong( 8, item.position );

                stmt.execute();
                stmt.clearBindings();
            }
            if (useTransaction)
                db.setTransactionSuccessful();
        }
        catch( Throwable e )
        {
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

    /**
     * Pages through visible rows (not deleted, published) ordered by colName, as
     * DbDeliveryOrganizationsHelper.get does. colName is put into the SQL as is, so it must be a
     * column name; lastValue and limit are bound. For the next page, pass the last returned row's
     * colName value as lastValue.
     */
    public static <ResultType> ResultType get( SQLiteDatabase db,
                                               int limit,
                                               String colName,
                                               long lastValue,
                                               GenericCollectionAppendAdapter<Kitchen, ResultType> adapter ) throws RuntimeException
    {
        String SQL =
                "select " + TABLE_COLUMNS
                + " from " + TABLE_NAME
                + " where "
                + "      deleted != 1 "
                + "      and published != 0 "
                + "      and " + colName + " > ? "
                + " order by      " + colName + " asc "
                + " limit ?";

        Cursor cursor = db.rawQuery( SQL, new String[]{ String.valueOf( lastValue ), String.valueOf( limit ) } );

        if( cursor != null )
        {
            try
            {
                while( cursor.moveToNext() )
                {
                    adapter.add( get( cursor ) );
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return adapter.getCollection();
    }

    private static Kitchen get( Cursor cursor )
    {
        Kitchen item = new Kitchen();

        item.id = cursor.getLong( 0);
        item.createdAt = cursor.getLong( 1);
        item.updatedAt = cursor.getLong( 2);
        item.name = DbDataHelper.getString( cursor, 3);
        item.code = DbDataHelper.getString( cursor, 4);
        item.isDeleted = DbDataHelper.getBoolean( cursor, 5);
        item.published = cursor.getInt( 6);
        item.position = cursor.getInt( 7);

        return item;
    }
}
