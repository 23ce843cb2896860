/*
 * Robolectric tests of the SQLite schema and the news and currency helpers, each run on a fresh
 * DBHelper and writable database opened before the test and closed after it. One test asks
 * sqlite_master for every table name the helpers rely on. One writes a news item and follows its
 * unread state through plain and tag-scoped counts, tag queries, marking read and rewriting. One
 * checks that a currency inserted after a lookup is what the next lookup returns.
 */
package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import ru.cymevo._Application;
import ru.cymevo.data.Currency;
import ru.cymevo.data.News;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /**
     * Opened in open() and closed in close() around every test, so no connection carries over from
     * one test to the next.
     */
    private DBHelper dbHelper;
    private SQLiteDatabase db;

    @Before
    public void open() {
        dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        db = dbHelper.getWritableDatabase();
    }

    @After
    public void close() {
        dbHelper.close();
    }

    @Test
    public void schemaHoldsEveryTableTheHelpersUse() {
        String[] tables = {"posts", "post_status", "comments", "comments_status", "tags", "TAG_SUBSCRIBED",
                "social_net_auth", "ratings", "ratings_top", "organizations_background_colors", "PERMITTED_URLS",
                "pushes_ids", "currency", "market_product_category", "market_product",
                "market_delivery_organizations", "market_basket", "market_basket_item", "market_order",
                DbKitchenHelper.TABLE_NAME, "options", DbNewsHelper.TABLE_NAME, "news_status",
                DbOrganizationsHelper.TABLE_NAME, DbOrganizationsHelper.PHONES_TABLE_NAME, "categories",
                "organization_category", "about", "events", "actions", "buttons"};
        // sqlite_master holds one row per table, so a count filtered by type and name is 1 when
        // the table exists and 0 when it does not. The plain = comparison is case-sensitive, so
        // each name must match the case it was created with. The table name is used as the
        // assertion message, so a failure names the missing table.
        for (String table : tables) {
            Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?",
                    new String[]{table});
            // A count(*) query always returns exactly one row, but the cursor must still be moved
            // onto that row before getInt reads it.
            cursor.moveToFirst();
            assertEquals(table, 1, cursor.getInt(0));
            cursor.close();
        }
    }

    @Test
    public void newsIsUnreadUntilMarkedRead() {
        News news = new News();
        news.id = 7;
        news.title = "Открылся новый парк";
        news.body = "В центре города";
        news.date = 1700000000000L;
        // Tag 3 is the tag the tag-scoped count and getByTag match below. Tag 4 is never written,
        // so its query must come back empty.
        news.tagsIds = new long[]{3};
        ArrayList<News> list = new ArrayList<>();
        list.add(news);
        DbNewsHelper.update(db, list);

        // The freshly written item comes back with its title and millisecond date unchanged and
        // flagged unread.
        ArrayList<News> read = DbNewsHelper.get(db, false, 10, 0, null);
        assertEquals(1, read.size());
        assertEquals("Открылся новый парк", read.get(0).title);
        assertEquals(1700000000000L, read.get(0).date);
        assertTrue(read.get(0).unread);
        assertEquals(1, DbNewsHelper.getUnreadCount(db));
        // The count for tag 3 and the empty result for tag 4 show that the ids from tagsIds are
        // stored with the item.
        assertEquals(1, DbNewsHelper.getUnreadCount(db, 3));
        assertEquals(1, DbNewsHelper.getByTag(db, 3, 10, 0).size());
        assertEquals(0, DbNewsHelper.getByTag(db, 4, 10, 0).size());

        // Marking id 7 read clears both the unread count and the item's unread flag.
        DbNewsHelper.markAsRead(db, 7);
        assertEquals(0, DbNewsHelper.getUnreadCount(db));
        assertFalse(DbNewsHelper.get(db, false, 10, 0, null).get(0).unread);

        // writing the item again keeps its read state
        DbNewsHelper.update(db, list);
        assertEquals(0, DbNewsHelper.getUnreadCount(db));
    }

    @Test
    public void aCurrencyStoredAfterALookUpIsWhatTheNextLookUpGives() {
        // The lookup for "KZT" happens before the insert, so the test checks that an earlier
        // lookup does not stop a later one from seeing the new row.
        DbCurrenciesHelper.get("KZT");
        ArrayList<Currency> list = new ArrayList<>();
        list.add(new Currency("KZT", "Тенге", "тг", "тг."));
        // The insert goes through the application's own helper because get takes no database
        // argument, and the test's dbHelper is a separate object.
        DbCurrenciesHelper.insert(((_Application) RuntimeEnvironment.getApplication()).getDbHelper()
                .getWritableDatabase(), true, list);
        assertEquals("тг", DbCurrenciesHelper.get("KZT").symbol);
    }
}
