package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.data.Category;
import ru.cymevo.data.OrganizationCategory;

/**
 * Reads and writes the categories tree and the organization_category links. Readers return only
 * categories that are published and not deleted.
 */
public class DbCategoriesHelper {

    public static final String TABLE_NAME = "categories";
    public static final String LINK_TABLE_NAME = "organization_category";

    /**
     * get(Cursor) reads these columns as indexes 0..8.
     */
    private static final String TABLE_COLUMNS = "id, name, position, picture, image, parent_id, published, deleted, updated_at";

    /**
     * With useTransaction false the caller owns the transaction. Any failure is rethrown as
     * RuntimeException. name_low is filled from name for findCategories.
     */
    public static boolean insert( SQLiteDatabase db, boolean useTransaction, List<Category> categories ) throws RuntimeException
    {
        if (useTransaction)
            db.beginTransaction();

        SQLiteStatement stmt = null;
        try
        {
            stmt = db.compileStatement( "insert or replace into categories(id, name, name_low, position, picture, image, parent_id, published, deleted, created_at, updated_at)"
                    + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );

            for( Category category : categories )
            {
                stmt.bindLong( 1, category.id );
                DbDataHelper.bindString( stmt, 2, category.name );
                DbDataHelper.bindString( stmt, 3, category.name == null ? "" : category.name.toLowerCase() );
                stmt.bindLong( 4, category.position );
                DbDataHelper.bindString( stmt, 5, category.picture );
                DbDataHelper.bindString( stmt, 6, category.image );
                stmt.bindLong( 7, category.parent_id );
                stmt.bindLong( 8, category.published ? 1 : 0 );
                stmt.bindLong( 9, category.deleted ? 1 : 0 );
                stmt.bindLong( 10, category.createdAt );
                stmt.bindLong( 11, category.updatedAt );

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
     * Writes organization-category links; a link with the same id is replaced. Deleted links are
     * stored with deleted = 1, which the organization queries skip. Same transaction and error
     * rules as insert.
     */
    public static boolean insertOrganizationCategories( SQLiteDatabase db, boolean useTransaction, List<OrganizationCategory> links ) throws RuntimeException
    {
        if (useTransaction)
            db.beginTransaction();

        SQLiteStatement stmt = null;
        try
        {
            stmt = db.compileStatement( "insert or replace into organization_category(id, organization_id, category_id, pos, deleted, created_at, updated_at)"
                    + " values(?, ?, ?, ?, ?, ?, ?)" );

            for( OrganizationCategory link : links )
            {
                stmt.bindLong( 1, link.id );
                stmt.bindLong( 2, link.organizationId );
                stmt.bindLong( 3, link.categoryId );
                stmt.bindLong( 4, link.pos );
                stmt.bindLong( 5, link.deleted ? 1 : 0 );
                stmt.bindLong( 6, link.createdAt );
                stmt.bindLong( 7, link.updatedAt );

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
     * Categories of any level whose name contains text, case-insensitively, ordered by position
     * then name. An empty text gives an empty list. % and _ in text match literally.
     */
    public static ArrayList<Category> findCategories( SQLiteDatabase db, String text )
    {
        if( TextUtils.isEmpty( text ) )
            return new ArrayList<Category>();

        return get( db,
                "select " + TABLE_COLUMNS + " from categories"
                + " where deleted != 1 and published != 0"
                + "     and name_low like ? escape '\\'"
                + " order by position asc, name asc",
                new String[]{ "%" + escapeLike( text.toLowerCase() ) + "%" },
                null );
    }

    /**
     * The direct children of parent, ordered by position then name; a null parent gives the top
     * level (parent_id 0). Each returned category has parent set. The list is new and may be
     * changed by the caller.
     */
    public static ArrayList<Category> getCategories( SQLiteDatabase db, Category parent )
    {
        final long parentId = ( null == parent ) ? 0L : parent.id;

        return get( db,
                "select " + TABLE_COLUMNS + " from categories"
                + " where deleted != 1 and published != 0"
                + "     and parent_id = ?"
                + " order by position asc, name asc",
                new String[]{ String.valueOf( parentId ) },
                parent );
    }

    /**
     * Escapes the LIKE wildcards % and _ (and the escape character itself) with a backslash, for
     * use with "escape '\'".
     */
    static String escapeLike( String text )
    {
        return text.replace( "\\", "\\\\" ).replace( "%", "\\%" ).replace( "_", "\\_" );
    }

    private static ArrayList<Category> get( SQLiteDatabase db, String sql, String[] args, Category parent )
    {
        ArrayList<Category> result = new ArrayList<Category>();

        Cursor cursor = db.rawQuery( sql, args );

        if( cursor != null )
        {
            try
            {
                while( cursor.moveToNext() )
                {
                    Category category = get( cursor );
                    category.parent = parent;
                    result.add( category );
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return result;
    }

    private static Category get( Cursor cursor )
    {
        Category category = new Category();

        category.id = cursor.getLong( 0 );
        category.name = DbDataHelper.getString( cursor, 1 );
        category.position = cursor.getInt( 2 );
        category.picture = DbDataHelper.getString( cursor, 3 );
        category.image = DbDataHelper.getString( cursor, 4 );
        category.parent_id = DbDataHelper.getNullableLong( cursor, 5 );
        category.published = DbDataHelper.getBoolean( cursor, 6 );
        category.deleted = DbDataHelper.getBoolean( cursor, 7 );
        category.updatedAt = DbDataHelper.getNullableLong( cursor, 8 );

        return category;
    }
}
