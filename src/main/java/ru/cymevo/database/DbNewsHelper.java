package ru.cymevo.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import ru.cymevo.data.News;

/**
 * Cached news. A news item is unread while it has no news_status row, like posts and comments;
 * rewriting a news row keeps that state. tags holds the tag ids as a '#'-multistring ("#3#15#"),
 * so one tag is matched with LIKE '%#3#%'.
 */
public class DbNewsHelper {

    public static final String TABLE_NAME = "news";

    /**
     * Rows the main screen reads back after a refresh.
     */
    public static final int TOP_COUNT = 20;

    private static final String TAG = "DbNewsHelper";

    /**
     * The order matches the bind positions 1..14 of the writers.
     */
    private static final String TABLE_COLUMNS = "id, title, body, origin_title, origin_link, date, pic, pictures, promoted, tags, deleted, published, created_at, updated_at";

    /**
     * get(Cursor) reads these as indexes 0..12; unread is 1 when the item has no news_status row.
     */
    private static final String SELECT_COLUMNS = "select n.id, n.title, n.body, n.origin_title, n.origin_link, n.date, n.pic, n.pictures, n.promoted, n.tags,"
            + " n.created_at, n.updated_at, (case when ns.news_id isnull then 1 else 0 end) unread"
            + " from news n left outer join news_status ns on n.id = ns.news_id"
            + " where n.deleted != 1 and n.published != 0";

    /**
     * Upserts the given news with all their fields; rows not in the list stay. Items without a
     * positive id are skipped. Errors are logged and give false, with nothing written.
     */
    public static boolean update( SQLiteDatabase db, ArrayList<News> news )
    {
        if( null == news || news.isEmpty() )
            return true;

        db.beginTransaction();

        SQLiteStatement stmt = null;
        try
        {
            stmt = db.compileStatement( "insert or replace into news(" + TABLE_COLUMNS + ")"
                    + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );

            for( News item : news )
            {
                if( null == item || 0 >= item.id )
                    continue;

                bind( stmt, item );

                stmt.execute();
                stmt.clearBindings();
            }

            db.setTransactionSuccessful();
            return true;
        }
        catch( Throwable e )
        {
            Log.e( TAG, "update news error", e );
            return false;
        }
        finally
        {
            if( stmt != null )
                stmt.close();
            DBHelper.endTransaction( db );
        }
    }

    /**
     * Adds an older page of news (the general, non-promoted paging): new items are inserted, and
     * items already stored get their content refreshed but keep their stored promoted flag, which
     * only the promoted feed handled by update decides. Same error rules as update.
     */
    public static boolean merge( SQLiteDatabase db, ArrayList<News> news )
    {
        if( null == news || news.isEmpty() )
            return true;

        db.beginTransaction();

        SQLiteStatement updateStmt = null;
        SQLiteStatement insertStmt = null;
        try
        {
            updateStmt = db.compileStatement( "update news set title = ?, body = ?, origin_title = ?, origin_link = ?, date = ?,"
                    + " pic = ?, pictures = ?, tags = ?, deleted = 0, published = 1, created_at = ?, updated_at = ?"
                    + " where id = ?" );
            insertStmt = db.compileStatement( "insert or replace into news(" + TABLE_COLUMNS + ")"
                    + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );

            for( News item : news )
            {
                if( null == item || 0 >= item.id )
                    continue;

                DbDataHelper.bindString( updateStmt, 1, item.title );
                DbDataHelper.bindString( updateStmt, 2, item.body );
                DbDataHelper.bindString( updateStmt, 3, item.origin_title );
                DbDataHelper.bindString( updateStmt, 4, item.origin_link );
                updateStmt.bindLong( 5, item.date );
                DbDataHelper.bindString( updateStmt, 6, item.pic );
                DbDataHelper.bindString( updateStmt, 7, item.pictures );
                DbDataHelper.bindString( updateStmt, 8, makeTagsString( item.tagsIds ) );
                updateStmt.bindLong( 9, item.createdAt );
                updateStmt.bindLong( 10, item.updatedAt );
                updateStmt.bindLong( 11, item.id );

                final int updated = updateStmt.executeUpdateDelete();
                updateStmt.clearBindings();

                if( 0 == updated )
                {
                    bind( insertStmt, item );

                    insertStmt.execute();
                    insertStmt.clearBindings();
                }
            }

            db.setTransactionSuccessful();
            return true;
        }
        catch( Throwable e )
        {
            Log.e( TAG, "merge news error", e );
            return false;
        }
        finally
        {
            if( updateStmt != null )
                updateStmt.close();
            if( insertStmt != null )
                insertStmt.close();
            DBHelper.endTransaction( db );
        }
    }

    /**
     * Promoted news first, then newest first. onlyUnread keeps only unread items; a non-empty text
     * keeps items whose title or body contains it (LIKE, so case-insensitive for ASCII only). A
     * limit of 0 or below means no limit.
     */
    public static ArrayList<News> get( SQLiteDatabase db, boolean onlyUnread, int limit, int offset, String text )
    {
        final ArrayList<String> args = new ArrayList<String>( 4 );

        final StringBuilder sql = new StringBuilder( 400 ).append( SELECT_COLUMNS );

        if( onlyUnread )
            sql.append( " and ns.news_id isnull" );

        if( !TextUtils.isEmpty( text ) )
        {
            final String pattern = "%" + DbCategoriesHelper.escapeLike( text ) + "%";
            sql.append( " and (n.title like ? escape '\\' or n.body like ? escape '\\')" );
            args.add( pattern );
            args.add( pattern );
        }

        sql.append( " order by n.promoted desc, n.date desc, n.id desc limit ? offset ?" );
        args.add( String.valueOf( limit > 0 ? limit : -1 ) );
        args.add( String.valueOf( offset > 0 ? offset : 0 ) );

        return read( db, sql.toString(), args.toArray( new String[ args.size() ] ) );
    }

    /**
     * News carrying tagId, newest first, skipping offset items.
     */
    public static ArrayList<News> getByTag( SQLiteDatabase db, long tagId, int limit, int offset )
    {
        return read( db,
                SELECT_COLUMNS
                + " and n.tags like ?"
                + " order by n.date desc, n.id desc limit ? offset ?",
                new String[]{ tagPattern( tagId ), String.valueOf( limit > 0 ? limit : -1 ), String.valueOf( offset > 0 ? offset : 0 ) } );
    }

    /**
     * Non-promoted news older than beforeDate, newest first; a beforeDate of 0 sets no bound.
     */
    public static ArrayList<News> getNoPromoted( SQLiteDatabase db, long beforeDate, int limit )
    {
        final String limitArg = String.valueOf( limit > 0 ? limit : -1 );

        if( 0L == beforeDate )
        {
            return read( db,
                    SELECT_COLUMNS
                    + " and n.promoted = 0"
                    + " order by n.date desc, n.id desc limit ?",
                    new String[]{ limitArg } );
        }

        return read( db,
                SELECT_COLUMNS
                + " and n.promoted = 0 and n.date < ?"
                + " order by n.date desc, n.id desc limit ?",
                new String[]{ String.valueOf( beforeDate ), limitArg } );
    }

    public static int getCountNoPromoted( SQLiteDatabase db )
    {
        return (int) count( db, "select count(*) from news n where n.deleted != 1 and n.published != 0 and n.promoted = 0", null );
    }

    /**
     * Stored news without a read marker.
     */
    public static int getUnreadCount( SQLiteDatabase db )
    {
        return (int) count( db,
                "select count(*) from news n where n.deleted != 1 and n.published != 0"
                + " and n.id not in (select ns.news_id from news_status ns)",
                null );
    }

    /**
     * Stored news carrying tagId without a read marker.
     */
    public static int getUnreadCount( SQLiteDatabase db, long tagId )
    {
        return (int) count( db,
                "select count(*) from news n where n.deleted != 1 and n.published != 0"
                + " and n.tags like ?"
                + " and n.id not in (select ns.news_id from news_status ns)",
                new String[]{ tagPattern( tagId ) } );
    }

    /**
     * "insert or replace" makes marking the same news twice harmless. Errors are logged and give
     * false.
     */
    public static boolean markAsRead( SQLiteDatabase db, long newsId )
    {
        SQLiteStatement stmt = null;
        try
        {
            stmt = db.compileStatement( "insert or replace into news_status(news_id) values(?)" );
            stmt.bindLong( 1, newsId );
            stmt.execute();
            return true;
        }
        catch( Throwable e )
        {
            Log.e( TAG, "update news_status error", e );
            return false;
        }
        finally
        {
            if( stmt != null )
                stmt.close();
        }
    }

    /**
     * Binds all 14 columns of TABLE_COLUMNS; deleted is 0 and published 1, since only live news
     * reach the writers.
     */
    private static void bind( SQLiteStatement stmt, News item )
    {
        stmt.bindLong( 1, item.id );
        DbDataHelper.bindString( stmt, 2, item.title );
        DbDataHelper.bindString( stmt, 3, item.body );
        DbDataHelper.bindString( stmt, 4, item.origin_title );
        DbDataHelper.bindString( stmt, 5, item.origin_link );
        stmt.bindLong( 6, item.date );
        DbDataHelper.bindString( stmt, 7, item.pic );
        DbDataHelper.bindString( stmt, 8, item.pictures );
        stmt.bindLong( 9, item.promoted );
        DbDataHelper.bindString( stmt, 10, makeTagsString( item.tagsIds ) );
        stmt.bindLong( 11, 0 );
        stmt.bindLong( 12, 1 );
        stmt.bindLong( 13, item.createdAt );
        stmt.bindLong( 14, item.updatedAt );
    }

    private static String makeTagsString( long[] tagsIds )
    {
        if( null == tagsIds )
            return "";

        final Long[] ids = new Long[ tagsIds.length ];

        for( int i = 0; i < tagsIds.length; ++i )
            ids[ i ] = tagsIds[ i ];

        return DbDataHelper.makeMultiString( ids );
    }

    private static String tagPattern( long tagId )
    {
        return "%#" + tagId + "#%";
    }

    private static long count( SQLiteDatabase db, String sql, String[] args )
    {
        try
        {
            return DatabaseUtils.longForQuery( db, sql, args );
        }
        catch( Throwable e )
        {
            Log.e( TAG, "count error", e );
            return 0;
        }
    }

    private static ArrayList<News> read( SQLiteDatabase db, String sql, String[] args )
    {
        ArrayList<News> result = new ArrayList<News>();

        Cursor cursor = db.rawQuery( sql, args );

        if( cursor != null )
        {
            try
            {
                while( cursor.moveToNext() )
                {
                    result.add( get( cursor ) );
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return result;
    }

    private static News get( Cursor cursor )
    {
        News news = new News();

        news.id = cursor.getLong( 0 );
        news.title = DbDataHelper.getString( cursor, 1 );
        news.body = DbDataHelper.getString( cursor, 2 );
        news.origin_title = DbDataHelper.getString( cursor, 3 );
        news.origin_link = DbDataHelper.getString( cursor, 4 );
        news.date = DbDataHelper.getNullableLong( cursor, 5 );
        news.pic = DbDataHelper.getString( cursor, 6 );
        news.pictures = DbDataHelper.getString( cursor, 7 );
        news.promoted = cursor.getInt( 8 );

        final Long[] tags = DbDataHelper.parseLongFromMultiString( DbDataHelper.getString( cursor, 9 ), false );
        news.tagsIds = new long[ tags.length ];
        for( int i = 0; i < tags.length; ++i )
            news.tagsIds[ i ] = tags[ i ];

        news.createdAt = DbDataHelper.getNullableLong( cursor, 10 );
        news.updatedAt = DbDataHelper.getNullableLong( cursor, 11 );
        news.unread = 1 == cursor.getInt( 12 );

        return news;
    }
}
