/*
 * Runs the start-up sequence off the UI thread. It restores the login into GlobalContext and
 * starts device registration. It removes items the server reports as deleted, then pulls each
 * catalogue list since its newest stored updated_at and stores it. Buttons, events and actions go
 * straight into RootData. Optional loads run only before the deadline. Finally it rebuilds the
 * rest of RootData from the database, so what the UI sees comes from stored rows whether or not
 * the optional steps ran. Any throwable stops the sequence and is passed to the callback with a
 * null result.
 */
package ru.cymevo.tasks;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import ru.cymevo.Config;
import ru.cymevo._Application;
import ru.cymevo.data.About;
import ru.cymevo.data.Action;
import ru.cymevo.data.ApplicationVersion;
import ru.cymevo.data.Button;
import ru.cymevo.data.Category;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Event;
import ru.cymevo.data.EventPromotedDateComparator;
import ru.cymevo.data.News;
import ru.cymevo.data.Option;
import ru.cymevo.data.OrganizationCategory;
import ru.cymevo.data.OrganizationColor;
import ru.cymevo.data.Rating;
import ru.cymevo.data.RootData;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.data.Tag;
import ru.cymevo.database.DbAboutHelper;
import ru.cymevo.database.DbBasketHelper;
import ru.cymevo.database.DbCategoriesHelper;
import ru.cymevo.database.DbDataHelper;
import ru.cymevo.database.DbNewsHelper;
import ru.cymevo.database.DbOptionsHelper;
import ru.cymevo.database.DbOrganizationColorsHelper;
import ru.cymevo.database.DbOrganizationsHelper;
import ru.cymevo.database.DbPostsHelper;
import ru.cymevo.database.DbPushesIdsHelper;
import ru.cymevo.database.DbRatingsHelper;
import ru.cymevo.database.DbTagsHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.ActionsParser;
import ru.cymevo.parser.ButtonsParser;
import ru.cymevo.parser.CategoriesParser;
import ru.cymevo.parser.EventsParser;
import ru.cymevo.parser.GenericArrayParser;
import ru.cymevo.parser.IParser;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.parser.OptionsParser;
import ru.cymevo.parser.OrganizationColorParser;
import ru.cymevo.parser.OrganizationsCategoriesParser;
import ru.cymevo.parser.OrganizationsParser;
import ru.cymevo.remote.server.api.ApplicationApi;
import ru.cymevo.remote.server.api.ApplicationPostApi;
import ru.cymevo.remote.server.api.CommonApi;
import ru.cymevo.remote.server.api.NewsApi;
import ru.cymevo.remote.server.api.RatingApi;
import ru.cymevo.remote.server.api.push.PushApplicationApi;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.MarketReplicationHelper;
import ru.cymevo.utils.UserAuthorizationHelper;

/**
 * Prepares the application at start: fills GlobalContext, restores the login, brings the local
 * database up to date with the server and fills the application's RootData from it. The catalogue
 * (options, colours, categories, organizations, about, tags, buttons, events, actions) is
 * required: a failed request ends in an error. The rest (news, ratings, posts count, market, last
 * version) is loaded only while the timeout has not passed; what is already stored is used
 * otherwise. The callback gets the outcome on the UI thread.
 */
public class StartApplicationTask extends AsyncTask<Void, Void, IResultCallback.Result> {

    /**
     * Base that load joins with the list name; HttpClient may still swap its scheme and host for
     * the server system property.
     */
    private static final String API_URL = "http://api.service.example/api/v1_01/";

    private final _Application application;
    /**
     * An absolute time fixed in the constructor, so time the task spends waiting to run also uses
     * up timeoutMs.
     */
    private final long deadline;
    private final IResultCallback callback;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
     */
    private Throwable exception;

    /**
     * mode is accepted for the caller, which passes 0; it changes nothing.
     */
    public StartApplicationTask(_Application application, long timeoutMs, int mode, IResultCallback callback) {
        this.application = application;
        // e.g. timeoutMs 5000 created at time t gives a deadline of t + 5000 ms.
        this.deadline = System.currentTimeMillis() + timeoutMs;
        this.callback = callback;
    }

    /**
     * The casts of parseData and of load results to lists cannot be checked at run time.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected IResultCallback.Result doInBackground(Void... params) {
        // A throwable here, including the IOException from check, abandons every later step.
        try {
            final SQLiteDatabase db = application.getDbHelper().getWritableDatabase();
            final SharedPreferences preferences = Config.getSharedPreferences(application);
            final RootData rootData = application._rootData;

            // sn_auth holds only completed logins, unlike the database, which also keeps a phone
            // login still waiting for its code.
            final SocialNetworkAuthData authData = UserAuthorizationHelper.deserializeAuthorizationDataFromHexString(preferences.getString("sn_auth", ""));
            // An empty SocialNetworkAuthData keeps GlobalContext from holding null when no login
            // is stored.
            GlobalContext.setSocialNetAuthData(null != authData ? authData : new SocialNetworkAuthData());
            // Registration runs on the application's executor and does not hold up the start.
            PushApplicationApi.registerDeviceAsync(application.getAsyncTaskExecutor(), preferences, GlobalContext.getUserId(), GlobalContext.getDeviceId());
            DbPushesIdsHelper.clearOld(db);

            // Organizations and news deleted on the server never come in their lists, so the
            // server's counts since the newest stored change tell how many to mark and remove.
            final long organizationsUpdatedAt = DbDataHelper.getMaxUpdatedAt(db, DbOrganizationsHelper.TABLE_NAME);
            final long newsUpdatedAt = DbDataHelper.getMaxUpdatedAt(db, DbNewsHelper.TABLE_NAME);
            // Each pair names a list and its since-time, and the map is keyed by that name.
            // removeDeleted reads the deleted count from value.second.second.
            final Map<String, Pair<String, Pair<Integer, Integer>>> counts = CommonApi.getCountEnhanced(new Pair[]{
                    new Pair<String, Long>("organizations", organizationsUpdatedAt), new Pair<String, Long>("news", newsUpdatedAt)}, 20000);
            // A missing entry gives null, which removeDeleted ignores.
            removeDeleted(db, EntityType.Organizations, counts.get("organizations"), organizationsUpdatedAt);
            removeDeleted(db, EntityType.News, counts.get("news"), newsUpdatedAt);

            // Catalogue: only what changed since the newest stored updated_at is asked for.
            DbOptionsHelper.insert(db, true, (ArrayList<Option>) load(db, "options", DbOptionsHelper.TABLE_NAME, new OptionsParser()));
            GlobalContext.setServerTimeZone(DbOptionsHelper.getString(db, "server_time_zone", null));
            DbOrganizationColorsHelper.insert(db, (ArrayList<OrganizationColor>) load(db, "background-colors",
                    DbOrganizationColorsHelper.TABLE_NAME, new GenericArrayParser<OrganizationColor>(new OrganizationColorParser())));
            DbCategoriesHelper.insert(db, true, (ArrayList<Category>) load(db, "categories", DbCategoriesHelper.TABLE_NAME, new CategoriesParser()));
            DbCategoriesHelper.insertOrganizationCategories(db, true, (ArrayList<OrganizationCategory>) load(db, "category-organization",
                    DbCategoriesHelper.LINK_TABLE_NAME, new OrganizationsCategoriesParser()));
            final OrganizationsParser organizationsParser = new OrganizationsParser();
            // With this set, OrganizationsBaseParser gives deleted organizations an id of -1.
            organizationsParser.setSkipDeleted(true);
            DbOrganizationsHelper.insert(db, true, ((OrganizationsParser.Result) load(db, "organizations", DbOrganizationsHelper.TABLE_NAME,
                    organizationsParser)).organizations);
            // JsonObjectParser returns whatever the body holds; the cast expects an array, and
            // readAbout maps each element.
            final JSONArray abouts = (JSONArray) load(db, "about", DbAboutHelper.TABLE_NAME, new JsonObjectParser(1));
            for (int i = 0; i < abouts.length(); i++) {
                DbAboutHelper.insert(db, readAbout(abouts.getJSONObject(i)));
            }
            // Both tag lists start from the same stored maximum, as they share one table.
            final long tagsUpdatedAt = DbDataHelper.getMaxUpdatedAt(db, DbTagsHelper.TABLE_NAME);
            DbTagsHelper.insert(db, (ArrayList<Tag>) check("news tags", NewsApi.getNewsTags(tagsUpdatedAt, -1, 0)));
            DbTagsHelper.insert(db, (ArrayList<Tag>) check("post tags", ApplicationPostApi.getPostTags(tagsUpdatedAt, -1, 0)));
            // Buttons, events and actions are not stored, so each start takes the whole lists.
            final ArrayList<Button> buttons = new ArrayList<Button>();
            // A null table makes load ask for everything since 0; deleted or unpublished buttons
            // are dropped.
            for (Button button : (ArrayList<Button>) load(db, "buttons", null, new ButtonsParser())) {
                if (!button.deleted && button.published) {
                    buttons.add(button);
                }
            }
            // Ascending pos, e.g. pos 3 and 1 give the pos 1 button first.
            Collections.sort(buttons, new Comparator<Button>() {
                @Override
                public int compare(Button lhs, Button rhs) {
                    return lhs.pos - rhs.pos;
                }
            });
            rootData.buttons = buttons;
            rootData.events = live((ArrayList<Event>) load(db, "events", null, new EventsParser(true)));
            rootData.actions = live((ArrayList<Action>) load(db, "actions", null, new ActionsParser()));

            // Each optional block checks the deadline only before it starts, so a request begun
            // just in time still runs to its own timeout.
            if (inTime()) {
                DbNewsHelper.update(db, (ArrayList<News>) NewsApi.getNews(60, 60, 10, 30, 15000).parseData);
            }
            if (inTime()) {
                final HttpClient.Result topRatings = RatingApi.getRatings(EntityType.Organizations, null, 10, 0, 20000, null, 1, true);
                // The stored top list is replaced only when the request succeeds; otherwise the
                // old rows stay.
                if (0 == topRatings.rc) {
                    DbRatingsHelper.deleteTopRatings(db);
                    DbRatingsHelper.insertTopRatings(db, true, (ArrayList<Rating>) topRatings.parseData);
                }
                // Only ratings changed after the newest stored updated_at are asked for.
                DbRatingsHelper.insertRatings(db, true, (ArrayList<Rating>) RatingApi.getRatings(EntityType.Organizations, null, 0,
                        "updated_at", false, "gt:", DbDataHelper.getMaxUpdatedAt(db, DbRatingsHelper.TABLE_NAME), "updated_at",
                        -1, 0, "all", false).parseData);
            }
            // The server counts the published posts; those read here are not unread.
            final int postsCount = inTime() ? ApplicationPostApi.getUnreadPostsCount() : -1;
            // A negative count, including the -1 used past the deadline, falls back to the local
            // unread count. Otherwise e.g. 12 published and 5 read gives 7, and 12 published with
            // 15 read gives 0.
            rootData.unReadPostsCount = postsCount < 0 ? DbPostsHelper.getUnreadCount(db)
                    : Math.max(0, postsCount - DbPostsHelper.getReadCount(db));
            // The market load polls isCancelled, so it stops once the deadline passes.
            MarketReplicationHelper.loadDataFromServer(application, true, new MarketReplicationHelper.ICancelableOperationController() {
                @Override
                public boolean isCancelled() {
                    return !inTime();
                }
            });
            // Past the deadline the installed version is used, so no newer version shows.
            rootData.lastApkVersion = inTime() ? ApplicationApi.getLastVersion() : new ApplicationVersion(GlobalContext.getApplicationVersion());

            // From here on RootData is filled from the database, so it holds the stored rows
            // whether or not the optional loads ran.
            rootData.categories = getCategories(db, null);
            rootData.organizationColorDrawables = DbOrganizationColorsHelper.getColorDrawables(db);
            rootData.newsTags = DbTagsHelper.getTags(Tag.TagType.NewsTag, db, application,
                    new GenericCollectionAppendAdapter<Tag, ArrayList<Tag>>(new ArrayList<Tag>()) {
                        @Override
                        public void add(Tag item) {
                            getCollection().add(item);
                        }
                    });
            // Post tags are keyed by name, so of two tags with the same name the one added last
            // stays.
            rootData.postTags = DbTagsHelper.getTags(Tag.TagType.PostTag, db, application,
                    new GenericCollectionAppendAdapter<Tag, HashMap<String, Tag>>(new HashMap<String, Tag>()) {
                        @Override
                        public void add(Tag item) {
                            getCollection().put(item.name, item);
                        }
                    });
            rootData.topNews = DbNewsHelper.get(db, false, DbNewsHelper.TOP_COUNT, 0, null);
            rootData.news = DbNewsHelper.get(db, false, 0, 0, null);
            rootData.unReadNewsCount = DbNewsHelper.getUnreadCount(db);
            rootData.topOrganizationRatings = DbRatingsHelper.getTopRatings(db);
            rootData.ratings = DbRatingsHelper.getRatings(db, 40, 0);
            rootData.basket = DbBasketHelper.getLastBasket(db);
            // An empty Result means success; onPostExecute passes it with a null exception.
            return new IResultCallback.Result();
        } catch (Throwable e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(IResultCallback.Result result) {
        // Runs on the UI thread with either a result and null, or null and the throwable caught
        // above.
        callback.onFinished(result, exception);
    }

    private boolean inTime() {
        return System.currentTimeMillis() < deadline;
    }

    /**
     * The catalogue list name changed since the newest updated_at stored in table (all of it for
     * a null table).
     */
    private static Object load(SQLiteDatabase db, String name, String table, IParser parser) throws IOException {
        // e.g. name "options" with a newest stored updated_at of 12345 asks for
        // options?sort=updated_at&updated_at=gt:12345&per-page=-1. sendIdentity is true, so the
        // signed-in user's id and token go with the request when a token is set.
        return check(name, HttpClient.execute(API_URL + name + "?sort=updated_at&updated_at=gt:"
                + (null == table ? 0 : DbDataHelper.getMaxUpdatedAt(db, table)) + "&per-page=-1", 20000, true, parser));
    }

    private static void removeDeleted(SQLiteDatabase db, int entityType, Pair<String, Pair<Integer, Integer>> count, long updatedAt) {
        // Nothing is done when the server gave no count or a count of zero or less.
        if (null == count || 0 >= count.second.second) {
            return;
        }
        final String table = DbDataHelper.entityType2entityTableName(entityType);
        // One page as large as the count fetches every deleted id since updatedAt, e.g. a count of
        // 4 asks page 1 with 4 items. They are marked in the entity table before clearTable runs
        // on it.
        DbDataHelper.markForDelete(db, CommonApi.getDeletedEntities(entityType, 1, count.second.second, updatedAt, 20000),
                table, DbDataHelper.entityType2entityIdName(entityType));
        DbDataHelper.clearTable(db, null, table, false);
    }

    private static Object check(String name, HttpClient.Result result) throws IOException {
        // A failed request becomes an IOException such as "options not loaded (rc -2)" with the
        // HTTP error as cause, and that ends doInBackground.
        if (0 != result.rc) {
            throw new IOException(name + " not loaded (rc " + result.rc + ")", result.error);
        }
        return result.parseData;
    }

    /**
     * Live items, promoted first, then by date.
     */
    private static <T extends Event> ArrayList<T> live(ArrayList<T> items) {
        // A new list, so the parsed list is left as it was.
        final ArrayList<T> result = new ArrayList<T>();
        for (T item : items) {
            if (!item.deleted && item.published) {
                result.add(item);
            }
        }
        Collections.sort(result, new EventPromotedDateComparator());
        return result;
    }

    /**
     * The children of parent (the top level for null), each with its own children.
     */
    private static ArrayList<Category> getCategories(SQLiteDatabase db, Category parent) {
        // One query per category, recursing until a category has no children.
        final ArrayList<Category> categories = DbCategoriesHelper.getCategories(db, parent);
        for (Category category : categories) {
            category.subCategories = getCategories(db, category);
        }
        return categories;
    }

    private static About readAbout(JSONObject json) throws JSONException {
        final About about = new About();
        // optLong gives 0 for a missing key; the timestamps are stored as sent, without the
        // seconds-to-milliseconds step the stream parsers use.
        about.id = json.optLong("id");
        about.about_project = getString(json, "about_project");
        about.phone = getString(json, "phone");
        about.createdAt = json.optLong("created_at");
        about.updatedAt = json.optLong("updated_at");
        final JSONArray owners = json.optJSONArray("owners");
        // Without an owners array about.owners is left as the new About holds it.
        if (null != owners) {
            about.owners = new ArrayList<About.Owner>();
            for (int i = 0; i < owners.length(); i++) {
                final JSONObject item = owners.getJSONObject(i);
                final About.Owner owner = new About.Owner();
                owner.name = getString(item, "name");
                owner.desc = getString(item, "desc");
                owner.pic_link = getString(item, "pic_link");
                about.owners.add(owner);
            }
        }
        return about;
    }

    private static String getString(JSONObject json, String name) {
        // isNull is true both for a missing key and for a JSON null; otherwise optString gives the
        // value as text, e.g. a number 5 gives "5".
        return json.isNull(name) ? null : json.optString(name);
    }
}
