/*
 * Stores tags, reads them back per tag type together with a subscription flag, and updates that
 * flag. insert always runs in its own transaction and writes every column on each row, binding
 * NULL where a nullable field is missing. getTags joins tags with TAG_SUBSCRIBED, maps each row
 * with defaults for NULL columns, and passes it to the caller's adapter. For type 0 tags, the
 * mapper also prepares int colors.
 */
package ru.cymevo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;

import java.util.List;

import ru.cymevo.R;
import ru.cymevo.data.Tag;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.beldelix._DBHelper;

public class DbTagsHelper {

    public static String TABLE_NAME = "TAGS";

    public static boolean insert( SQLiteDatabase db, List<Tag> tags ) throws RuntimeException
    {
        // The transaction opens unconditionally. A failure therefore ends it without marking it
        // successful instead of leaving some rows committed on their own.
        db.beginTransaction();

        SQLiteStatement stmt = null;
        try
        {
            stmt = db.compileStatement("insert or replace into tags(id, name, color, selected_color, deleted, created_at, updated_at, parent_id, code, image, published, pos, type)  values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for( Tag tag : tags)
            {
                stmt.bindLong( 1, tag.id );
                // Each nullable field calls bindNull in its else branch, so every index is set on
                // every row. No value from the previous tag can remain, even without
                // clearBindings.
                if (tag.name!=null)
                    stmt.bindString( 2, tag.name );
                else
                    stmt.bindNull( 2 );
                if (tag.color!=null)
                    stmt.bindString( 3, tag.color );
                else
                    stmt.bindNull( 3 );
                if (tag.selectedColor!=null)
                    stmt.bindString( 4, tag.selectedColor );
                else
                    stmt.bindNull( 4 );
                stmt.bindLong( 5, tag.isDeleted ? 1 : 0 );
                stmt.bindLong( 6, tag.createdAt );
                stmt.bindLong( 7, tag.updatedAt );
                if (tag.parentId!=null)
                    stmt.bindLong( 8, tag.parentId );
                else
                    stmt.bindNull( 8 );
                if (tag.code!=null)
                    stmt.bindString( 9, tag.code );
                else
                    stmt.bindNull( 9 );
                if (tag.image!=null)
                    stmt.bindString( 10, tag.image );
                else
                    stmt.bindNull( 10 );
                stmt.bindLong( 11, tag.published);
                stmt.bindLong( 12, tag.pos);
                stmt.bindLong( 13, tag.tagType);
                stmt.execute();
            }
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
            DBHelper.endTransaction(db);
        }
        return true;
    }

    public static <Result> Result getTags( int aTagType, SQLiteDatabase db, Context context,
                                           GenericCollectionAppendAdapter<Tag, Result> aAdapter)
    {
        // The left outer join keeps tags that have no TAG_SUBSCRIBED row, and their SUBSCRIBED
        // column comes back NULL.
        Cursor cursor = db.rawQuery(
                        "select t.id, name, color, selected_color, parent_id, code, image, published, pos, type, ts.SUBSCRIBED from tags t " +
                        "left outer join TAG_SUBSCRIBED ts on t.id = ts.TAG_ID "+
                        "where t.deleted!=1 and t.type="+aTagType, null
                                    );

        // Resolved once before the loop and given to every type 0 tag.
        final int intSelectedColor = context.getResources().getColor(R.color.primary);
        if( cursor != null )
        {
            while( cursor.moveToNext() )
            {
                aAdapter.add( get( cursor, intSelectedColor ));
            }
            cursor.close();
        }

        return aAdapter.getCollection();
    }

    private static Tag get( Cursor cursor, int aIntSelectedColor )
    {
        Tag tag = new Tag();
        tag.id = cursor.getLong(0);
        String newName = cursor.isNull(1) ? null : cursor.getString(1);
        if (newName!=null)
            tag.name = newName.trim();
        tag.color = cursor.isNull(2)?null:cursor.getString(2);
        tag.selectedColor = cursor.isNull(3)?null:cursor.getString(3);
        tag.parentId = cursor.isNull(4)?null:cursor.getLong(4);
        tag.code = cursor.isNull(5)?null:cursor.getString(5);
        tag.image = cursor.isNull(6)?null:cursor.getString(6);
        // NULL columns fall back to published 1, pos 0 and type 0, so a tag without a type is
        // handled as type 0.
        tag.published = cursor.isNull(7)?1:cursor.getInt(7);
        tag.pos = cursor.isNull(8)?0:cursor.getInt(8);
        tag.tagType = cursor.isNull(9)?0:cursor.getInt(9);
        if (tag.tagType==0)
        {
            // A missing or empty selected color takes the normal color. Color.parseColor throws
            // IllegalArgumentException on text it cannot parse, which ends getTags with that
            // exception.
            if (tag.selectedColor == null || true == tag.selectedColor.isEmpty())
                tag.selectedColor = tag.color;
            if( tag.color != null )
                tag.intColor = Color.parseColor( tag.color );

            // The stored selected_color string is not converted. intSelectedColor is always the
            // primary color resource.
            tag.intSelectedColor = aIntSelectedColor;
        }
        // A tag counts as subscribed only when a joined row exists and its value is exactly 1.
        tag.subscribed = !cursor.isNull(10)&&1==cursor.getInt(10);
        return tag;
    }

    public static void setAllNewsTagsSubscribed( SQLiteDatabase db, boolean aSubscribesState )
    {
        // The char '1' or '0' is appended as a digit. Only existing TAG_SUBSCRIBED rows change, so
        // tags without such a row still read as unsubscribed.
        _DBHelper.executeUpdateDelete( db, "update TAG_SUBSCRIBED set SUBSCRIBED="+(aSubscribesState?'1':'0') );
    }

    public static void setNewsTagsSubscribed( SQLiteDatabase db, long aTagId, boolean aSubscribesState )
    {
        // Changes only the row for aTagId. If that tag has no TAG_SUBSCRIBED row, nothing is
        // updated.
        _DBHelper.executeUpdateDelete( db, "update TAG_SUBSCRIBED set SUBSCRIBED="+(aSubscribesState?'1':'0')+" WHERE TAG_ID="+aTagId );
    }
}
