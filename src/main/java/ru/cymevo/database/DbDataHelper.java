package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;

import ru.cymevo.data.Entity;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.beldelix._DBHelper;

public
class
    DbDataHelper
{
    /**
     * Maps the current cursor row to one item; get0 moves the cursor itself and calls this once
     * per row, so implementations should only read columns.
     */
    public interface DBCursorReader<EntityType> {

        public  EntityType
        get( Cursor cursor );
    }

    // Indexed by entity type
    private
    static
    String[] entityTableNames = new String[]{

        "organizations",

        "events"                                                                       ,
        "actions"                                                                      ,
        "news"                                                                         ,
        "ratings_top"                                                                  ,

        "buttons"                                                                      ,
        "categories" 		                                                           ,
        "organizations_background_colors"                                              ,
        "options"                                                                      ,
        "ratings"                                                                      ,

        "organizations_background_colors"                                              ,
        "organization_category"                                                        ,
        "about"
    };

    // Indexed by entity type
    private
    static
    String[] entityIdNames = new String[]{

        "id",

        "id"                                                                    ,
        "id"                                                                    ,
        "id"                                                                    ,
        "id"                                                                    ,

        "id"                                                                    ,
        "id"                                                                    ,
        "id"                                                                    ,
        "id"                                                                    ,
        "id"                                                                    ,

        "id"                                                                    ,
        "id"                                                                    ,
        "id"                                                                    ,
    };

    /**
     * The entity type is used directly as an array index: type 3 gives "news", and any type of 13
     * or more throws RuntimeException.
     */
    public
    static
    String entityType2entityTableName( long entityType) {

        if( DbDataHelper.entityTableNames.length <= entityType ) {

            throw new RuntimeException( "Unknown entity type" );
        }

        return DbDataHelper.entityTableNames[ (int)entityType ];
    }

    /**
     * Every entry of entityIdNames is "id", so any accepted type returns "id"; the bounds check
     * uses the table-name array, which has the same 13 entries.
     */
    public
    static
    String entityType2entityIdName( long entityType) {

        if( DbDataHelper.entityTableNames.length <= entityType ) {

            throw new RuntimeException( "Unknown entity type" );
        }

        return DbDataHelper.entityIdNames[ (int)entityType ];
    }

    public static long getMaxUpdatedAt( SQLiteDatabase db, String tablename ) {

        return getMaxUpdatedAt( db, tablename, 0 );
    }

    public static long getMaxUpdatedAt( SQLiteDatabase db, String tablename, long orgId ) {

        return getMaxValue( db, tablename, "UPDATED_AT", 0 );
    }

    /**
     * Builds SELECT MAX(name) FROM tablename and passes defaultValue on to
     * _DBHelper.simpleQueryForLong along with it.
     */
    public static long getMaxValue( SQLiteDatabase db, String tablename, String name, long defaultValue ) {

        long r_val = _DBHelper.simpleQueryForLong( db, "SELECT MAX(" + name + ") FROM " + tablename, defaultValue );

        return r_val;
    }

    /**
     * Sets updated_at to 0 on every row, so MAX(UPDATED_AT) afterwards is 0. Any exception
     * propagates to the caller.
     */
    public static boolean resetUpdatedAt( SQLiteDatabase db, String tablename ) {
        try{

            db.execSQL( "update " + tablename + " set updated_at = 0" );

            return true;
        }
        catch( Throwable ex ){

            throw ex;
        }
    }

    public static long getCount( SQLiteDatabase db, String tableName ) {

        long r_val = _DBHelper.simpleQueryForLong( db, "SELECT COUNT(*) FROM " + tableName, 0 );

        return r_val;
    }

    /**
     * The query returns the row's ID, with 0 as the fallback; the result is true only when the
     * value read back equals id.
     */
    public static boolean isObjectExist( SQLiteDatabase db, String tableName, long id ) {

        long r_val = _DBHelper.simpleQueryForLong( db, "SELECT ID FROM " + tableName + " WHERE ID=" + id, 0 );

        return id == r_val;
    }

    /**
     * Example: tableName "news", updatedAtFilter 100 and strictly true build DELETE FROM news
     * WHERE UPDATED_AT < 100 AND (DELETED=1 OR PUBLISHED=0). A null filter with strictly false
     * gives DELETE FROM news WHERE (DELETED=1). Any failure is printed and reported as false.
     */
    public static boolean clearTable( SQLiteDatabase db, Long updatedAtFilter, String tableName, boolean strictly ) {

        try{

            StringBuilder sb = new StringBuilder(90);
            sb
                .append( "DELETE FROM " )
                .append( tableName	    )
                .append( " WHERE" )
                ;

            if( null != updatedAtFilter ) {

                sb
                    .append( " UPDATED_AT < " )
                    .append( (long)updatedAtFilter )
                    .append( " AND" )
                    ;
            }

            // The parentheses keep the OR inside the group, so it cannot bypass the UPDATED_AT
            // condition.
            sb.append( " (DELETED=1" );

                if( strictly ){

                    sb.append( " OR PUBLISHED=0" );

                }

            sb.append( ')' );

            db.execSQL( sb.toString() );

            // Remove post_status rows whose posts no longer exist
            if( 0 == tableName.compareTo( DbPostsHelper.TABLE_NAME ) ) {

                // For the posts table, status rows whose post_id no longer matches any post are
                // also removed, and the result of that delete becomes the return value.
                return _DBHelper.executeUpdateDelete( db,
                        "delete from post_status where post_id in ("                                              +
                        " select ns.post_id from post_status ns where ns.post_id not in ( select n.id from posts n )" +
                        ")" );
            }
            else {

                return true;
            }
        }
        catch (Throwable e) {

            System.err.print( e );
            return false;
        }
    }

    /**
     * Marks rows as deleted without removing them: each entity's row, matched by IDNAME, gets
     * deleted = 1 and that entity's own updatedAt, all inside one transaction. A null or empty
     * list returns before the transaction starts. On failure, the error is printed,
     * setTransactionSuccessful is skipped, and nothing is thrown to the caller.
     */
    public static void markForDelete( SQLiteDatabase db, ArrayList<Entity> list, String TABLENAME, String IDNAME ) {

        if( null == list         ) return;
        if( 0    == list.size()  ) return;

        SQLiteStatement stmQuick = null;

        db.beginTransaction();

        try{

            stmQuick = db.compileStatement(
                    new StringBuilder( 90 )
                        .append( "update " )
                        .append( TABLENAME )
                        .append( " set deleted = 1 " )
                        .append( " , updated_at = ? " )
                        .append( " WHERE " )
                        .append( IDNAME )
                        .append( " = " )
                        .append( "?" )
                        .toString()
            );

            for( Entity entity : list ) {

                stmQuick.bindLong(  1, entity.updatedAt );
                stmQuick.bindLong(  2, entity.id );

                stmQuick.execute();
                stmQuick.clearBindings();
            }

            db.setTransactionSuccessful();
        }
        catch( Throwable ex ){

            System.err.print( ex.toString() );
        }
        finally {

            if( null != stmQuick ) stmQuick.close();

            DBHelper.endTransaction( db );
        }
    }

    public static boolean setBulkMode( SQLiteDatabase db ) {

        try {

            db.execSQL( "PRAGMA synchronous=OFF" );
            db.setLockingEnabled( false  );

            return true;
        }
        catch (Throwable e) {

            System.err.print( e );
            return false;
        }
    }

    public static boolean setNormalMode( SQLiteDatabase db ) {

        db.setLockingEnabled( true  );

        try {

            db.execSQL( "PRAGMA synchronous=NORMAL" );

            return true;
        }
        catch (Throwable e) {

            System.err.print( e );

            return false;
        }
    }

    public static void  bindString(         SQLiteStatement stmQuick, final int position, final String  value ){ if( null != value )stmQuick.bindString(  position, value );else stmQuick.bindNull(   position ); }
    /**
     * bindNullableLong treats 0 as absent and binds NULL, and getNullableLong maps NULL back to 0,
     * so the pair carries a 0 through the database as NULL.
     */
    public static void  bindNullableLong(   SQLiteStatement stmQuick, final int position, final long    value ){ if( ( 0 != value ) )stmQuick.bindLong(    position, value );else stmQuick.bindNull(   position ); }
    /**
     * value is unboxed, so it must not be null.
     */
    public static void  bindBoolean(        SQLiteStatement stmQuick, final int position, final Boolean value ){ stmQuick.bindLong(    position, ( ( true == value ) ? 1 : 0 ) ); }

    public static String  getString(       Cursor cursor, int position ) { return ( ( true == cursor.isNull( position ) ) ? null : cursor.getString( position ) ); }
    public static long    getNullableLong( Cursor cursor, int position ) { return ( ( true == cursor.isNull( position ) ) ? 0    : cursor.getLong(   position ) ); }
    /**
     * Only a stored 1 reads as true; any other integer reads as false.
     */
    public static boolean getBoolean(      Cursor cursor, int position ) { return ( ( 1 == cursor.getInt(position )             ) ); }

    /**
     * Wraps each value in '#' delimiters: {3, 5} becomes "#3#5#", and an empty array gives "",
     * which the parsers turn back into an empty array.
     */
    public static <EntityType> String makeMultiString( EntityType[] aValues ) {

        StringBuilder sb = new StringBuilder();

        for( EntityType value : aValues ) {

            sb.append( '#' ).append( value );
        }

        if( 0 != sb.length() ) {

            sb.append( '#' );
        }

        return sb.toString();
    }

    /**
     * Returns an empty array unless the text is at least two characters long and starts and ends
     * with the delimiter. The first delimiter switches state to 1, and each later delimiter closes
     * the segment since the previous one: "#3#5#" yields ["3", "5"], and "##" yields a single
     * empty string.
     */
    private static  String[] split( final String aValue, final char delimiter ) {

        if( ( 2 > aValue.length() ) || ( delimiter != aValue.charAt( 0 ) ) || ( delimiter != aValue.charAt( aValue.length() - 1 ) ) ) {

            return new String[]{};
        }

        ArrayList<String>       sl =  new ArrayList<String>();

        int                     delim_pos = 0;
        int                     old_pos    = 0;
        int                     state      = 0;

        for( int i = 0; i < aValue.length(); ++i ) {

            if( delimiter == aValue.charAt( i ) ) {

                switch( state ) {

                    case 0:

                        old_pos = i + 1;
                        state   = 1;

                        break;

                    case 1:

                        delim_pos = i;
                        sl.add( aValue.substring( old_pos, delim_pos ) );
                        old_pos = i + 1;

                        break;

                    default:
                        break;
                }
            }
        }
        return sl.toArray( new String[ sl.size() ] );
    }

    /**
     * Empty segments parse as 0, and any other non-numeric segment throws NumberFormatException.
     * With order true, the values are sorted ascending, so "#5#3#" gives [3, 5].
     */
    public  static  Long[] parseLongFromMultiString( final String aValue, final boolean order ) {

        if( ( null == aValue ) || ( true == aValue.isEmpty() ) )  return new Long[]{};

        String[] str    = split( aValue, '#' );
        Long[]   result = new Long[ str.length ];

        for( int i = 0; i < str.length; i++ ) {

            if( ( null == str[ i ] ) || ( 0 == str[ i ].length() ) )    result[ i ] = (long) 0;
            else                                                    result[ i ] = Long.parseLong( str[ i ] );
        }

        if( order ) {

            Arrays.sort( result );
        }

        return result;
    }

    /**
     * Uses the same split as the long variant, without conversion; with order true, the strings
     * are sorted in their natural lexicographic order.
     */
    public  static  String[] parseStringFromMultiString( final String aValue, final boolean order ) {

        if( ( null == aValue ) || ( true == aValue.isEmpty() ) )  return new String[]{};

        String[] result = split( aValue, '#' );

        if( order ) {

            Arrays.sort( result );
        }

        return result;
    }

    /**
     * Runs SQL with no bound arguments, so any values must already be embedded, as
     * DbCurrenciesHelper does with sqlEscapeString. Each row is mapped by cursorReader and
     * appended through collectionAdapter, and the cursor is closed after the last row. The
     * adapter's collection is returned, empty when no rows match.
     */
    public static <ItemType, CollectionType> CollectionType get0( SQLiteDatabase db, String SQL, DBCursorReader<ItemType> cursorReader,

    GenericCollectionAppendAdapter<ItemType, CollectionType> collectionAdapter

    ) {

        Cursor rs = db.rawQuery( SQL , null);

        if( null != rs ) {

            while( rs.moveToNext() ) {

                ItemType item = cursorReader.get( rs );

                collectionAdapter.add( item );
            }

            rs.close();
        }

        return collectionAdapter.getCollection();
    }
}
