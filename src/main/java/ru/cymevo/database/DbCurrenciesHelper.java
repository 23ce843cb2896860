/*
 * Stores and looks up currency rows in the SQLite "currency" table. insert writes a batch through
 * one compiled insert-or-replace statement, can wrap the batch in its own transaction, and clears
 * the single-entry cache so a stale currency is not served afterwards. get(String) checks that
 * cache first. On a miss it queries the table through DbDataHelper.get0, with a cursor reader that
 * maps columns by position. If no row matches, it falls back to Currency.getDefaultCurrency. The
 * shared column list keeps the insert's bind positions and the select's cursor indexes in the same
 * order.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo._Application;
import ru.cymevo.data.Currency;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.GlobalContext;

public class DbCurrenciesHelper {

    public static String                            TABLE_NAME                        = "currency";

    /**
     * Holds the last currency returned by get(String); only one code is cached at a time, and
     * insert resets it to null.
     */
    private static Currency                         cachedCurrency                    = null;

    /**
     * This column order fixes both the placeholders 1 to 7 bound in insert and the cursor indexes
     * 0 to 6 read in get(Cursor), so reordering it means changing both.
     */
    private static String                           TABLE_COLUMNS                     = "     "
                                                                                              + " id, "
                                                                                              +
                                                                                              " created_at, "
                                                                                              +
                                                                                              " updated_at, "
                                                                                              +
                                                                                              " code, "
                                                                                              +
                                                                                              " title, "
                                                                                              +
                                                                                              " symbol, "
                                                                                              +
                                                                                              " short_title ";

    /**
     * When useTransaction is false, the caller manages any transaction. Any failure, including a
     * null list, is rethrown as RuntimeException, so a returned true means every row executed.
     */
    public static boolean insert( final SQLiteDatabase db, boolean useTransaction, List<Currency> list ) throws RuntimeException {

        if( useTransaction ) {

            db.beginTransaction();
        }

        SQLiteStatement stmQuick = null;

        try {

            // Compiled once and reused for every row; insert or replace overwrites an existing row
            // that collides on a unique key instead of failing.
            stmQuick = db.compileStatement(                

            "insert or replace into  "
              +
            TABLE_NAME
              +
            "("     
                                                           +                           TABLE_COLUMNS +                             
                          " )  values( "
             
                          +
        "     ?, ?, ?, ?, ?, "  +
               "?, ?" +
                          " "
             +
                                        " )"

            );

            long cur_time = System.currentTimeMillis();

            for( Currency site: list ) {

                // An id of 0 is bound as NULL by bindNullableLong.
                DbDataHelper.bindNullableLong( stmQuick, 1, site.id );

                // A zero timestamp means unset: with cur_time 5000, createdAt 0 is stored as 5000,
                // while a nonzero createdAt such as 4200 is kept.
                stmQuick.bindLong( 2, ( 0 == site.createdAt ) ? cur_time : site.createdAt );
                stmQuick.bindLong( 3, ( 0 == site.updatedAt ) ? cur_time : site.updatedAt );

                DbDataHelper.bindString( stmQuick, 4, site.code );
                DbDataHelper.bindString( stmQuick, 5, site.title );
                DbDataHelper.bindString( stmQuick, 6, site.symbol );
                DbDataHelper.bindString( stmQuick, 7, site.short_title );

                stmQuick.execute();
                // Resets all seven parameters before the next row is bound.
                stmQuick.clearBindings();
            }

            if( useTransaction ) {

                db.setTransactionSuccessful();
            }
        }
        catch( Throwable ex ) {

            throw new RuntimeException( ex );
        }
        finally {

            // Runs even when the batch fails, so the cache never outlives a write attempt.
            cachedCurrency = null;

            if( null != stmQuick ) {

                stmQuick.close();
            }

            if( useTransaction ) {

                DBHelper.endTransaction( db );
            }
        }

        return true;
    }

    /**
     * Returns null only for a null code, or when neither the table nor Currency.getDefaultCurrency
     * yields a currency.
     */
    public static Currency get( String aCode ) {

        if( null == aCode ) {

            return null;
        }

        if( null != cachedCurrency ) {

            // The length check followed by a full-length regionMatches amounts to an exact,
            // case-sensitive comparison of the codes.
            int curr_currency_len = aCode.length();

            String cached_currency_code = cachedCurrency.code;

            if( null != cached_currency_code ) {

                if( curr_currency_len == cached_currency_code.length() ) {

                    if( true == aCode.regionMatches( 0, cached_currency_code, 0, curr_currency_len ) ) {
                        return cachedCurrency;
                    }
                }
            }
        }

        // On a cache miss, the readable database comes from the application object held by
        // GlobalContext.
        Currency r_value = get( ( (_Application)GlobalContext.getApplication() ).getDbHelper().getReadableDatabase(), aCode );

        if( null == r_value ) {

            r_value = Currency.getDefaultCurrency( aCode );
        }

        if( null != r_value ) {

            // Each successful lookup replaces the cached entry, so alternating between two codes
            // goes to the database every time.
            cachedCurrency = r_value;
        }

        return r_value;
    }

    /**
     * aCode is quoted with sqlEscapeString before it is concatenated into the query; only the
     * first matching row is used, and null is returned when none match.
     */
    private static Currency get( SQLiteDatabase db, String aCode ) {

        ArrayList< Currency > rval = DbDataHelper.get0( db,

                "select " + TABLE_COLUMNS + " from " + TABLE_NAME + "  " + " where "

                + " code = " + DatabaseUtils.sqlEscapeString( aCode )

            ,

            new DbDataHelper.DBCursorReader<Currency>() {

                @Override
                public Currency get( Cursor cursor ) {

                    return DbCurrenciesHelper.get( cursor );
                }
            }

            ,

            new GenericCollectionAppendAdapter<Currency, ArrayList<Currency>>( new ArrayList<Currency>() ) {

                @Override
                public void add( Currency entityType ) {

                    getCollection().add( entityType );
                }

            } );

        if( true == rval.isEmpty() ) {
            return null;
        }

        return rval.get( 0 );
    }

    /**
     * Reads columns by position in TABLE_COLUMNS order; the text columns go through
     * DbDataHelper.getString, so a stored NULL becomes null.
     */
    private static Currency get( Cursor cursor ) {

        Currency r_val = new Currency();

        r_val.id            = cursor.getLong( 0 );

        r_val.createdAt     = cursor.getLong( 1 );
        r_val.updatedAt     = cursor.getLong( 2 );

        r_val.code          = DbDataHelper.getString( cursor, 3 );
        r_val.title         = DbDataHelper.getString( cursor, 4 );
        r_val.symbol        = DbDataHelper.getString( cursor, 5 );
        r_val.short_title   = DbDataHelper.getString( cursor, 6 );

        return r_val;
    }
}
