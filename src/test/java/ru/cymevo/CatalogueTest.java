/*
 * Robolectric tests of the catalogue screens, driven through MainActivity with the StandIn helper.
 * Each test starts as a returning user with id "1". It opens categories, organization pages, the
 * ratings feed or forms through openItem, bottom-navigation tabs or menu items, and reads the
 * fragments back by their tags. Some tests first rewrite organization rows in the app's SQLite
 * database to set schedules, deletion or round-the-clock work. Work that goes through the server
 * is awaited with StandIn.waitFor and checked through snackbars, dialogs and the StandIn server
 * log; the private helpers turn lists and view trees into lists of strings for comparison.
 */
package ru.cymevo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import ru.cymevo.data.WorkSchedule;
import ru.cymevo.data.WorkingHoursData;
import ru.cymevo.fragment.AddRatingFragment;
import ru.cymevo.fragment.OrganizationContactsFragment;
import ru.cymevo.fragment.CategoriesFragment;
import ru.cymevo.fragment.DeliveryOrganizationFragment;
import ru.cymevo.fragment.OrganizationFragment;
import ru.cymevo.fragment.OrganizationInfoFragment;
import ru.cymevo.fragment.OrganizationReviewsFragment;
import ru.cymevo.fragment.RatingsFragment;
import ru.cymevo.fragment.SendErrorReportFragment;
import ru.cymevo.utils.WorkScheduleHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;
import static ru.cymevo.StandIn.tapStars;
import static ru.cymevo.StandIn.loaded;

/**
 * The catalogue as a new user goes: categories, an organization's page and its tabs, calls,
 * reviews, the ratings feed and error reports.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * A new StandIn per test, stopped in tearDown; its server log is what logged and countLogged
     * read.
     */
    private StandIn standIn;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // returningUser is called before startMain so the state it sets is in place when
        // MainActivity is created.
        StandIn.returningUser("1");
        main = StandIn.startMain(null).get();
        idle();
    }

    @After
    public void tearDown() {
        // Stopping StandIn and forgetting the device and user undoes setUp, so the next test
        // starts from the same state.
        standIn.stop();
        StandIn.forgetDeviceAndUser();
    }

    /** Signs in on the prompt shown and returns the review form that then opens. */
    private View signInForTheReviewForm() throws Exception {
        // The review form is added only once sign-in has gone through, so the method polls until
        // the fragment can be found by its tag and then idles before reading its view.
        assertTrue(main.findViewById(R.id.button_login_ok).performClick());
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != byTag(AddRatingFragment.NAME);
            }
        });
        idle();
        return byTag(AddRatingFragment.NAME).getView();
    }

    /**
     * Lookups by tag return null when the fragment is absent; several tests assert exactly that.
     */
    private Fragment byTag(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the organization's page as a button or a push does, and returns it. */
    private OrganizationFragment openOrganization(long id) {
        // The same openItem entry point opens categories; true means the item was found and
        // opened.
        assertTrue(main.openItem("organization", id, null, null, false));
        idle();
        return (OrganizationFragment) byTag(OrganizationFragment.NAME);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(OrganizationFragment organization, Class<T> type) {
        for (Fragment f : organization.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The notes of a list's review rows, in order. */
    private static List<String> notes(ListView list) {
        ArrayList<String> notes = new ArrayList<String>();
        // The adapter's count includes header and footer views, so the loop skips both. With one
        // header, three reviews and one footer the count is 5 and i runs 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            notes.add(((TextView) row.findViewById(R.id.desc)).getText().toString());
        }
        return notes;
    }

    /** The calls started since the last look. */
    private List<Intent> calls() {
        ArrayList<Intent> calls = new ArrayList<Intent>();
        // getNextStartedActivity pops each started intent; the loop drains them all, so intents
        // that are not calls are discarded and a later call sees only newer starts.
        for (Intent started; null != (started = shadowOf(main).getNextStartedActivity()); ) {
            if (Intent.ACTION_CALL.equals(started.getAction())) {
                calls.add(started);
            }
        }
        return calls;
    }

    /** The texts shown under the view, in order. */
    private static List<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<String>();
        // Depth first, children in order; a view or group that is not VISIBLE contributes nothing,
        // nor do its descendants.
        if (view instanceof TextView && View.VISIBLE == view.getVisibility()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup && View.VISIBLE == view.getVisibility()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts of a list's rows, in order. */
    private static List<String> rows(ListView list) {
        ArrayList<String> rows = new ArrayList<String>();
        // Unlike notes, this reads every position from 0 with no header skipping, so it is used
        // only on lists where each row has an item_text view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_text)).getText().toString());
        }
        return rows;
    }

    /** The ratings feed's list once its loading (its spinner) is over. */
    private ListView feedLoaded() throws Exception {
        // Polls until the swipe layout stops refreshing, then idles so the rows are bound before
        // the list is returned.
        final View view = byTag(RatingsFragment.NAME).getView();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !((SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
            }
        });
        idle();
        return (ListView) view.findViewById(R.id.list);
    }

    /** Waits until the ratings feed shows the note first (a page load may stop the spinner before the server sync ends). */
    private void feedShowsFirst(final String note) throws Exception {
        // The condition holds only when the list has a row and its first note equals the expected
        // one; an empty list keeps the wait going.
        final View view = byTag(RatingsFragment.NAME).getView();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> notes = notes((ListView) view.findViewById(R.id.list));
                return !notes.isEmpty() && note.equals(notes.get(0));
            }
        });
    }

    @Test
    public void aCategoryShowsItsSubCategoriesThenItsOrganizations() throws Exception {
        // Category 1 has subcategories, so it lists them rather than organizations.
        assertTrue(main.openItem("category", 1, null, null, false));
        idle();
        assertEquals("Еда и напитки", main.getSupportActionBar().getTitle().toString());
        ListView list = (ListView) byTag(CategoriesFragment.NAME).getView().findViewById(R.id.list);
        assertEquals(java.util.Arrays.asList("Кафе и рестораны", "Доставка еды"), rows(list));

        // Clicks the row at position 1 with a freshly built view and the adapter's id for it,
        // opening that subcategory.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        idle();
        assertEquals("Доставка еды", main.getSupportActionBar().getTitle().toString());
        list = (ListView) byTag(CategoriesFragment.NAME).getView().findViewById(R.id.list);
        assertEquals(java.util.Arrays.asList("Кафе «Волжский берег»", "Пиццерия «Маргарита»"), rows(list));

        // Position 1 in the subcategory is an organization, so the click opens its page titled
        // with its name.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        idle();
        assertEquals("Пиццерия «Маргарита»", main.getSupportActionBar().getTitle().toString());
        assertNotNull(byTag(OrganizationFragment.NAME));
    }

    @Test
    public void anOrganizationPageShowsItsInfoHoursGroupedByDayAndPhones() throws Exception {
        OrganizationFragment organization = openOrganization(1);
        assertEquals("Кафе «Волжский берег»", main.getSupportActionBar().getTitle().toString());

        View info = page(organization, OrganizationInfoFragment.class).getView();
        assertEquals("Уютное кафе с видом на Волгу: домашняя русская кухня, завтраки до полудня, летняя веранда.",
                ((TextView) info.findViewById(android.R.id.text1)).getText().toString());
        // Only that the hours line has some text is checked, since it depends on the current time.
        assertTrue(((TextView) info.findViewById(R.id.work_info)).getText().length() > 0);
        // the two pictures make the gallery
        assertEquals(View.VISIBLE, info.findViewById(R.id.gallery_title).getVisibility());

        // Monday to Thursday share their hours: one group of four days, then one a day
        List<String> contacts = texts(page(organization, OrganizationContactsFragment.class).getView());
        // The texts come in screen order, so each index comparison checks that two texts are
        // neighbours; the message prints the whole list when it fails.
        assertEquals(contacts.toString(), 1 + contacts.indexOf("Понедельник"), contacts.indexOf("Вторник"));
        assertEquals("09:00-23:00", contacts.get(contacts.indexOf("Воскресенье") + 1));
        // The first 09:00-23:00 is followed three texts later by the first 10:00-23:00.
        assertEquals(contacts.indexOf("09:00-23:00") + 3, contacts.indexOf("10:00-23:00"));
        // Each phone is shown as its number and its note joined by a newline.
        assertTrue(contacts.contains("+7 494 231-20-10\nБронирование столиков"));
        assertTrue(contacts.contains("+7 910 555-20-10\nДоставка"));
        assertTrue(contacts.contains("Кострома, ул. Советская, 10"));
    }

    @Test
    public void afterTodaysHoursTheNextOpeningIsShownPastADayOff() {
        // Only three days are set. At noon on a Monday whose hours are 08:00-10:00, today has
        // ended and Tuesday is a day off, so the next opening found is Wednesday at 09:00.
        WorkSchedule week = new WorkSchedule();
        week.work_monday = "08:00-10:00";
        week.work_tuesday = "выходной";
        week.work_wednesday = "09:00-18:00";
        Calendar mondayNoon = Calendar.getInstance();
        // Calendar.set leaves the milliseconds of the current time, so the moment is within a
        // second of noon.
        mondayNoon.set(2024, Calendar.JUNE, 3, 12, 0, 0);
        Pair<Boolean, String> state = WorkScheduleHelper.getNearestWhString(week, new WorkingHoursData(),
                mondayNoon.getTimeInMillis(), main);
        // first tells whether the organization is open now; it is false here.
        assertFalse(state.first);
        assertEquals("Откроется в среду в 09:00", state.second);
    }

    @Test
    public void aCallAsksForThePermissionThenDials() throws Exception {
        // the pharmacy works round the clock, so its phones can be called at any hour
        View contacts = page(openOrganization(3), OrganizationContactsFragment.class).getView();
        // Phone views carry the number as displayed for their tag.
        View phone = contacts.findViewWithTag("+7 (4942) 35-03-03");
        assertEquals("Круглосуточно", ((TextView) contacts.findViewById(R.id.round_the_clock)).getText().toString());
        assertTrue(phone.performClick());
        idle();
        // the permission is asked, no call is made yet
        assertTrue(calls().isEmpty());
        // The request code checked here is the one handed back to onRequestPermissionsResult
        // below.
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Robolectric does not answer a permission request itself, so the test grants the
        // permission and calls the result handler.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(7, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant exactly one ACTION_CALL starts, with the number reduced to digits after
        // tel:+.
        List<Intent> calls = calls();
        assertEquals(1, calls.size());
        assertEquals("tel:+74942350303", calls.get(0).getDataString());
    }

    @Test
    public void theReviewsTabListsTheOrganizationsApprovedReviewsNewestFirst() throws Exception {
        ListView list = loaded(page(openOrganization(1), OrganizationReviewsFragment.class));
        assertEquals(java.util.Arrays.asList("Вкусно, но в выходные приходится ждать столик.",
                "Лучшие сырники в городе и очень красивый вид на реку."), notes(list));
    }

    @Test
    public void aSignedInUserPostsAReviewOnTheOrganizationPageThatIsThenListed() throws Exception {
        // Organization 5's reviews tab; the add_review button sits in the list's first child view.
        ListView list = loaded(page(openOrganization(5), OrganizationReviewsFragment.class));
        assertTrue(list.getChildAt(0).findViewById(R.id.add_review).performClick());
        idle();
        View form = signInForTheReviewForm();
        assertEquals("Кинотеатр «Рассвет»",
                ((TextView) form.findViewById(R.id.add_rating_rating_target_name)).getText().toString());
        RatingBar stars = (RatingBar) form.findViewById(R.id.add_rating_rating_rating);
        // The rating is read back after the tap rather than computed from 0.7, since the bar
        // decides the value.
        tapStars(stars, 0.7f);
        float rating = stars.getRating();
        ((EditText) form.findViewById(R.id.add_rating_rating_note)).setText("Новые кресла в малом зале — совсем другое дело.");
        // The form closes only once sending is done, so the test waits for it to leave before
        // reading the snackbar.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ok));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null == byTag(AddRatingFragment.NAME);
            }
        });
        assertEquals("Спасибо за отзыв!", StandIn.snackbar(main));

        // Going back and reopening the page rebuilds the tab, which then lists the new review
        // above the older one.
        main.onBackPressed();
        idle();
        list = loaded(page(openOrganization(5), OrganizationReviewsFragment.class));
        assertEquals(java.util.Arrays.asList("Новые кресла в малом зале — совсем другое дело.",
                "Фильмы свежие, но кресла в малом зале неудобные."), notes(list));
        // Position 1 of the adapter is read as the new review's row, and its stars must match what
        // was entered exactly.
        assertEquals(rating, ((RatingBar) list.getAdapter().getView(1, null, list).findViewById(R.id.ratingBar)).getRating(), 0f);

        // the ratings feed, opened now, asks the server and shows it first
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        idle();
        feedShowsFirst("Новые кресла в малом зале — совсем другое дело.");
    }

    @Test
    public void theRatingsFeedListsTheApprovedReviewsAndOpensAnOrganizationOnItsReviews() throws Exception {
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        idle();
        final ListView list = (ListView) byTag(RatingsFragment.NAME).getView().findViewById(R.id.list);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The feed fills from the server after it opens, so the test waits for at least
                // five rows before comparing.
                return list.getAdapter().getCount() >= 5;
            }
        });
        idle();
        assertEquals("Отзывы", main.getSupportActionBar().getTitle().toString());
        // the shop's review and the one still on moderation are not in the feed
        assertEquals(java.util.Arrays.asList("Фильмы свежие, но кресла в малом зале неудобные.",
                "Работают ночью, провизор всё подробно объяснила.",
                "Тонкое тесто, привезли горячей за 40 минут.",
                "Вкусно, но в выходные приходится ждать столик.",
                "Лучшие сырники в городе и очень красивый вид на реку."), notes(list));

        // Row 1 is the pharmacy's review; tapping it opens that organization on pager page 2, its
        // reviews tab, listing only that organization's review.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        idle();
        OrganizationFragment organization = (OrganizationFragment) byTag(OrganizationFragment.NAME);
        assertEquals("Аптека «Здоровье»", main.getSupportActionBar().getTitle().toString());
        assertEquals(2, ((ViewPager) organization.getView().findViewById(R.id.pager)).getCurrentItem());
        assertEquals(java.util.Arrays.asList("Работают ночью, провизор всё подробно объяснила."),
                notes(loaded(page(organization, OrganizationReviewsFragment.class))));
    }

    @Test
    public void anEmptyErrorReportIsRefusedAndAFilledOneReachesTheServer() throws Exception {
        // Organization 2's contacts tab holds the send_report_error button that opens the report
        // form.
        View contacts = page(openOrganization(2), OrganizationContactsFragment.class).getView();
        assertTrue(contacts.findViewById(R.id.send_report_error).performClick());
        idle();
        View form = byTag(SendErrorReportFragment.NAME).getView();
        assertEquals("Сообщить об ошибке", main.getSupportActionBar().getTitle().toString());
        assertEquals("Пиццерия «Маргарита»", ((TextView) form.findViewById(R.id.item_title)).getText().toString());

        // An empty report is refused on the device with a snackbar; the form stays.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ok));
        assertEquals("Опишите ошибку", StandIn.snackbar(main));
        assertNotNull(byTag(SendErrorReportFragment.NAME));

        // only spaces go out; the server refuses them, and the form stays with its text
        ((EditText) form.findViewById(R.id.error_report)).setText("   ");
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ok));
        // dialogMessage reads the shown dialog's text; dismissing it leaves the form and its text
        // as they were.
        assertTrue(StandIn.dialogMessage().contains("Необходимо заполнить «Сообщение»."));
        ShadowDialog.getLatestDialog().dismiss();
        assertNotNull(byTag(SendErrorReportFragment.NAME));
        assertEquals("   ", ((EditText) form.findViewById(R.id.error_report)).getText().toString());

        ((EditText) form.findViewById(R.id.error_report)).setText("Пиццерия переехала на ул. Свердлова, 7.");
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ok));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null == byTag(SendErrorReportFragment.NAME);
            }
        });
        assertEquals("Спасибо! Ваша запись отправлена", StandIn.snackbar(main));
        // The server log names the table and id with the text; exactly one bug report line means
        // only the accepted report was logged.
        assertTrue(standIn.logged("bug report on organizations 2: Пиццерия переехала на ул. Свердлова, 7."));
        assertEquals(1, countLogged("bug report"));
    }

    @Test
    public void aCategorysSearchStartsAtTheThirdCharacterAndFindsOrganizationsOfItsSubCategories() throws Exception {
        assertTrue(main.openItem("category", 1, null, null, false));
        idle();
        View view = byTag(CategoriesFragment.NAME).getView();
        final ListView list = (ListView) view.findViewById(R.id.list);
        EditText search = (EditText) view.findViewById(R.id.search_edit);

        // With two letters no search runs: after idling, a 300 ms sleep and idling again, the list
        // still shows the subcategories.
        search.setText("пи");
        idle();
        Thread.sleep(300);
        idle();
        assertEquals(java.util.Arrays.asList("Кафе и рестораны", "Доставка еды"), rows(list));

        // Three letters start the search, which also finds organizations in the subcategories; the
        // wait ends when one row is left.
        search.setText("пиц");
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 1 == list.getAdapter().getCount();
            }
        });
        assertEquals(java.util.Arrays.asList("Пиццерия «Маргарита»"), rows(list));

        // Clearing the field brings back the two subcategories.
        search.setText("");
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 2 == list.getAdapter().getCount();
            }
        });
        assertEquals(java.util.Arrays.asList("Кафе и рестораны", "Доставка еды"), rows(list));
    }

    @Test
    public void aSearchInACategoryWithoutSubCategoriesFindsOnlyItsOwnOrganizations() throws Exception {
        // Category 2 has no subcategories, so it lists its own two organizations.
        assertTrue(main.openItem("category", 2, null, null, false));
        idle();
        View view = byTag(CategoriesFragment.NAME).getView();
        final ListView list = (ListView) view.findViewById(R.id.list);
        assertEquals(java.util.Arrays.asList("Кафе «Волжский берег»", "Пиццерия «Маргарита»"), rows(list));

        // the cinema is in another category
        ((EditText) view.findViewById(R.id.search_edit)).setText("Рассв");
        // The wait ends as soon as the list leaves its two rows; the result must then be empty.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 2 != list.getAdapter().getCount();
            }
        });
        assertEquals(new ArrayList<String>(), rows(list));
    }

    @Test
    public void aCategoryOpenedFromAQuickButtonShowsHowFarItsOrganizationsAre() throws Exception {
        // Location is started before the category opens, so each row gets a distance, joined with
        // the address in one text.
        StandIn.startLocation((_Application) main.getApplication());
        assertTrue(main.openItem("category", 5, null, null, false));
        idle();
        ListView list = (ListView) byTag(CategoriesFragment.NAME).getView().findViewById(R.id.list);
        assertEquals("207 метра. Кострома, ул. Ленина, 5",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void aCategorysMenuSortsItsOrganizationsByDistanceAndKeepsOnlyThoseWorkingNow() throws Exception {
        // The rows are changed in the database before the category opens, so the list reads the
        // new values.
        android.database.sqlite.SQLiteDatabase db = ((_Application) main.getApplication()).getDbHelper().getWritableDatabase();
        // the café, not coloured and with no hours set, comes after the pizzeria as stored; the
        // pizzeria is closed all week
        String week = "work_monday = ?, work_tuesday = ?, work_wednesday = ?, work_thursday = ?,"
                + " work_friday = ?, work_saturday = ?, work_sunday = ?";
        // Seven empty strings clear the café's hours.
        db.execSQL("update organizations set bg_color_id = 0, pos = 3, " + week + " where id = 1",
                new Object[]{"", "", "", "", "", "", ""});
        // Every day of the pizzeria is set to выходной.
        db.execSQL("update organizations set " + week + " where id = 2",
                new Object[]{"выходной", "выходной", "выходной", "выходной", "выходной", "выходной", "выходной"});
        StandIn.startLocation((_Application) main.getApplication());
        assertTrue(main.openItem("category", 2, null, null, false));
        idle();
        ListView list = (ListView) byTag(CategoriesFragment.NAME).getView().findViewById(R.id.list);
        // Before any menu choice the pizzeria comes first.
        assertEquals(java.util.Arrays.asList("Пиццерия «Маргарита»", "Кафе «Волжский берег»"), rows(list));

        // the café is the nearer
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_sort_by_distance, 0));
        idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_sort_by_distance).isChecked());
        assertEquals(java.util.Arrays.asList("Кафе «Волжский берег»", "Пиццерия «Маргарита»"), rows(list));

        // The working-now filter keeps the café with no hours and drops the pizzeria closed all
        // week; pressing it again brings both rows back.
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_working_now, 0));
        idle();
        assertEquals(java.util.Arrays.asList("Кафе «Волжский берег»"), rows(list));
        assertEquals(1, list.getCount());
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_working_now, 0));
        idle();
        assertEquals(2, list.getCount());

        // Pressing sort again unchecks it and restores the stored order.
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_sort_by_distance, 0));
        idle();
        assertEquals(java.util.Arrays.asList("Пиццерия «Маргарита»", "Кафе «Волжский берег»"), rows(list));
    }

    @Test
    public void aClosedOrganizationsPhonesCannotBeCalled() throws Exception {
        ((_Application) main.getApplication()).getDbHelper().getWritableDatabase().execSQL(
                "update organizations set work_monday = ?, work_tuesday = ?, work_wednesday = ?, work_thursday = ?,"
                        + " work_friday = ?, work_saturday = ?, work_sunday = ? where id = 6",
                new Object[]{"выходной", "выходной", "выходной", "выходной", "выходной", "выходной", "выходной"});
        // Organization 6 is made closed every day, so its info tab hides the phone.
        OrganizationFragment organization = openOrganization(6);
        assertEquals(View.GONE, page(organization, OrganizationInfoFragment.class).getView()
                .findViewById(R.id.item_phone).getVisibility());
        View phone = page(organization, OrganizationContactsFragment.class).getView().findViewWithTag("+7 (4942) 55-40-40");
        // performClick returns false when no click listener ran, so no permission is asked and no
        // call starts.
        assertFalse(phone.performClick());
        idle();
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(calls().isEmpty());
    }

    @Test
    public void theContactsTabOffersDeliveryOnlyForAnOrganizationWithAShop() throws Exception {
        // Organization 4 hides the delivery button; back closes its page before the café opens.
        View fitness = page(openOrganization(4), OrganizationContactsFragment.class).getView();
        assertEquals(View.GONE, fitness.findViewById(R.id.goto_delivery).getVisibility());
        main.onBackPressed();
        idle();

        View cafe = page(openOrganization(1), OrganizationContactsFragment.class).getView();
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.goto_delivery).getVisibility());
        assertTrue(cafe.findViewById(R.id.goto_delivery).performClick());
        idle();
        assertNotNull(byTag(DeliveryOrganizationFragment.NAME));
        // The delivery screen's title is a different text from the organization page's title.
        assertEquals("Волжский берег", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aRoundTheClockOrganizationWithAShopOffersDelivery() throws Exception {
        ((_Application) main.getApplication()).getDbHelper().getWritableDatabase().execSQL(
                "update organizations set work_always = 1 where id = 1");
        // With work_always set, the café shows the round-the-clock label and still offers
        // delivery.
        View cafe = page(openOrganization(1), OrganizationContactsFragment.class).getView();
        assertEquals("Круглосуточно", ((TextView) cafe.findViewById(R.id.round_the_clock)).getText().toString());
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.goto_delivery).getVisibility());
    }

    @Test
    public void fromTheRatingsFeedAReviewIsSentOnlyOnceAnOrganizationIsChosenFromTheSuggestions() throws Exception {
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        idle();
        final RatingsFragment feed = (RatingsFragment) byTag(RatingsFragment.NAME);
        // feedLoaded waits for the first load to end before the add button is pressed.
        assertEquals(5, notes(feedLoaded()).size());
        // action_add opens the sign-in prompt, and then the form with no organization chosen.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        idle();
        View form = signInForTheReviewForm();
        tapStars((RatingBar) form.findViewById(R.id.add_rating_rating_rating), 0.99f);
        ((EditText) form.findViewById(R.id.add_rating_rating_note)).setText("Провизор помогла подобрать аналог.");
        // stars and a note, but no organization yet
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_ok).isEnabled());

        final android.widget.AutoCompleteTextView target =
                (android.widget.AutoCompleteTextView) form.findViewById(R.id.add_rating_rating_target_name);
        // Two letters fetch nothing even after a second of main-looper time; three letters do.
        target.setText("Ап");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, target.getAdapter().getCount());
        target.setText("Апт");
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll moves the main looper's clock on 100 ms, so delayed work on it can run
                // while the test waits.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return target.getAdapter().getCount() > 0;
            }
        });
        // Suggestions being shown is not a choice, so sending stays disabled.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_ok).isEnabled());
        // the first suggestion is picked from the drop-down's list of the suggestions
        ListView dropDown = new ListView(main);
        // The listener is called directly, with a stand-alone ListView holding the same adapter as
        // its parent and position 0.
        dropDown.setAdapter(target.getAdapter());
        target.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        idle();
        assertEquals("Аптека «Здоровье»", target.getText().toString());
        // Only once a suggestion is chosen does the send item become enabled.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_ok).isEnabled());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ok));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null == byTag(AddRatingFragment.NAME);
            }
        });
        assertEquals("Спасибо за отзыв!", StandIn.snackbar(main));

        // pulled down once, the feed shows it first
        feedLoaded();
        // onRefresh is called directly as a pull-down would call it, then the test waits for the
        // new review on top.
        feed.onRefresh();
        feedShowsFirst("Провизор помогла подобрать аналог.");
    }

    @Test
    public void aFeedReviewWhoseOrganizationIsNotStoredOpensNothing() throws Exception {
        ((_Application) main.getApplication()).getDbHelper().getWritableDatabase().execSQL(
                "update organizations set deleted = 1 where id = ?", new Object[]{5});
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
        idle();
        final ListView list = (ListView) byTag(RatingsFragment.NAME).getView().findViewById(R.id.list);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() >= 5;
            }
        });
        idle();
        assertEquals("Фильмы свежие, но кресла в малом зале неудобные.", notes(list).get(0));
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();
        assertNull(byTag(OrganizationFragment.NAME));
        assertEquals("Отзывы", main.getSupportActionBar().getTitle().toString());
    }

    /**
     * Counts the server log lines containing the text, repeats included.
     */
    private int countLogged(String text) {
        int count = 0;
        for (String line : standIn.server.getLog()) {
            if (line.contains(text)) {
                count++;
            }
        }
        return count;
    }
}
