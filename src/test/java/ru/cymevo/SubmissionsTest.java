/*
 * Robolectric tests that fill in each form the home screen's "+" menu opens and check what the
 * StandIn server stored. A test starts MainActivity through StandIn.startMain and opens a form by
 * clicking its item in the dropped-down popup. It then types into fields by id, attaches pictures
 * through the chooser's result and presses OK. After waiting until the form's fragment is gone, it
 * reads the newest stored item back over HTTP with get and newest, compares its fields and dates,
 * and fetches each picture URL in pictures. setUp fixes the default time zone to GMT+03:00 and
 * tearDown restores it, so the dates the form sends and the expected dates day() formats use the
 * same wall-clock times.
 */
package ru.cymevo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import ru.cymevo.data.Category;
import ru.cymevo.fragment.AddActionFragment;
import ru.cymevo.fragment.AddEventFragment;
import ru.cymevo.fragment.AddNewsFragment;
import ru.cymevo.fragment.AddOrganizationFragment;
import ru.cymevo.fragment.AddRatingFragment;
import ru.cymevo.utils.GlobalContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;
import static ru.cymevo.StandIn.tapStars;

/**
 * The home "+" menu's forms: news, an event, a promotion, an organization and a review sent to the
 * stand-in with their fields, pictures and location, as a new user would; the phone rows and the
 * sub-category picker the forms rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmissionsTest {

    /**
     * The snackbar every form test here expects once its item is sent, except the review, which
     * checks its own text.
     */
    private static final String THANKS = "Спасибо! Материал отправлен на модерацию.";

    private StandIn standIn;
    private _Application application;
    private MainActivity main;
    /**
     * Holds the default time zone found before setUp so that tearDown can restore it. Without
     * that, later tests in the same JVM would run at GMT+03:00.
     */
    private TimeZone timeZone;

    @Before
    public void setUp() throws Exception {
        // the user is in the town, in its time zone, as the servers are
        timeZone = TimeZone.getDefault();
        // A fixed offset rather than a region id, so no daylight-saving rule moves the times that
        // day() formats.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        standIn = new StandIn();
        application = (_Application) RuntimeEnvironment.getApplication();
        StandIn.returningUser("1");
    }

    @After
    public void tearDown() throws Exception {
        // Background sends must finish before the server stops, and before forgetDeviceAndUser
        // clears the device and the user.
        StandIn.waitForBackgroundWork();
        standIn.stop();
        StandIn.forgetDeviceAndUser();
        TimeZone.setDefault(timeZone);
    }

    /** Starts the app; the home screen is the current screen the menu is shown over. */
    private void start() throws Exception {
        // Only the activity is kept, because every helper below works on main.
        main = StandIn.startMain(null).get();
        idle();
    }

    /** Taps the home screen's "+" and then the form's item in the menu that drops down. */
    private View open(int item, String tag) {
        // clickMenuItem returns false when the id is not an options menu item, so a missing "+"
        // fails here.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        idle();
        // The menu's entries are read from the adapter of the list inside the latest popup window.
        ListView items = StandIn.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); ++i) {
            // Items are matched by menu item id, not by position, so the order of the menu does
            // not matter. If no item matches, nothing is clicked and the assert below fails.
            if (item == ((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId()) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
        // Each form fragment is added under its NAME tag. Its view is returned so the fields can
        // be looked up by id.
        Fragment form = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(form);
        return form.getView();
    }

    /** Anna signed in by VK on an earlier run: sending renews her sign-in with VK, no sign-in screen. */
    private void signedInBefore() {
        StandIn.signedInBefore(1);
    }

    private void text(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /** Taps the picture slot and picks a photo from the gallery. */
    private void pickPicture(final View image) throws Exception {
        // The tag is kept from before the pick, so the wait below needs a new File object, not one
        // an earlier pick left in the slot.
        final Object before = image.getTag();
        // The file the chooser's answer will point at.
        File photo = StandIn.pngFile("photo", 40, 30);

        assertTrue(image.performClick());
        idle();
        // the camera / gallery popup
        PopupWindow popup = shadowOf(application).getLatestPopupWindow();
        ListView items = StandIn.findList(popup.getContentView());
        // Position 1 of the popup is clicked. The assert below confirms that it led to a chooser.
        items.performItemClick(null, 1, items.getAdapter().getItemId(1));
        idle();
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The answer carries a file Uri as its data, the way a gallery reply does, and goes to
        // main, which recorded the request.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Loading the picked file into the slot is asynchronous. The slot's tag becomes the new
        // File when the load is done.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getTag() instanceof File && image.getTag() != before;
            }
        });
    }

    /** Taps the form's OK. */
    private void ok() {
        // While a form is open, its OK is an options menu item of main.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ok));
        idle();
    }

    /** Waits until the form is closed. */
    private void closed(final String tag) throws Exception {
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A null lookup by tag means the form's fragment has been removed.
                return null == main.getSupportFragmentManager().findFragmentByTag(tag);
            }
        });
    }

    /** GET on the stand-in, as JSON text. */
    private String get(String path) throws Exception {
        // Reads straight from the server's base URL, bypassing the app, so the checks see what was
        // actually stored.
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.server.getBaseUrl() + path).openConnection();
        // Any status other than 200 fails before the body is read.
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        StringBuilder text = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        char[] buffer = new char[4096];
        // Appends each chunk of up to 4096 chars until read returns -1 at the end of the stream.
        for (int n; (n = reader.read(buffer)) > 0; ) {
            text.append(buffer, 0, n);
        }
        in.close();
        return text.toString();
    }

    /** The newest item the stand-in stored in the list. */
    private JsonObject newest(String list) throws Exception {
        // sort=-id with per-page=1 returns only the item with the highest id, the one stored last.
        // An empty list makes get(0) throw.
        JsonArray items = JsonParser.parseString(get("/api/v1_01/" + list + "?sort=-id&per-page=1")).getAsJsonArray();
        return items.get(0).getAsJsonObject();
    }

    /** The uploaded pictures of a stored item, each checked to be served. */
    private int pictures(JsonObject item) throws Exception {
        // An item without a pictures field counts as 0.
        if (!item.has("pictures")) {
            return 0;
        }
        // pictures is a JSON string inside the item, so it is parsed a second time.
        JsonArray pictures = JsonParser.parseString(item.get("pictures").getAsString()).getAsJsonArray();
        for (int i = 0; i < pictures.size(); i++) {
            String url = pictures.get(i).getAsJsonObject().get("url").getAsString();
            // Every listed URL must answer 200, so a picture that is listed but not served fails
            // the count.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, connection.getResponseCode());
        }
        return pictures.size();
    }

    private static String day(long time) {
        // Formats to the minute in the default zone set in setUp. This drops the current seconds
        // and milliseconds a Calendar built from now still has, so it compares equal to a time the
        // server stored in seconds.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(time);
    }

    /** A date the stand-in keeps (in seconds), as the form shows it. */
    private static String day(JsonObject item, String key) {
        // Converts seconds to milliseconds before formatting; for example, 3600 becomes 3600000.
        return day(1000L * item.get(key).getAsLong());
    }

    @Test
    public void aSignedOutUserSendsNewsWithAPictureAndTheLocationAfterSigningIn() throws Exception {
        // Location is started before the app starts, so the form has a fix to send.
        StandIn.startLocation(application);
        start();
        View form = open(R.id.menu_add_news, AddNewsFragment.NAME);
        assertEquals("Предложить новость", main.getSupportActionBar().getTitle());
        text(form, R.id.add_news_news_body, "В парке открыли новый каток");
        text(form, R.id.add_news_news_email, "ivan@example.ru");
        pickPicture(form.findViewById(R.id.add_image));
        // Pressing OK while signed out is expected to ask for sign-in instead of sending.
        ok();

        // signed out: the sign-in is asked; signing in brings back the form, which sends and closes
        idle();
        // performClick is true only if the VK button has a listener. Signing in is then expected
        // to bring back the form, which sends itself.
        assertTrue(main.findViewById(R.id.button_login_vk).performClick());
        closed(AddNewsFragment.NAME);
        assertEquals(THANKS, StandIn.snackbar(main));
        // Polls until the newest stored news carries an email field, that is, until this test's
        // item has arrived.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return newest("news").has("email");
            }
        });

        JsonObject news = newest("news");
        assertEquals("В парке открыли новый каток", news.get("body").getAsString());
        assertEquals("ivan@example.ru", news.get("email").getAsString());
        assertEquals(57.767, news.get("latitude").getAsDouble(), 1e-6);
        assertEquals(40.926, news.get("longitude").getAsDouble(), 1e-6);
        // user_id must equal the id GlobalContext holds once the user has signed in.
        assertEquals(GlobalContext.getUserId(), news.get("user_id").getAsString());
        assertEquals(1, pictures(news));
    }

    @Test
    public void anEventIsSentWithItsPhonesDaysPicturesAndLocation() throws Exception {
        StandIn.startLocation(application);
        signedInBefore();
        start();
        View form = open(R.id.menu_add_event, AddEventFragment.NAME);
        assertEquals("Добавить событие", main.getSupportActionBar().getTitle());
        text(form, R.id.add_events_event_title, "Ярмарка мёда");
        text(form, R.id.add_events_event_info, "Мёд с пасек области");
        text(form, R.id.add_events_event_address, "Сусанинская площадь");
        text(form, R.id.add_events_event_phone, "+7 4942 31-00-00");
        // The add-phone button reveals the second phone row, add_events_event_phone1, which is
        // filled next.
        form.findViewById(R.id.add_events_event_add_phone).performClick();
        text(form, R.id.add_events_event_phone1, "+7 900 100-20-30");

        // from the 20th, 10:00, for several days till the 22nd
        form.findViewById(R.id.add_events_event_start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Starts from now, one month ahead, so the day stays in the future whatever today is. The
        // month is added before day 20 is set, so a month-end clamp cannot shift the result: 31
        // plus one month clamps to the next month's last day, and 20 is then set. The minutes are
        // zeroed, but the seconds of now remain.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, 1);
        start.set(Calendar.DAY_OF_MONTH, 20);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        // DatePickerDialog takes a 0-based month, the same as Calendar.MONTH, so no adjustment is
        // needed.
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 20);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The time is typed into the field rather than picked.
        text(form, R.id.add_events_event_start_time, "10:00");
        form.findViewById(R.id.add_events_event_multi_days).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.add_events_event_end_date_group).getVisibility());
        // Cloned so that start keeps its values. end inherits minute 0 and is moved to the 22nd at
        // 18:00.
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.DAY_OF_MONTH, 22);
        end.set(Calendar.HOUR_OF_DAY, 18);
        // The end date is typed as dd/MM/yyyy, the pattern the form shows.
        text(form, R.id.add_events_event_end_date, new SimpleDateFormat("dd/MM/yyyy").format(end.getTime()));
        text(form, R.id.add_events_event_end_time, "18:00");

        pickPicture(form.findViewById(R.id.add_events_event_add_image));
        // a picked picture opens the next slot
        assertEquals(View.VISIBLE, form.findViewById(R.id.add_events_event_image_group1).getVisibility());
        pickPicture(form.findViewById(R.id.add_events_event_add_image1));
        ok();
        closed(AddEventFragment.NAME);
        assertEquals(THANKS, StandIn.snackbar(main));

        JsonObject event = newest("events");
        assertEquals("Ярмарка мёда", event.get("title").getAsString());
        assertEquals("Мёд с пасек области", event.get("info").getAsString());
        assertEquals("Сусанинская площадь", event.get("address").getAsString());
        // The two phone rows are expected joined by a comma in row order.
        assertEquals("+7 4942 31-00-00,+7 900 100-20-30", event.get("phones").getAsString());
        // schedule is itself a JSON string holding an array. Its first entry holds date_from and
        // date_to in seconds.
        JsonObject schedule = JsonParser.parseString(event.get("schedule").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        // Compared as formatted minutes, because start still carries the current seconds.
        assertEquals(day(start.getTimeInMillis()), day(schedule, "date_from"));
        assertEquals(day(end.getTimeInMillis()), day(schedule, "date_to"));
        assertEquals(57.767, event.get("latitude").getAsDouble(), 1e-6);
        // Two pictures were picked, so two served URLs are expected.
        assertEquals(2, pictures(event));
        assertEquals(GlobalContext.getUserId(), event.get("user_id").getAsString());
    }

    @Test
    public void aPromotionIsSentWithItsDatesPicturesAndLocation() throws Exception {
        StandIn.startLocation(application);
        signedInBefore();
        start();
        View form = open(R.id.menu_add_action, AddActionFragment.NAME);
        assertEquals("Добавить акцию", main.getSupportActionBar().getTitle());
        text(form, R.id.add_actions_action_title, "Скидка 20% на пиццу");
        text(form, R.id.add_actions_action_info, "По будням с 12 до 16");
        text(form, R.id.add_actions_action_address, "ул. Советская, 10");
        text(form, R.id.add_actions_action_phone, "+7 4942 55-55-55");
        // The promotion runs from tomorrow to thirty days after that. The hours are set only at
        // the comparison, because the form takes them from the time fields.
        Calendar since = Calendar.getInstance();
        since.add(Calendar.DAY_OF_MONTH, 1);
        Calendar before = (Calendar) since.clone();
        before.add(Calendar.DAY_OF_MONTH, 30);
        text(form, R.id.add_actions_action_start_date, new SimpleDateFormat("dd/MM/yyyy").format(since.getTime()));
        text(form, R.id.add_actions_action_start_time, "12:00");
        // Multi-days is ticked so that the end date and time fields are used.
        form.findViewById(R.id.add_actions_action_multi_days).performClick();
        text(form, R.id.add_actions_action_end_date, new SimpleDateFormat("dd/MM/yyyy").format(before.getTime()));
        text(form, R.id.add_actions_action_end_time, "16:00");
        pickPicture(form.findViewById(R.id.add_actions_action_add_image));
        ok();
        closed(AddActionFragment.NAME);
        assertEquals(THANKS, StandIn.snackbar(main));

        JsonObject action = newest("actions");
        assertEquals("Скидка 20% на пиццу", action.get("title").getAsString());
        assertEquals("По будням с 12 до 16", action.get("info").getAsString());
        assertEquals("ул. Советская, 10", action.get("address").getAsString());
        assertEquals("+7 4942 55-55-55", action.get("phones").getAsString());
        // The typed times, 12:00 and 16:00, are applied to the expected calendars only now.
        since.set(Calendar.HOUR_OF_DAY, 12);
        since.set(Calendar.MINUTE, 0);
        before.set(Calendar.HOUR_OF_DAY, 16);
        before.set(Calendar.MINUTE, 0);
        assertEquals(day(since.getTimeInMillis()), day(action, "date_since"));
        assertEquals(day(before.getTimeInMillis()), day(action, "date_before"));
        assertEquals(40.926, action.get("longitude").getAsDouble(), 1e-6);
        assertEquals(1, pictures(action));
    }

    @Test
    public void aOneDayPromotionEndsAtItsStart() throws Exception {
        // No location is started here, because only the dates are checked.
        signedInBefore();
        start();
        View form = open(R.id.menu_add_action, AddActionFragment.NAME);
        text(form, R.id.add_actions_action_title, "Скидка 20% на пиццу");
        Calendar since = Calendar.getInstance();
        since.add(Calendar.DAY_OF_MONTH, 1);
        since.set(Calendar.HOUR_OF_DAY, 23);
        since.set(Calendar.MINUTE, 59);
        text(form, R.id.add_actions_action_start_date, new SimpleDateFormat("dd/MM/yyyy").format(since.getTime()));
        // Tomorrow at 23:59, entered as a date and a time, with multi-days left unticked.
        text(form, R.id.add_actions_action_start_time, "23:59");
        ok();
        closed(AddActionFragment.NAME);

        JsonObject action = newest("actions");
        assertEquals(day(since.getTimeInMillis()), day(action, "date_since"));
        // Without multi-days, date_before must equal date_since to the minute.
        assertEquals(day(since.getTimeInMillis()), day(action, "date_before"));
    }

    /** Picks the category from the category field's list. */
    private static void pickCategory(View form, String name) {
        // The category field's adapter holds Category items, which are matched by name.
        AutoCompleteTextView category = (AutoCompleteTextView) form.findViewById(R.id.add_organization_organization_category);
        category.performClick();
        idle();
        ListAdapter adapter = category.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((Category) adapter.getItem(i)).name)) {
                // Setting a list selection and then calling performCompletion picks the item the
                // way a tap does, which runs the field's item-click handling.
                category.setListSelection(i);
                category.performCompletion();
                idle();
                return;
            }
        }
        // An unknown name fails the test instead of silently picking nothing.
        throw new AssertionError("no category " + name);
    }

    /** The names the sub-category picker offers. */
    private static ArrayList<String> offered(ListPopupWindow picker) {
        // The picker's list view exists only while it is showing, so it is shown first when
        // needed.
        if (!picker.isShowing()) {
            picker.show();
            idle();
        }
        ArrayList<String> names = new ArrayList<String>();
        ListAdapter adapter = picker.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Category) adapter.getItem(i)).name);
        }
        return names;
    }

    private static void pickSubcategory(ListPopupWindow picker, String name) {
        picker.show();
        idle();
        // The position is the name's index among the offered names. A name that is not offered
        // gives -1.
        picker.performItemClick(offered(picker).indexOf(name));
        idle();
    }

    @Test
    public void anOrganizationIsSentWithItsCategoriesPhonesPicturesEmailAndLocation() throws Exception {
        StandIn.startLocation(application);
        signedInBefore();
        // A Google account in AccountManager is the source of the email the organization is
        // expected to be sent with.
        shadowOf(AccountManager.get(application)).addAccount(new Account("ivan@example.ru", "com.google"));
        start();
        View form = open(R.id.menu_add_organization, AddOrganizationFragment.NAME);
        assertEquals("Добавить организацию", main.getSupportActionBar().getTitle());
        text(form, R.id.add_organization_organization_title, "Кофейня «Зерно»");
        // The sub-category group stays hidden until a category is chosen.
        assertEquals(View.GONE, form.findViewById(R.id.add_organization_organization_subcategory_group).getVisibility());
        pickCategory(form, "Еда и напитки");
        assertEquals("Еда и напитки",
                ((TextView) form.findViewById(R.id.add_organization_organization_category)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.add_organization_organization_subcategory_group).getVisibility());
        // The sub-category TagView keeps its ListPopupWindow picker as its view tag.
        ListPopupWindow picker = (ListPopupWindow) form.findViewById(R.id.add_organization_organization_subcategory1).getTag();
        pickSubcategory(picker, "Кафе и рестораны");
        text(form, R.id.add_organization_organization_phone, "+7 4942 22-33-44");
        text(form, R.id.add_organization_organization_site, "zerno.example");
        text(form, R.id.add_organization_organization_address, "ул. Мира, 5");
        pickPicture(form.findViewById(R.id.add_organization_organization_add_image));
        ok();
        closed(AddOrganizationFragment.NAME);
        assertEquals(THANKS, StandIn.snackbar(main));

        JsonObject organization = newest("organizations");
        assertEquals("Кофейня «Зерно»", organization.get("title").getAsString());
        assertEquals("zerno.example", organization.get("site").getAsString());
        assertEquals("ул. Мира, 5", organization.get("address").getAsString());
        assertEquals("ivan@example.ru", organization.get("email").getAsString());
        assertEquals(57.767, organization.get("latitude").getAsDouble(), 1e-6);
        JsonArray phones = organization.getAsJsonArray("phones");
        // Only the one phone row that was filled is sent.
        assertEquals(1, phones.size());
        assertEquals("+7 4942 22-33-44", phones.get(0).getAsJsonObject().get("phone").getAsString());
        assertEquals(1, pictures(organization));
        long id = organization.get("id").getAsLong();
        // The category links are read from their own list, filtered by the new organization's id.
        JsonArray links = JsonParser.parseString(get("/api/v1_01/category-organization?organization_id=" + id)).getAsJsonArray();
        ArrayList<Long> categories = new ArrayList<Long>();
        for (int i = 0; i < links.size(); i++) {
            categories.add(links.get(i).getAsJsonObject().get("category_id").getAsLong());
        }
        // Exactly the ids 1 and 2 must be linked. The list's text serves as the failure message.
        assertTrue(categories.toString(), categories.contains(1L) && categories.contains(2L) && 2 == categories.size());
    }

    @Test
    public void aReviewFromTheHomeMenuNamesItsOrganizationFromTheSuggestions() throws Exception {
        signedInBefore();
        start();
        View form = open(R.id.menu_add_rating, AddRatingFragment.NAME);
        assertEquals("Отзыв о заведении", main.getSupportActionBar().getTitle().toString());
        final AutoCompleteTextView target = (AutoCompleteTextView) form.findViewById(R.id.add_rating_rating_target_name);
        // Part of a name is typed, and the suggestions come from the server.
        target.setText("Пиц");
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll advances the main looper by 700 ms, which lets a delayed search run
                // and its results reach the adapter.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
                return target.getAdapter().getCount() > 0;
            }
        });
        // the suggestion tapped
        target.showDropDown();
        idle();
        ListView suggestions = StandIn.findList(shadowOf(application).getLatestPopupWindow().getContentView());
        // The row's view is built from the adapter, as a tap would pass the tapped row. Position
        // and id 0 pick the first suggestion.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        idle();
        assertEquals("Пиццерия «Маргарита»", target.getText().toString());
        // The test expects a tap at 0.7 to produce the rating 4 checked below.
        tapStars((RatingBar) form.findViewById(R.id.add_rating_rating_rating), 0.7f);
        text(form, R.id.add_rating_rating_note, "Вкусно, но долго ждали столик.");
        pickPicture(form.findViewById(R.id.add_image));
        ok();
        closed(AddRatingFragment.NAME);
        assertEquals("Спасибо за отзыв!", StandIn.snackbar(main));

        // The review is read from organization 2's ratings, so the suggestion picked above must be
        // that organization.
        JsonObject rating = newest("organizations/2/ratings");
        assertEquals("Вкусно, но долго ждали столик.", rating.get("note").getAsString());
        assertEquals(4, rating.get("rating").getAsInt());
        assertEquals(GlobalContext.getUserId(), rating.get("user_id").getAsString());
        assertEquals(1, pictures(rating));
    }

    @Test
    public void emptyAndRemovedExtraPhoneRowsAreNotSentAndTheAddButtonGoesWhenAllRowsShow() throws Exception {
        signedInBefore();
        start();
        View form = open(R.id.menu_add_organization, AddOrganizationFragment.NAME);
        text(form, R.id.add_organization_organization_title, "Шиномонтаж у моста");
        // the hint names the country's code
        assertTrue(((TextView) form.findViewById(R.id.add_organization_organization_phone)).getHint().toString().startsWith("+7 "));
        text(form, R.id.add_organization_organization_phone, "+7 4942 10-10-10");
        View add = form.findViewById(R.id.add_organization_organization_add_phone);
        // Four taps, each made while the button still shows, reveal the four extra rows.
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, add.getVisibility());
            add.performClick();
        }
        // all four extra rows shown: no more
        assertEquals(View.GONE, add.getVisibility());
        // the first extra row left empty, the second filled, then removed, the third and fourth filled
        text(form, R.id.add_organization_organization_phone2, "+7 900 000-00-02");
        // Removing a row makes the add button show again, because not every row is shown any more.
        form.findViewById(R.id.add_organization_organization_remove_phone2).performClick();
        assertEquals(View.VISIBLE, add.getVisibility());
        text(form, R.id.add_organization_organization_phone3, "+7 900 000-00-03");
        text(form, R.id.add_organization_organization_phone4, "+7 900 000-00-04");
        ok();
        closed(AddOrganizationFragment.NAME);

        JsonArray phones = newest("organizations").getAsJsonArray("phones");
        ArrayList<String> sent = new ArrayList<String>();
        for (int i = 0; i < phones.size(); i++) {
            sent.add(phones.get(i).getAsJsonObject().get("phone").getAsString());
        }
        // Expected in row order: the main phone, then phone3 and phone4. The empty first extra row
        // and the removed phone2 are both left out.
        assertEquals("[+7 4942 10-10-10, +7 900 000-00-03, +7 900 000-00-04]", sent.toString());
    }

    /** Taps the delete mark of the tag's chip. */
    private static void deleteTag(TagView tags, int position) {
        ((ViewGroup) tags.getChildAt(position)).getChildAt(1).performClick();
        // Runs the removal's posted work, so the deleted tag's sub-category is back in the picker
        // before the caller reads it.
        idle();
    }

    @Test
    public void chosenSubcategoriesLeaveThePickerUntilTheirTagIsDeletedAndAnotherCategoryStartsAfresh() throws Exception {
        start();
        View form = open(R.id.menu_add_organization, AddOrganizationFragment.NAME);
        pickCategory(form, "Еда и напитки");
        TagView tags = (TagView) form.findViewById(R.id.add_organization_organization_subcategory1);
        ListPopupWindow picker = (ListPopupWindow) tags.getTag();
        // Shown before offered is called, so the list exists. offered would also show it if
        // needed.
        picker.show();
        assertEquals("[Кафе и рестораны, Доставка еды]", offered(picker).toString());
        // Each chosen sub-category leaves the offered list, so the list shrinks by one with every
        // pick.
        pickSubcategory(picker, "Доставка еды");
        assertEquals("[Кафе и рестораны]", offered(picker).toString());
        pickSubcategory(picker, "Кафе и рестораны");
        assertEquals(0, offered(picker).size());

        // the chosen one's tag deleted: it is offered again
        Tag delivery = tags.getTags().get(1);
        assertEquals("Доставка еды", ((Category) delivery.userTag).name);
        deleteTag(tags, 1);
        assertEquals("[Доставка еды]", offered(picker).toString());

        // another category: its own sub-categories, none chosen
        pickCategory(form, "Здоровье");
        assertEquals("[Аптеки]", offered(picker).toString());
        // The new category leaves a single tag with no Category attached: the earlier choices are
        // cleared.
        assertNull(tags.getTags().get(0).userTag);
        assertEquals(1, tags.getTags().size());
    }
}
