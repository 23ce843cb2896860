package ru.cymevo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns the whole schema of the local cache "mg.dat". The Db*Helper classes hold no DDL, so every
 * table and column their SQL uses is created here.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    /**
     * SplashScreen and StartActivity test getDatabasePath("mg.dat") to detect the first launch.
     */
    public static final String DATABASE_NAME = "mg.dat";

    public static final int DATABASE_VERSION = 1;

    /**
     * Tables that hold the login. They survive an upgrade; everything else is a cache that the
     * loaders fill again.
     */
    private static final String[] CREATE_KEPT_TABLES = new String[]{

        "create table if not exists social_net_auth("
            + " user_id TEXT,"
            + " shard_index INTEGER,"
            + " api_access_token TEXT,"
            + " social_net_id INTEGER UNIQUE,"
            + " social_net_access_token TEXT,"
            + " social_net_user_id INTEGER,"
            + " user_avatar_url TEXT,"
            + " updated_at INTEGER,"
            + " name TEXT,"
            + " base_user_id TEXT"
            + ")"
    };

    /**
     * Cache tables, in creation order. Every table named in DbDataHelper.entityTableNames has
     * deleted, published and updated_at, which clearTable, markForDelete and getMaxUpdatedAt use.
     */
    private static final String[] CREATE_CACHE_TABLES = new String[]{

        // DbPostsHelper
        "create table if not exists posts("
            + " id INTEGER PRIMARY KEY,"
            + " user_id TEXT,"
            + " _text TEXT,"
            + " image TEXT,"
            + " status INTEGER,"
            + " like_count INTEGER,"
            + " is_anonymous INTEGER,"
            + " author_name TEXT,"
            + " avatar TEXT,"
            + " author_type INTEGER,"
            + " tags TEXT,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " deleted INTEGER DEFAULT 0,"
            + " shared_count INTEGER,"
            + " comments_count INTEGER,"
            + " published_at INTEGER,"
            + " base_user_id TEXT,"
            + " text_low TEXT"
            + ")",

        // Read markers: a post is unread while it has no row here.
        "create table if not exists post_status("
            + " post_id INTEGER PRIMARY KEY"
            + ")",

        // DbCommentsHelper
        "create table if not exists comments("
            + " id INTEGER PRIMARY KEY,"
            + " parent_id INTEGER,"
            + " entity_type INTEGER,"
            + " entity_id INTEGER,"
            + " user_id TEXT,"
            + " _text TEXT,"
            + " image TEXT,"
            + " status INTEGER,"
            + " like_count INTEGER,"
            + " is_anonymous INTEGER,"
            + " author_name TEXT,"
            + " avatar TEXT,"
            + " author_type INTEGER,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " deleted INTEGER DEFAULT 0,"
            + " position INTEGER,"
            + " level INTEGER,"
            + " base_user_id TEXT"
            + ")",

        "create table if not exists comments_status("
            + " comment_id INTEGER PRIMARY KEY"
            + ")",

        // DbTagsHelper
        "create table if not exists tags("
            + " id INTEGER PRIMARY KEY,"
            + " name TEXT,"
            + " color TEXT,"
            + " selected_color TEXT,"
            + " deleted INTEGER DEFAULT 0,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " parent_id INTEGER,"
            + " code TEXT,"
            + " image TEXT,"
            + " published INTEGER DEFAULT 1,"
            + " pos INTEGER,"
            + " type INTEGER"
            + ")",

        "create table if not exists TAG_SUBSCRIBED("
            + " TAG_ID INTEGER PRIMARY KEY,"
            + " SUBSCRIBED INTEGER NOT NULL DEFAULT 0"
            + ")",

        // DbTagsHelper only updates TAG_SUBSCRIBED, so every stored tag gets its row here. Tags
        // are written with "insert or replace", and an outer conflict policy overrides the one of
        // a trigger statement, so the NOT EXISTS test (not the OR IGNORE alone) is what keeps an
        // existing subscription when a tag is written again.
        "create trigger if not exists tags_subscribed_ai after insert on tags"
            + " begin"
            + " insert or ignore into TAG_SUBSCRIBED(TAG_ID, SUBSCRIBED)"
            + " select new.id, 0 where not exists (select 1 from TAG_SUBSCRIBED where TAG_ID = new.id);"
            + " end",

        // DbRatingsHelper
        "create table if not exists ratings("
            + " id INTEGER PRIMARY KEY,"
            + " rating INTEGER,"
            + " note TEXT,"
            + " entity_id INTEGER,"
            + " entity_type INTEGER,"
            + " user_id TEXT,"
            + " image TEXT,"
            + " created_at INTEGER,"
            + " entity_title TEXT,"
            + " author_name TEXT,"
            + " updated_at INTEGER,"
            + " deleted INTEGER DEFAULT 0,"
            + " status INTEGER,"
            + " published INTEGER DEFAULT 1"
            + ")",

        // Filled with a plain insert after a full delete, so id is not a key here.
        "create table if not exists ratings_top("
            + " id INTEGER,"
            + " rating INTEGER,"
            + " note TEXT,"
            + " entity_id INTEGER,"
            + " entity_type INTEGER,"
            + " user_id TEXT,"
            + " image TEXT,"
            + " created_at INTEGER,"
            + " entity_title TEXT,"
            + " author_name TEXT,"
            + " updated_at INTEGER,"
            + " deleted INTEGER DEFAULT 0,"
            + " status INTEGER,"
            + " published INTEGER DEFAULT 1"
            + ")",

        // DbOrganizationColorsHelper reads is_deleted. deleted and published are there only for
        // DbDataHelper, which maps entity types 7 and 10 to this table.
        "create table if not exists organizations_background_colors("
            + " id INTEGER PRIMARY KEY,"
            + " title TEXT,"
            + " code TEXT,"
            + " color_start TEXT,"
            + " color_end TEXT,"
            + " is_deleted INTEGER DEFAULT 0,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " deleted INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1"
            + ")",

        // DbPermittedUrlsHelper
        "create table if not exists PERMITTED_URLS("
            + " url TEXT PRIMARY KEY"
            + ")",

        // DbPushesIdsHelper (its TABLE_NAME constant is not the table it uses). age holds
        // datetime('now') text.
        "create table if not exists pushes_ids("
            + " id INTEGER PRIMARY KEY,"
            + " age TEXT,"
            + " push_text TEXT"
            + ")",

        // DbCurrenciesHelper binds a NULL id, so code is what "insert or replace" matches on.
        "create table if not exists currency("
            + " id INTEGER PRIMARY KEY,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " code TEXT,"
            + " title TEXT,"
            + " symbol TEXT,"
            + " short_title TEXT,"
            + " UNIQUE(code)"
            + ")",

        // DbProductCategoryHelper
        "create table if not exists market_product_category("
            + " id INTEGER PRIMARY KEY,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " title TEXT,"
            + " deleted INTEGER DEFAULT 0,"
            + " parent_id INTEGER,"
            + " delivery_organization_id INTEGER,"
            + " published INTEGER DEFAULT 1,"
            + " position INTEGER"
            + ")",

        // DbProductHelper
        "create table if not exists market_product("
            + " id INTEGER PRIMARY KEY,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " title TEXT,"
            + " title_medium TEXT,"
            + " description TEXT,"
            + " price REAL,"
            + " discount INTEGER,"
            + " organization_id INTEGER,"
            + " product_category_id INTEGER,"
            + " main_image TEXT,"
            + " deleted INTEGER DEFAULT 0,"
            + " position INTEGER,"
            + " published INTEGER DEFAULT 1"
            + ")",

        // DbDeliveryOrganizationsHelper. payment_methods, payment_card, phones and kitchen_ids
        // are '#'-multistrings.
        "create table if not exists market_delivery_organizations("
            + " id INTEGER PRIMARY KEY,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " organization_id INTEGER,"
            + " email TEXT,"
            + " title TEXT,"
            + " info TEXT,"
            + " payment_methods TEXT,"
            + " payment_card TEXT,"
            + " highlight INTEGER,"
            + " promoted INTEGER,"
            + " phones TEXT,"
            + " min_order_price REAL,"
            + " delivery_price REAL,"
            + " delivery_time INTEGER,"
            + " rating INTEGER,"
            + " address TEXT,"
            + " website TEXT,"
            + " logo TEXT,"
            + " published INTEGER DEFAULT 1,"
            + " position INTEGER,"
            + " deleted INTEGER DEFAULT 0,"
            + " kitchen_ids TEXT,"
            + " latitude INTEGER,"
            + " longitude INTEGER,"
            + " product_category_ids TEXT,"
            + " work_time TEXT,"
            + " work_monday TEXT,"
            + " work_tuesday TEXT,"
            + " work_wednesday TEXT,"
            + " work_thursday TEXT,"
            + " work_friday TEXT,"
            + " work_saturday TEXT,"
            + " work_sunday TEXT,"
            + " work_always INTEGER,"
            + " bg_image TEXT,"
            + " title_low TEXT,"
            + " currency_code TEXT,"
            + " votes_rating REAL,"
            + " votes_count INTEGER"
            + ")",

        // DbBasketHelper binds a NULL id for a new basket and reads the row id back.
        "create table if not exists market_basket("
            + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " status INTEGER,"
            + " order_id INTEGER,"
            + " cms_order_id INTEGER,"
            + " cms_basket_id INTEGER"
            + ")",

        "create table if not exists market_basket_item("
            + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " basket_id INTEGER,"
            + " product_id INTEGER,"
            + " quantity_of_product INTEGER"
            + ")",

        "create table if not exists market_order("
            + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " status INTEGER,"
            + " cms_order_id INTEGER,"
            + " cms_order_number TEXT"
            + ")",

        // DbKitchenHelper
        "create table if not exists market_kitchen("
            + " id INTEGER PRIMARY KEY,"
            + " created_at INTEGER,"
            + " updated_at INTEGER,"
            + " name TEXT,"
            + " code TEXT,"
            + " deleted INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1,"
            + " position INTEGER"
            + ")",

        // DbOptionsHelper: one row per key.
        "create table if not exists options("
            + " id INTEGER PRIMARY KEY,"
            + " key TEXT UNIQUE,"
            + " value TEXT,"
            + " type TEXT,"
            + " title TEXT,"
            + " deleted INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1,"
            + " created_at INTEGER,"
            + " updated_at INTEGER"
            + ")",

        // DbNewsHelper. tags is a '#'-multistring of tag ids, such as "#3#15#".
        "create table if not exists news("
            + " id INTEGER PRIMARY KEY,"
            + " title TEXT,"
            + " body TEXT,"
            + " origin_title TEXT,"
            + " origin_link TEXT,"
            + " date INTEGER,"
            + " pic TEXT,"
            + " pictures TEXT,"
            + " promoted INTEGER DEFAULT 0,"
            + " tags TEXT,"
            + " deleted INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1,"
            + " created_at INTEGER,"
            + " updated_at INTEGER"
            + ")",

        "create index if not exists news_date_idx on news(date)",

        // Read markers: a news item is unread while it has no row here.
        "create table if not exists news_status("
            + " news_id INTEGER PRIMARY KEY"
            + ")",

        // DbOrganizationsHelper. sin_lat..cos_lon are precomputed (radians) because SQLite has no
        // trigonometric functions, and the distance sort needs them.
        "create table if not exists organizations("
            + " id INTEGER PRIMARY KEY,"
            + " title TEXT,"
            + " title_low TEXT,"
            + " address TEXT,"
            + " site TEXT,"
            + " info TEXT,"
            + " pictures TEXT,"
            + " image TEXT,"
            + " phones_count INTEGER DEFAULT 0,"
            + " votes_count INTEGER DEFAULT 0,"
            + " votes_rating REAL DEFAULT 0,"
            + " pos INTEGER DEFAULT 0,"
            + " bg_color_id INTEGER DEFAULT 0,"
            + " has_discount INTEGER DEFAULT 0,"
            + " has_coordinates INTEGER DEFAULT 0,"
            + " latitude REAL,"
            + " longitude REAL,"
            + " sin_lat REAL,"
            + " cos_lat REAL,"
            + " sin_lon REAL,"
            + " cos_lon REAL,"
            + " work_monday TEXT,"
            + " work_tuesday TEXT,"
            + " work_wednesday TEXT,"
            + " work_thursday TEXT,"
            + " work_friday TEXT,"
            + " work_saturday TEXT,"
            + " work_sunday TEXT,"
            + " work_always INTEGER DEFAULT 0,"
            + " deleted INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1,"
            + " created_at INTEGER,"
            + " updated_at INTEGER"
            + ")",

        "create table if not exists organization_phones("
            + " organization_id INTEGER NOT NULL,"
            + " pos INTEGER NOT NULL,"
            + " phone TEXT,"
            + " description TEXT,"
            + " PRIMARY KEY(organization_id, pos)"
            + ")",

        // DbCategoriesHelper. name_low is the lower-cased name that findCategories matches.
        "create table if not exists categories("
            + " id INTEGER PRIMARY KEY,"
            + " name TEXT,"
            + " name_low TEXT,"
            + " position INTEGER DEFAULT 0,"
            + " picture TEXT,"
            + " image TEXT,"
            + " parent_id INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1,"
            + " deleted INTEGER DEFAULT 0,"
            + " created_at INTEGER,"
            + " updated_at INTEGER"
            + ")",

        // Links organizations to categories.
        "create table if not exists organization_category("
            + " id INTEGER PRIMARY KEY,"
            + " organization_id INTEGER,"
            + " category_id INTEGER,"
            + " pos INTEGER DEFAULT 0,"
            + " deleted INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1,"
            + " created_at INTEGER,"
            + " updated_at INTEGER"
            + ")",

        "create index if not exists organization_category_category_idx on organization_category(category_id)",

        // DbAboutHelper. owners is JSON text: [{"name":..,"desc":..,"pic_link":..}].
        "create table if not exists about("
            + " id INTEGER PRIMARY KEY,"
            + " about_project TEXT,"
            + " phone TEXT,"
            + " owners TEXT,"
            + " deleted INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1,"
            + " created_at INTEGER,"
            + " updated_at INTEGER"
            + ")",

        // Named in DbDataHelper.entityTableNames (entity types 1, 2 and 5). No helper stores their
        // content yet; these columns are the ones DbDataHelper's generic SQL needs.
        "create table if not exists events("
            + " id INTEGER PRIMARY KEY,"
            + " deleted INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1,"
            + " created_at INTEGER,"
            + " updated_at INTEGER"
            + ")",

        "create table if not exists actions("
            + " id INTEGER PRIMARY KEY,"
            + " deleted INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1,"
            + " created_at INTEGER,"
            + " updated_at INTEGER"
            + ")",

        "create table if not exists buttons("
            + " id INTEGER PRIMARY KEY,"
            + " deleted INTEGER DEFAULT 0,"
            + " published INTEGER DEFAULT 1,"
            + " created_at INTEGER,"
            + " updated_at INTEGER"
            + ")"
    };

    /**
     * Dropped on upgrade, so onCreate's statements build them again. social_net_auth is not
     * listed: the login survives.
     */
    private static final String[] CACHE_TABLE_NAMES = new String[]{
        "posts", "post_status", "comments", "comments_status", "tags", "TAG_SUBSCRIBED",
        "ratings", "ratings_top", "organizations_background_colors", "PERMITTED_URLS",
        "pushes_ids", "currency", "market_product_category", "market_product",
        "market_delivery_organizations", "market_basket", "market_basket_item", "market_order",
        "market_kitchen", "options", "news", "news_status", "organizations",
        "organization_phones", "categories", "organization_category", "about",
        "events", "actions", "buttons"
    };

    public DBHelper( Context context ) {

        super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {

        // SQLiteOpenHelper already runs onCreate inside a transaction, so a failing statement
        // throws and leaves no half-built schema.
        createTables( db, CREATE_KEPT_TABLES );
        createTables( db, CREATE_CACHE_TABLES );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

        // The cache is rebuilt from the server, so its tables are simply recreated. Dropping a
        // table also drops its indexes and triggers.
        for( String tableName : CACHE_TABLE_NAMES ) {

            db.execSQL( "drop table if exists " + tableName );
        }

        onCreate( db );
    }

    private static void createTables( SQLiteDatabase db, String[] statements ) {

        for( String sql : statements ) {

            db.execSQL( sql );
        }
    }

    /**
     * Ends a transaction begun by the caller. An IllegalStateException (no transaction open, as
     * after a failed beginTransaction) is logged and swallowed, so this is safe in finally blocks.
     */
    public static void endTransaction( SQLiteDatabase db ) {

        try {

            db.endTransaction();
        }
        catch( IllegalStateException e ) {

            Log.e( TAG, "endTransaction error", e );
        }
    }
}
