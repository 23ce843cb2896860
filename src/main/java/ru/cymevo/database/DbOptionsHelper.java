package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.List;

import ru.cymevo.data.Option;

/**
 * Server options kept as key/value rows in the options table, one row per key.
 */
public class DbOptionsHelper {

    public static final String TABLE_NAME = "options";

    /**
     * Rows that share an id or a key with a stored row replace it. With useTransaction false the
     * caller owns the transaction. Any failure is rethrown as RuntimeException. Deleted options
     * are stored with deleted = 1, so the readers ignore them until clearTable removes them.
     */
    public static boolean insert( SQLiteDatabase db, boolean useTransaction, List<Option> options ) throws RuntimeException
    {
        if (useTransaction)
            db.beginTransaction();

        SQLiteStatement stmt = null;
        try
        {
            stmt = db.compileStatement( "insert or replace into options(id, key, value, type, title, deleted, created_at, updated_at)"
                    + " values(?, ?, ?, ?, ?, ?, ?, ?)" );

            for( Option option : options )
            {
                // A keyless option could never be read back.
                if( null == option.key )
                    continue;

                stmt.bindLong( 1, option.id );
                stmt.bindString( 2, option.key );
                DbDataHelper.bindString( stmt, 3, option.value );
                DbDataHelper.bindString( stmt, 4, option.type );
                DbDataHelper.bindString( stmt, 5, option.title );
                stmt.bindLong( 6, option.deleted ? 1 : 0 );
                stmt.bindLong( 7, option.createdAt );
                stmt.bindLong( 8, option.updatedAt );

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
     * The value of a live (not deleted) option, or defaultValue when the key is absent, its value
     * is NULL, or the read fails.
     */
    public static String getString( SQLiteDatabase db, String key, String defaultValue )
    {
        if( null == key )
            return defaultValue;

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery( "select value from options where key = ? and deleted != 1 limit 1", new String[]{ key } );

            if( cursor != null && cursor.moveToFirst() && !cursor.isNull( 0 ) )
                return cursor.getString( 0 );
        }
        catch( Throwable e )
        {
            Log.e( "DbOptionsHelper", "read option error: " + key, e );
        }
        finally
        {
            if( cursor != null )
                cursor.close();
        }

        return defaultValue;
    }

    /**
     * The option parsed as an int, or defaultValue when it is absent or not a number. A decimal
     * value such as "2.0" is truncated to 2.
     */
    public static int getInt( SQLiteDatabase db, String key, int defaultValue )
    {
        final String value = getString( db, key, null );

        if( null == value )
            return defaultValue;

        final String trimmed = value.trim();

        try
        {
            return Integer.parseInt( trimmed );
        }
        catch( NumberFormatException e )
        {
            try
            {
                return (int) Double.parseDouble( trimmed );
            }
            catch( NumberFormatException e2 )
            {
                return defaultValue;
            }
        }
    }
}
