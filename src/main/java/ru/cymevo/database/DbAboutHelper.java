/*
 * Stores and loads the single about record shown to users. insert writes one row through a
 * compiled statement, and read takes back the newest non-deleted row and fills an About object
 * from its columns. The owners list goes through ownersToJson on write and ownersFromJson on read,
 * as a JSON array of objects with name, desc and pic_link keys. Both public methods use the
 * caller's open database and close only the statement or cursor they create.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.cymevo.data.About;

/**
 * The about screen data. The newest live row is the one shown; owners are kept as JSON text.
 */
public class DbAboutHelper {

    public static final String TABLE_NAME = "about";

    private static final String TAG = "DbAboutHelper";

    /**
     * Writes the about row; a row with the same id is replaced. Any failure is rethrown as
     * RuntimeException.
     */
    public static boolean insert( SQLiteDatabase db, About about ) throws RuntimeException
    {
        SQLiteStatement stmt = null;
        try
        {
            // deleted is written as a literal 0, so reinserting an id that was marked deleted
            // makes that row visible to read again.
            stmt = db.compileStatement( "insert or replace into about(id, about_project, phone, owners, deleted, created_at, updated_at)"
                    + " values(?, ?, ?, ?, 0, ?, ?)" );

            stmt.bindLong( 1, about.id );
            DbDataHelper.bindString( stmt, 2, about.about_project );
            DbDataHelper.bindString( stmt, 3, about.phone );
            // An empty owners list is stored as "[]" and reads back as an empty list, not null.
            DbDataHelper.bindString( stmt, 4, ownersToJson( about.owners ) );
            stmt.bindLong( 5, about.createdAt );
            stmt.bindLong( 6, about.updatedAt );

            stmt.execute();
        }
        catch( Throwable e )
        {
            // Wrapping gives callers one unchecked type to handle; the finally block still closes
            // the statement.
            throw new RuntimeException( e );
        }
        finally
        {
            if( stmt != null )
            {
                stmt.close();
            }
        }
        // True is the only value returned; a failure shows up as the exception instead.
        return true;
    }

    /**
     * The newest row that is not deleted, or null when there is none. owners is null when none
     * were stored.
     */
    public static About read( SQLiteDatabase db )
    {
        About about = null;

        // Ties on updated_at go to the larger id: rows (id 3, updated_at 100) and (id 5,
        // updated_at 100) give id 5.
        Cursor cursor = db.rawQuery( "select id, about_project, phone, owners, created_at, updated_at from about"
                + " where deleted != 1 order by updated_at desc, id desc limit 1", null );

        if( cursor != null )
        {
            try
            {
                // With no matching row, about stays null and is returned as such.
                if( cursor.moveToFirst() )
                {
                    about = new About();
                    about.id = cursor.getLong( 0 );
                    about.about_project = DbDataHelper.getString( cursor, 1 );
                    about.phone = DbDataHelper.getString( cursor, 2 );
                    about.owners = ownersFromJson( DbDataHelper.getString( cursor, 3 ) );
                    about.createdAt = DbDataHelper.getNullableLong( cursor, 4 );
                    about.updatedAt = DbDataHelper.getNullableLong( cursor, 5 );
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return about;
    }

    private static String ownersToJson( ArrayList<About.Owner> owners ) throws JSONException
    {
        if( null == owners )
            return null;

        JSONArray array = new JSONArray();

        for( About.Owner owner : owners )
        {
            // Null entries are dropped, so [a, null, b] is stored as two objects.
            if( null == owner )
                continue;

            JSONObject object = new JSONObject();
            // A null value leaves the key out, and it reads back as null.
            object.put( "name", owner.name );
            object.put( "desc", owner.desc );
            object.put( "pic_link", owner.pic_link );
            array.put( object );
        }

        return array.toString();
    }

    /**
     * Text that is not a JSON array gives null, as if no owners were stored.
     */
    private static ArrayList<About.Owner> ownersFromJson( String text )
    {
        if( null == text || text.isEmpty() )
            return null;

        try
        {
            JSONArray array = new JSONArray( text );
            ArrayList<About.Owner> owners = new ArrayList<About.Owner>( array.length() );

            for( int i = 0; i < array.length(); ++i )
            {
                // Array entries that are not objects are skipped rather than failing the whole
                // list.
                JSONObject object = array.optJSONObject( i );

                if( null == object )
                    continue;

                About.Owner owner = new About.Owner();
                // isNull is true for a missing key and for JSON null, so both read back as null;
                // any other value comes back as text through optString.
                owner.name = object.isNull( "name" ) ? null : object.optString( "name" );
                owner.desc = object.isNull( "desc" ) ? null : object.optString( "desc" );
                owner.pic_link = object.isNull( "pic_link" ) ? null : object.optString( "pic_link" );
                owners.add( owner );
            }

            return owners;
        }
        catch( JSONException e )
        {
            // A parse failure is logged, not thrown, so read still returns the row's other fields.
            Log.e( TAG, "owners parse error", e );
            return null;
        }
    }
}
