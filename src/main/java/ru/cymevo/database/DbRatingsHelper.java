/*
 * Stores ratings in two tables, the main ratings table and a separate top-ratings table, and reads
 * them back as Rating objects. Both insert entry points share one private insert that differs only
 * in the target table and in whether existing rows are replaced. That insert reports errors as a
 * false result instead of throwing. Reads either go through DbDataHelper.get0 with an adapter for
 * id-based paging with search, or fill an ArrayList directly for offset paging and the top list.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.data.Rating;
import ru.cymevo.utils.GenericCollectionAppendAdapter;

public class DbRatingsHelper {

    public static final String TABLE_NAME = "ratings";
    public static final String TOP_TABLE_NAME = "ratings_top";

    /**
     * Twelve columns, in the index order used by get(Cursor). status is absent, so it is filtered
     * on but never read back. The insert lists these columns itself plus status, so a column
     * change must be made in both places.
     */
    private static final String TABLE_COLUMNS = "id,"+
        "         rating,  " +
        "note,"+
        "       entity_id,    "+
        "entity_type,"+
        " user_id,    "+
        "image,   "+
        "created_at, "+
            "entity_title, "+
        "author_name, "+
        "updated_at, "+
            "deleted ";

    /**
     * Removes every row of the top table and always returns true. An SQL error throws from execSQL
     * instead of returning false.
     */
    public static boolean deleteTopRatings( SQLiteDatabase aDB )
    {
        aDB.execSQL( "delete from "+TOP_TABLE_NAME+"" );

        return true;
    }

    public static boolean insertTopRatings( SQLiteDatabase aDB, boolean useTransaction, List<Rating> aTopRatings )
    {
        // Top rows use a plain insert, so an existing row is not replaced. Where the table keeps
        // ids unique, a duplicate makes the whole call return false.
        return insert( aDB, aTopRatings, TOP_TABLE_NAME, useTransaction, false );
    }

    public static boolean insertRatings( SQLiteDatabase aDB, boolean useTransaction, List<Rating> aRatings ) {
       return insert( aDB, aRatings, TABLE_NAME, useTransaction, true );
    }

    private static boolean insert( SQLiteDatabase aDB, List<Rating> aRatings, String aTableName, boolean useTransaction, boolean forceUpdate )
    {
        if (useTransaction)
            aDB.beginTransaction();

        SQLiteStatement stmt = null;
        try
        {
            final StringBuilder sb = new StringBuilder( 128 );

            sb. append( "insert" );
            // Only the main table uses or replace, so a repeated id overwrites the stored rating
            // there.
            if( forceUpdate ) {
                sb.append(" or replace");
            }

            stmt = aDB.compileStatement( sb.append( " into " ).append( aTableName ).

                    append( " (id,"+
                                    "         rating,  " +
                                    "note,"+
                                    "       entity_id,    "+
                                    "entity_type,"+
                                    " user_id,    "+
                                    "image,   "+
                                    "created_at, "+
                                    "entity_title, "+
                                    "author_name, "+
                                    "updated_at, "+
                                    "deleted "+
                                    ", status)" ).
                                 append( " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" ).
                toString() );

            for( Rating rating : aRatings )
            {
                int bindNum = 1;
                stmt.bindLong( bindNum++, rating.id );
                stmt.bindLong( bindNum++, rating.rating );
                // Null or empty text is left unbound, and that slot becomes NULL. This holds
                // because a freshly compiled statement has no bindings and clearBindings resets
                // them after each row. The index is still advanced below, so later columns keep
                // their positions.
                if( rating.note!=null && rating.note.length() != 0 )
                {
                    stmt.bindString( bindNum, rating.note );
                }
                ++bindNum;
                stmt.bindLong( bindNum++, rating.entityId );
                stmt.bindLong( bindNum++, rating.ownEntityType );
                if( rating.userId!=null && rating.userId.length() != 0 )
                {
                    stmt.bindString( bindNum, rating.userId );
                }
                ++bindNum;
                if( rating.imageUrl!=null && rating.imageUrl.length() != 0 )
                {
                    stmt.bindString( bindNum, rating.imageUrl );
                }
                ++bindNum;
                stmt.bindLong( bindNum++, rating.createdAt );
                if( rating.entityTitle!=null && rating.entityTitle.length() != 0 )
                {
                    stmt.bindString( bindNum, rating.entityTitle );
                }
                ++bindNum;
                if( rating.authorName!=null && rating.authorName.length() != 0 )
                {
                    stmt.bindString( bindNum, rating.authorName );
                }
                ++bindNum;
                stmt.bindLong( bindNum++, rating.updatedAt );
                stmt.bindLong( bindNum++, rating.deleted ? 1 : 0);
                // status is the thirteenth value. The reads below only return rows whose status is
                // 9.
                stmt.bindLong( bindNum++, rating.status);

                stmt.execute();
                stmt.clearBindings();
            }
            if (useTransaction)
                aDB.setTransactionSuccessful();
        }
        catch( Throwable e )
        {
            // Errors are printed and turned into false instead of being thrown. The finally block
            // still runs, closing the statement and ending the transaction, which was never marked
            // successful.
            System.err.print( e.toString() );
            return false;
        }
        finally
        {
            if( stmt != null )
            {
                stmt.close();
            }
            if (useTransaction)
                DBHelper.endTransaction(aDB);
        }
        return true;
    }

    public static <ResultType> ResultType getRatings1( SQLiteDatabase db,
                                                 long sinceId, int limit, String searchText, String suffix, GenericCollectionAppendAdapter<Rating, ResultType> aAdapter )  throws RuntimeException
    {
        // single quotes are doubled so the text stays inside the SQL literal
        searchText =   true == TextUtils.isEmpty( searchText )
                ? ""
                : "     and (note like '%"+searchText.toLowerCase().replace("'", "''")+"%' or entity_title like '%"+searchText.toLowerCase().replace("'", "''")+"%')";

        suffix =   true == TextUtils.isEmpty( suffix )
                ? ""
                : "     and ("+suffix+")";
        // Pages backwards by id, returning only rows below sinceId, highest first. For example,
        // sinceId 100 and limit 20 return up to twenty rows counting down from id 99. Passing the
        // smallest id received as the next sinceId continues the list. Search looks in note and
        // entity_title, and the parenthesised extra condition can only narrow the result.
        return DbDataHelper.get0(db, "select " + TABLE_COLUMNS + " from " + TABLE_NAME + " " + " where      deleted != 1 and status = 9" +
                        "     and id < "+String.valueOf(sinceId)+""+searchText+""+suffix+" " +
                        "order by      id desc  limit      "+ String.valueOf( limit )+""
                ,
                new DbDataHelper.DBCursorReader<Rating>() {
                    @Override
                    public Rating get(Cursor cursor) {
                        return DbRatingsHelper.get(cursor);
                    }
                },
                aAdapter
        );
    }


    /**
     * Pages by offset over created_at, newest first. aLastId is appended as an OFFSET, meaning a
     * count of rows to skip, and is not compared with any id. For example, aCount 20 and aLastId
     * 40 skip the 40 newest rows and return the next 20, while aLastId 0 adds no OFFSET.
     */
    public static ArrayList<Rating> getRatings( SQLiteDatabase aDB, int aCount, long aLastId )
    {
        final StringBuilder sb = new StringBuilder( 160 );
        sb.append( "select " );
        sb.append( TABLE_COLUMNS);
        sb.append( " from " ).append( TABLE_NAME ).append( " where DELETED !=1 and status =9 order by created_at desc limit " ).append( aCount );

        if( 0L != aLastId )
        {
            sb.append( " OFFSET " ).append( aLastId );
        }

        ArrayList<Rating> fromDB = null;

        // The list is sized from the cursor's row count. If no cursor comes back, the method
        // returns null instead of an empty list.
        Cursor cursor = aDB.rawQuery(sb.toString(), null);
        if( cursor != null )
        {
            fromDB = new ArrayList<Rating>( cursor.getCount() );
            while( cursor.moveToNext() )
            {
                fromDB.add( get( cursor ) );
            }
            cursor.close();
        }

        return fromDB;
    }

    public static ArrayList<Rating> getTopRatings( SQLiteDatabase aDB )
    {
        ArrayList<Rating> fromDB = null;

        // Returns at most ten rows from the top table, newest first, with the same deleted and
        // status 9 filters as the main list.
        Cursor cursor = aDB.rawQuery("select " + TABLE_COLUMNS + " from " + TOP_TABLE_NAME + " where DELETED !=1 and status=9 order by created_at desc limit 10", null);
        if( cursor != null )
        {
            fromDB = new ArrayList<Rating>( cursor.getCount() );
            while( cursor.moveToNext() )
            {
                fromDB.add( get( cursor ) );
            }
            cursor.close();
        }

        return fromDB;
    }

    /**
     * Reads indices 0 to 11 in TABLE_COLUMNS order. status is not selected, so rating.status is
     * not set here.
     */
    private static Rating get( Cursor cursor )
    {
        final Rating rating = new Rating();
        rating.id = cursor.getLong(0);
        rating.rating = cursor.getInt(1);
        rating.note = DbDataHelper.getString(cursor, 2);
        rating.entityId = cursor.getLong(3);
        rating.ownEntityType = cursor.getLong(4);
        rating.userId = DbDataHelper.getString(cursor, 5);
        rating.imageUrl = DbDataHelper.getString(cursor, 6);
        rating.createdAt = DbDataHelper.getNullableLong(cursor, 7);
        rating.entityTitle = DbDataHelper.getString(cursor, 8);
        rating.authorName = DbDataHelper.getString(cursor, 9);
        rating.updatedAt = DbDataHelper.getNullableLong(cursor, 10);
        rating.deleted = DbDataHelper.getBoolean(cursor, 11);
        return rating;
    }
}
