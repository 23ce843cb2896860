package ru.beldelix;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * Small SQLite helpers that never throw: errors are logged and reported through the result.
 */
public final class _DBHelper {

    private static final String TAG = "_DBHelper";

    private _DBHelper() {
    }

    /**
     * Runs one statement without a result. Returns false, after logging, when it fails.
     */
    public static boolean execSQL( SQLiteDatabase db, String sql ) {

        try {

            db.execSQL( sql );

            return true;
        }
        catch( Throwable e ) {

            Log.e( TAG, "execSQL error: " + sql, e );

            return false;
        }
    }

    /**
     * Runs an UPDATE, DELETE or INSERT statement. True means it ran without an exception, not that
     * a row changed: an update that matches no row still returns true.
     */
    public static boolean executeUpdateDelete( SQLiteDatabase db, String sql ) {

        SQLiteStatement stmt = null;

        try {

            stmt = db.compileStatement( sql );
            stmt.executeUpdateDelete();

            return true;
        }
        catch( Throwable e ) {

            Log.e( TAG, "executeUpdateDelete error: " + sql, e );

            return false;
        }
        finally {

            if( null != stmt ) {

                stmt.close();
            }
        }
    }

    /**
     * Returns the first column of the first row as a long. defaultValue comes back when there is
     * no row, when the value is NULL (for example MAX over an empty table) and on any error.
     */
    public static long simpleQueryForLong( SQLiteDatabase db, String sql, long defaultValue ) {

        Cursor cursor = null;

        try {

            cursor = db.rawQuery( sql, null );

            if( ( null == cursor ) || ( false == cursor.moveToFirst() ) || cursor.isNull( 0 ) ) {

                return defaultValue;
            }

            return cursor.getLong( 0 );
        }
        catch( Throwable e ) {

            Log.e( TAG, "simpleQueryForLong error: " + sql, e );

            return defaultValue;
        }
        finally {

            if( null != cursor ) {

                cursor.close();
            }
        }
    }
}
