/*
 * Records push ids in pushes_ids along with the time of insertion. It can check whether an id is
 * present, find the highest id, and delete entries at least three days old, all through raw SQL
 * passed to _DBHelper.
 */
package ru.cymevo.database;

import android.database.sqlite.SQLiteDatabase;

import ru.beldelix._DBHelper;

public class DbPushesIdsHelper {

    public static final String TABLE_NAME = "ABOUT";

    public static void clearOld(SQLiteDatabase db)
    {
        _DBHelper.execSQL( db, "DELETE FROM pushes_ids WHERE age <= date('now','-3 days')" );
    }
    public static boolean insert(SQLiteDatabase db, long id, String pushText)
    {
        // single quotes are doubled so the text stays inside the SQL literal
        return _DBHelper.executeUpdateDelete( db, "INSERT OR REPLACE INTO pushes_ids (id, age, push_text) VALUES (" + id + ", datetime('now'), " + (pushText == null ? "NULL" : "'" + pushText.replace("'", "''") + "'") + ")" );
    }

    public static boolean exist( SQLiteDatabase db, long id, String pushText )
    {
        // A result of 0 counts as absent, so an id of 0 is never reported as present.
        return 0L!=_DBHelper.simpleQueryForLong( db, "select id from pushes_ids where id="+id+" limit 1", 0L );
    }

    public static long max( SQLiteDatabase db )
    {
        return _DBHelper.simpleQueryForLong( db, "select max(id) from pushes_ids", 0L );
    }
}
