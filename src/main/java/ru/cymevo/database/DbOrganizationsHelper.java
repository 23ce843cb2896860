package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.data.Category;
import ru.cymevo.data.Organization;
import ru.cymevo.data.OrganizationPhone;

/**
 * Reads and writes organizations and their phones. Readers return only organizations that are
 * published and not deleted, and never attach phones: callers load them with
 * getOrganizationPhones when phones_count is not 0.
 */
public class DbOrganizationsHelper {

    public static final String TABLE_NAME = "organizations";
    public static final String PHONES_TABLE_NAME = "organization_phones";

    /**
     * Mean Earth radius used to turn the angular distance into meters.
     */
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    /**
     * get(Cursor) reads these columns as indexes 0..25.
     */
    private static final String SELECT_COLUMNS =
        "	 o.id," +
        "	 o.title," +
        "	 o.address," +
        "	 o.site," +
        "	 o.info," +
        "	 o.pictures," +
        "	 o.image," +
        "	 o.phones_count," +
        "	 o.votes_count," +
        "	 o.votes_rating," +
        "	 o.pos," +
        "	 o.bg_color_id," +
        "	 o.has_discount," +
        "	 o.has_coordinates," +
        "	 o.latitude," +
        "	 o.longitude," +
        "	 o.work_monday," +
        "	 o.work_tuesday," +
        "	 o.work_wednesday," +
        "	 o.work_thursday," +
        "	 o.work_friday," +
        "	 o.work_saturday," +
        "	 o.work_sunday," +
        "	 o.work_always," +
        "	 o.created_at," +
        "	 o.updated_at ";

    /**
     * Writes organizations; a row with the same id is replaced. When an organization carries a
     * phones list, its stored phones are replaced by that list and phones_count follows the list;
     * with phones null the stored phones stay and phones_count is taken as given. The coordinates'
     * sines and cosines are stored for the distance sort. With useTransaction false the caller
     * owns the transaction. Any failure is rethrown as RuntimeException.
     */
    public static boolean insert( SQLiteDatabase db, boolean useTransaction, List<Organization> organizations ) throws RuntimeException
    {
        if (useTransaction)
            db.beginTransaction();

        SQLiteStatement stmt = null;
        SQLiteStatement deletePhonesStmt = null;
        SQLiteStatement phoneStmt = null;
        try
        {
            stmt = db.compileStatement( "insert or replace into organizations("
                    + " id, title, title_low, address, site, info, pictures, image, phones_count, votes_count,"
                    + " votes_rating, pos, bg_color_id, has_discount, has_coordinates, latitude, longitude, sin_lat, cos_lat, sin_lon,"
                    + " cos_lon, work_monday, work_tuesday, work_wednesday, work_thursday, work_friday, work_saturday, work_sunday, work_always, deleted,"
                    + " published, created_at, updated_at)"
                    + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                    + "        ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                    + "        ?, ?, ?, ?, ?, ?, ?, ?, ?, 0,"
                    + "        1, ?, ?)" );
            deletePhonesStmt = db.compileStatement( "delete from organization_phones where organization_id = ?" );
            phoneStmt = db.compileStatement( "insert or replace into organization_phones(organization_id, pos, phone, description) values(?, ?, ?, ?)" );

            for( Organization org : organizations )
            {
                final double lat = Math.toRadians( org.latitude );
                final double lon = Math.toRadians( org.longitude );
                final int phonesCount = ( null != org.phones ) ? org.phones.size() : org.phones_count;

                stmt.bindLong( 1, org.id );
                DbDataHelper.bindString( stmt, 2, org.title );
                DbDataHelper.bindString( stmt, 3, org.title == null ? "" : org.title.toLowerCase() );
                DbDataHelper.bindString( stmt, 4, org.address );
                DbDataHelper.bindString( stmt, 5, org.site );
                DbDataHelper.bindString( stmt, 6, org.info );
                DbDataHelper.bindString( stmt, 7, org.pictures );
                DbDataHelper.bindString( stmt, 8, org.image );
                stmt.bindLong( 9, phonesCount );
                stmt.bindLong( 10, org.votes_count );
                stmt.bindDouble( 11, org.votes_rating );
                stmt.bindLong( 12, org.pos );
                stmt.bindLong( 13, org.bg_color_id );
                stmt.bindLong( 14, org.has_discount ? 1 : 0 );
                stmt.bindLong( 15, org.hasCoordinates ? 1 : 0 );
                stmt.bindDouble( 16, org.latitude );
                stmt.bindDouble( 17, org.longitude );
                stmt.bindDouble( 18, Math.sin( lat ) );
                stmt.bindDouble( 19, Math.cos( lat ) );
                stmt.bindDouble( 20, Math.sin( lon ) );
                stmt.bindDouble( 21, Math.cos( lon ) );
                DbDataHelper.bindString( stmt, 22, org.workSchedule.work_monday );
                DbDataHelper.bindString( stmt, 23, org.workSchedule.work_tuesday );
                DbDataHelper.bindString( stmt, 24, org.workSchedule.work_wednesday );
                DbDataHelper.bindString( stmt, 25, org.workSchedule.work_thursday );
                DbDataHelper.bindString( stmt, 26, org.workSchedule.work_friday );
                DbDataHelper.bindString( stmt, 27, org.workSchedule.work_saturday );
                DbDataHelper.bindString( stmt, 28, org.workSchedule.work_sunday );
                stmt.bindLong( 29, org.workSchedule.work_always ? 1 : 0 );
                stmt.bindLong( 30, org.createdAt );
                stmt.bindLong( 31, org.updatedAt );

                stmt.execute();
                stmt.clearBindings();

                if( null != org.phones )
                {
                    deletePhonesStmt.bindLong( 1, org.id );
                    deletePhonesStmt.execute();
                    deletePhonesStmt.clearBindings();

                    int pos = 0;
                    for( OrganizationPhone phone : org.phones )
                    {
                        phoneStmt.bindLong( 1, org.id );
                        phoneStmt.bindLong( 2, pos++ );
                        DbDataHelper.bindString( phoneStmt, 3, null == phone ? null : phone.phone );
                        DbDataHelper.bindString( phoneStmt, 4, null == phone ? null : phone.description );

                        phoneStmt.execute();
                        phoneStmt.clearBindings();
                    }
                }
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
                stmt.close();
            if( deletePhonesStmt != null )
                deletePhonesStmt.close();
            if( phoneStmt != null )
                phoneStmt.close();
            if (useTransaction)
                DBHelper.endTransaction(db);
        }
        return true;
    }

    /**
     * The organization with this id, or null when it is not stored (or deleted). phones is left
     * null.
     */
    public static Organization getOrganizationById( SQLiteDatabase db, long id )
    {
        ArrayList<Organization> list = read( db,
                "select " + SELECT_COLUMNS + " from organizations o"
                + " where o.id = ? and o.deleted != 1 and o.published != 0 limit 1",
                new String[]{ String.valueOf( id ) } );

        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * The stored phones of an organization in their original order; empty, never null, when there
     * are none.
     */
    public static ArrayList<OrganizationPhone> getOrganizationPhones( SQLiteDatabase db, long organizationId )
    {
        ArrayList<OrganizationPhone> phones = new ArrayList<OrganizationPhone>();

        Cursor cursor = db.rawQuery( "select phone, description from organization_phones where organization_id = ? order by pos asc",
                new String[]{ String.valueOf( organizationId ) } );

        if( cursor != null )
        {
            try
            {
                while( cursor.moveToNext() )
                {
                    phones.add( new OrganizationPhone( DbDataHelper.getString( cursor, 0 ), DbDataHelper.getString( cursor, 1 ) ) );
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return phones;
    }

    /**
     * Searches the stored organizations.
     * <ul>
     * <li>query: a non-empty query keeps titles containing it, case-insensitively;</li>
     * <li>categories: a non-empty list keeps organizations linked to one of these categories or to
     * one of their subCategories, at any depth;</li>
     * <li>categoryId: above 0 keeps organizations linked to that category;</li>
     * <li>sortMode: organizations with bg_color_id above 0 always come first, ordered by
     * bg_color_id then pos; the others follow by pos (0), distance from location with the ones
     * without coordinates last (1; pos order without a location), votes_rating descending (2) or
     * votes_count descending (3), as OrganizationsAdapter.setSortMode sorts.</li>
     * </ul>
     * With a location, each result gets its distance in meters. phones is left null. A limit of 0
     * or below means no limit.
     */
    public static ArrayList<Organization> findOrganizations( SQLiteDatabase db, String query, List<Category> categories, long categoryId,
                                                             int limit, long offset, Location location, int sortMode )
    {
        final ArrayList<String> args = new ArrayList<String>( 10 );

        final StringBuilder sql = new StringBuilder( 900 )
                .append( "select " ).append( SELECT_COLUMNS )
                .append( " from organizations o where o.deleted != 1 and o.published != 0" );

        if( !TextUtils.isEmpty( query ) )
        {
            sql.append( " and o.title_low like ? escape '\\'" );
            args.add( "%" + DbCategoriesHelper.escapeLike( query.toLowerCase() ) + "%" );
        }

        if( 0 < categoryId )
        {
            sql.append( " and o.id in (select oc.organization_id from organization_category oc where oc.deleted != 1 and oc.category_id = ?)" );
            args.add( String.valueOf( categoryId ) );
        }

        if( null != categories && !categories.isEmpty() )
        {
            // All the ids go in as one '#'-multistring parameter, so the tree size is not limited
            // by the number of bind variables.
            final ArrayList<Long> ids = new ArrayList<Long>();
            collectCategoryIds( categories, ids, 0 );

            sql.append( " and o.id in (select oc.organization_id from organization_category oc where oc.deleted != 1 and ? like '%#' || oc.category_id || '#%')" );
            args.add( DbDataHelper.makeMultiString( ids.toArray( new Long[ ids.size() ] ) ) );
        }

        // Colored organizations first, by color then pos, as in every mode of the adapter.
        sql.append( " order by (case when o.bg_color_id > 0 then 0 else 1 end) asc,"
                + " (case when o.bg_color_id > 0 then o.bg_color_id else 0 end) asc,"
                + " (case when o.bg_color_id > 0 then o.pos else 0 end) asc" );

        switch( sortMode )
        {
            case 1:
                if( null != location )
                {
                    // The cosine of the angular distance: the larger, the nearer.
                    final double lat = Math.toRadians( location.getLatitude() );
                    final double lon = Math.toRadians( location.getLongitude() );

                    sql.append( ", o.has_coordinates desc, (o.sin_lat * ? + o.cos_lat * ? * (o.cos_lon * ? + o.sin_lon * ?)) desc" );
                    args.add( String.valueOf( Math.sin( lat ) ) );
                    args.add( String.valueOf( Math.cos( lat ) ) );
                    args.add( String.valueOf( Math.cos( lon ) ) );
                    args.add( String.valueOf( Math.sin( lon ) ) );
                }
                break;
            case 2:
                sql.append( ", o.votes_rating desc" );
                break;
            case 3:
                sql.append( ", o.votes_count desc" );
                break;
            default:
                break;
        }

        sql.append( ", o.pos asc, o.id asc limit ? offset ?" );
        args.add( String.valueOf( limit > 0 ? limit : -1 ) );
        args.add( String.valueOf( offset > 0 ? offset : 0 ) );

        ArrayList<Organization> result = read( db, sql.toString(), args.toArray( new String[ args.size() ] ) );

        if( null != location )
        {
            for( Organization org : result )
            {
                org.distance = convertPartialDistanceToMeters( getDistanceACos( location, org ) );
            }
        }

        return result;
    }

    /**
     * The cosine of the angular distance between location and the organization (spherical law of
     * cosines), or null when either is missing or the organization has no coordinates. Pass it
     * to convertPartialDistanceToMeters for meters.
     */
    public static Double getDistanceACos( Location location, Organization organization )
    {
        if( null == location || null == organization || !organization.hasCoordinates )
            return null;

        final double lat1 = Math.toRadians( location.getLatitude() );
        final double lon1 = Math.toRadians( location.getLongitude() );
        final double lat2 = Math.toRadians( organization.latitude );
        final double lon2 = Math.toRadians( organization.longitude );

        return Math.sin( lat1 ) * Math.sin( lat2 ) + Math.cos( lat1 ) * Math.cos( lat2 ) * Math.cos( lon2 - lon1 );
    }

    /**
     * Turns a getDistanceACos value into meters; null stays null. Rounding can push the cosine
     * slightly past 1, so it is clamped first.
     */
    public static Double convertPartialDistanceToMeters( Double partialDistance )
    {
        if( null == partialDistance )
            return null;

        double cos = partialDistance;

        if( cos > 1.0 )
            cos = 1.0;
        else if( cos < -1.0 )
            cos = -1.0;

        return Math.acos( cos ) * EARTH_RADIUS_METERS;
    }

    /**
     * Adds the ids of the categories and of their subCategories; depth guards against a cyclic
     * tree.
     */
    private static void collectCategoryIds( List<Category> categories, ArrayList<Long> ids, int depth )
    {
        if( null == categories || 16 < depth )
            return;

        for( Category category : categories )
        {
            if( null == category )
                continue;

            ids.add( category.id );
            collectCategoryIds( category.subCategories, ids, depth + 1 );
        }
    }

    private static ArrayList<Organization> read( SQLiteDatabase db, String sql, String[] args )
    {
        ArrayList<Organization> result = new ArrayList<Organization>();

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

    /**
     * Reads one row in SELECT_COLUMNS order.
     */
    private static Organization get( Cursor cursor )
    {
        Organization org = new Organization();
        int fieldIndex = -1;

        org.id = cursor.getLong( ++fieldIndex ); //0
        org.title = DbDataHelper.getString( cursor, ++fieldIndex ); //1
        org.address = DbDataHelper.getString( cursor, ++fieldIndex ); //2
        org.site = DbDataHelper.getString( cursor, ++fieldIndex ); //3
        org.info = DbDataHelper.getString( cursor, ++fieldIndex ); //4
        org.pictures = DbDataHelper.getString( cursor, ++fieldIndex ); //5
        org.image = DbDataHelper.getString( cursor, ++fieldIndex ); //6
        org.phones_count = cursor.getInt( ++fieldIndex ); //7
        org.votes_count = cursor.getInt( ++fieldIndex ); //8
        org.votes_rating = cursor.getFloat( ++fieldIndex ); //9
        org.pos = cursor.getInt( ++fieldIndex ); //10
        org.bg_color_id = cursor.getInt( ++fieldIndex ); //11
        org.has_discount = DbDataHelper.getBoolean( cursor, ++fieldIndex ); //12
        org.hasCoordinates = DbDataHelper.getBoolean( cursor, ++fieldIndex ); //13
        org.latitude = cursor.getDouble( ++fieldIndex ); //14
        org.longitude = cursor.getDouble( ++fieldIndex ); //15
        org.workSchedule.work_monday = DbDataHelper.getString( cursor, ++fieldIndex ); //16
        org.workSchedule.work_tuesday = DbDataHelper.getString( cursor, ++fieldIndex ); //17
        org.workSchedule.work_wednesday = DbDataHelper.getString( cursor, ++fieldIndex ); //18
        org.workSchedule.work_thursday = DbDataHelper.getString( cursor, ++fieldIndex ); //19
        org.workSchedule.work_friday = DbDataHelper.getString( cursor, ++fieldIndex ); //20
        org.workSchedule.work_saturday = DbDataHelper.getString( cursor, ++fieldIndex ); //21
        org.workSchedule.work_sunday = DbDataHelper.getString( cursor, ++fieldIndex ); //22
        org.workSchedule.work_always = DbDataHelper.getBoolean( cursor, ++fieldIndex ); //23
        org.createdAt = DbDataHelper.getNullableLong( cursor, ++fieldIndex ); //24
        org.updatedAt = DbDataHelper.getNullableLong( cursor, ++fieldIndex ); //25

        return org;
    }
}
