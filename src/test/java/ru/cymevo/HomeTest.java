/*
 * Drives MainActivity and its home MainFragment in Robolectric against a StandIn server, one user
 * task a test. start keeps the activity, the fragment found by its tag and its news ListView in
 * fields that the helpers read, so each test calls start before anything else. Helpers lay views
 * out at a fixed size before reading rows, run the main looper with idle after each action, and
 * poll with StandIn.waitFor where a result comes from background loading. shown reports the
 * fragment the content root holds at that moment, which is how a test tells which screen a tap
 * opened. tearDown lets pending loads finish against this test's server before it stops the server
 * and resets the device and user.
 */
package ru.cymevo;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import ru.cymevo.adapter.NewsAdapter;
import ru.cymevo.data.News;
import ru.cymevo.data.Picture;
import ru.cymevo.fragment.CategoriesFragment;
import ru.cymevo.fragment.DeliveriesFragment;
import ru.cymevo.fragment.EventFragment;
import ru.cymevo.fragment.InternalBrowser;
import ru.cymevo.fragment.MainFragment;
import ru.cymevo.fragment.MultiImagePreview;
import ru.cymevo.fragment.NewFragment;
import ru.cymevo.fragment.VideoPreview;
import ru.cymevo.remote.server.api.NewsApi;
import ru.cymevo.utils.GlobalContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;

/**
 * The home screen, played against the stand-in as a new user would: the buttons, the top ratings
 * and the news with its topic tabs, the search, a news item with its gallery, events and
 * promotions.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * One server per test: built in setUp, stopped in tearDown once background work has drained.
     */
    private StandIn standIn;
    /**
     * Set by start; shown, newsMenuTitle and the menu and Back steps all go through this activity.
     */
    private MainActivity main;
    /**
     * The home fragment found in start; its view holds the buttons grid, the tabs, the search
     * field and the subscribe switch that the helpers look up.
     */
    private MainFragment home;
    /**
     * The news list of the home view, or null when home had no view at start; tapNews, news and
     * searchResult need it set.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test; returningUser runs before start, so the test's first
        // MainActivity already finds that user.
        standIn = new StandIn();
        // a returning user who has chosen the interests
        StandIn.returningUser("");
    }

    @After
    public void tearDown() throws Exception {
        // what the screens still load ends on this test's stand-in
        StandIn.waitForBackgroundWork();
        // Stopped only after the drain above; then the static device and user state is reset for
        // the next test's setUp.
        standIn.stop();
        StandIn.forgetDeviceAndUser();
    }

    /**
     * Starts the app (with the intent's extras, if any); the home screen is shown first, unless the
     * intent opens an item in its place (then there is no list until the item closes).
     */
    private void start(Intent intent) throws Exception {
        // startMain gives an activity controller and get takes its activity; idle then runs the
        // looper so queued fragment transactions commit before the lookup by tag.
        main = StandIn.startMain(intent).get();
        idle();
        // Looked up by tag, not by container, so the fragment is found even while another screen
        // covers it in the content root.
        home = (MainFragment) main.getSupportFragmentManager().findFragmentByTag(MainFragment.NAME);
        // The guard keeps a start whose home has no view from failing here; list is then null.
        list = null == home.getView() ? null : (ListView) home.getView().findViewById(R.id.news_list);
    }

    private void start() throws Exception {
        start(null);
    }

    private static void layout(View view) {
        // An exact width of 1080 pixels and a height of 20000, then a layout pass at that size. An
        // AdapterView makes child views only for rows that fit, so the tall height gives find,
        // getChildAt and performItemClick the children they need.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    /** The screen shown over the others in the content root. */
    private Fragment shown() {
        // Running the looper first commits pending fragment transactions, so a screen opened by
        // the last tap is already the content root's fragment.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_root);
    }

    private NewsAdapter news() {
        // The list has a header, so its adapter is a HeaderViewListAdapter; the cast to
        // NewsAdapter holds only while the news, not search results, are shown, as the search
        // tests assert.
        return (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The titles of the news rows shown. */
    private ArrayList<String> newsTitles() {
        ArrayList<String> titles = new ArrayList<String>();
        // The titles keep the adapter's item order, so an index here is the item's index in the
        // adapter.
        for (News item : news().getItems()) {
            titles.add(item.title);
        }
        return titles;
    }

    /** Taps the news row of that title in the home list. */
    private void tapNews(String title) {
        layout(list);
        // The header takes list position 0, so a news item's position is its adapter index plus
        // one. The first news (index 0) is position 1; a missing title gives indexOf -1, so
        // position 0, which the assertion rejects.
        int position = 1 + newsTitles().indexOf(title);
        assertTrue(position > 0);
        // No row view is passed; the list's item listener gets the position alone.
        list.performItemClick(null, position, 0);
    }

    private GridView buttons() {
        GridView grid = (GridView) home.getView().findViewById(R.id.gridView);
        // Laid out before it is returned, so getChildCount counts the button views; without the
        // pass the grid has no children.
        layout(grid);
        return grid;
    }

    private void tapButton(String text) {
        GridView grid = buttons();
        // The first button whose label equals the text is clicked with its own view and position,
        // and idle lets the screen it opens commit.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text.equals(((TextView) grid.getChildAt(i).findViewById(R.id.item_text)).getText().toString())) {
                grid.performItemClick(grid.getChildAt(i), i, 0);
                idle();
                return;
            }
        }
        // Reaching here means no laid-out button carries that label.
        throw new AssertionError("no button " + text);
    }

    private TabLayout tabs() {
        return (TabLayout) home.getView().findViewById(R.id.news_tabs);
    }

    private void selectTab(String name) {
        // The tab bar is looked up again on each call; a tab matches only by exact text, and the
        // first match wins.
        for (int i = 0; i < tabs().getTabCount(); i++) {
            if (name.equals(tabs().getTabAt(i).getText().toString())) {
                tabs().getTabAt(i).select();
                idle();
                return;
            }
        }
        // Fails the test when no tab has that exact text.
        throw new AssertionError("no tab " + name);
    }

    /** Types the text in place of the search field's, as the keyboard edits it. */
    private void search(String text) {
        android.text.Editable typed = ((android.widget.EditText) home.getView().findViewById(R.id.search_edit)).getText();
        // One replace over the whole range swaps the old text for the new in a single edit, so
        // listeners see the final text at once; an empty text clears the field, which is how a
        // test restores home.
        typed.replace(0, typed.length(), text);
        // idle runs what the edit posted, such as starting or dropping a search.
        idle();
    }

    /** The search result rows' texts of the footer list holding that adapter's kind. */
    private View searchResult(final String text) throws Exception {
        // A one-slot array lets the anonymous Callable hand the found view back, since it can only
        // capture final locals.
        final View[] found = new View[1];
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Laid out again on every poll: results arrive from background loading and replace
                // the list's rows, so earlier child views go stale.
                layout(list);
                found[0] = find(list, text);
                // Returning true ends the wait, and found[0] then holds the matching view.
                return null != found[0];
            }
        });
        return found[0];
    }

    /** The first view under the root showing that text. */
    private static View find(View root, String text) {
        // Depth-first. A view matches only with the exact whole text and isShown true, so text
        // under a hidden or GONE ancestor is passed over.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Children are searched in order and the first hit returns, so with repeated texts the
            // earliest one in the tree wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (null != v) {
                    return v;
                }
            }
        }
        // Null when nothing under the root shows the text; the tests use that to prove a row is
        // absent.
        return null;
    }

    /** Taps the row, in its own list, of the view found. */
    private static void tapRow(View inRow) {
        View row = inRow;
        // Precondition: the view lies inside an AdapterView row. The walk climbs until the parent
        // is the AdapterView, leaving row as that list's direct child.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> parent = (AdapterView<?>) row.getParent();
        // getPositionForView counts header rows, so the position suits performItemClick whether or
        // not the list has headers.
        int position = parent.getPositionForView(row);
        // The row's own item id goes with the click, as a real tap would give it.
        parent.performItemClick(row, position, parent.getItemIdAtPosition(position));
        idle();
    }

    private static String text(Fragment fragment, int id) {
        // Precondition: the fragment has a view and the id names a TextView in it; otherwise this
        // throws.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private String newsMenuTitle() {
        idle();
        // The toolbar menu keeps the title it was built with, so invalidating and idling rebuilds
        // it with the current unread count; the first idle lets pending read marks land. From 9
        // unread, reading one item gives a title that reads Новости8 once the spaces are removed.
        main.invalidateOptionsMenu();
        idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_news).getTitle().toString();
    }

    /** The gallery tiles (views tagged with their picture) under the view. */
    private static void tiles(View root, ArrayList<View> out) {
        // A tile is any view whose tag is a Picture; the tag also gives the test that picture's
        // title and type.
        if (root.getTag() instanceof Picture) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            // Depth-first in child order, so the indexes follow the gallery's layout order; the
            // tests rely on index 1 being a photo and index 2 the video.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tiles(((ViewGroup) root).getChildAt(i), out);
            }
        }
    }

    private static ArrayList<Long> subscribedTopics() {
        // The call goes to the server with the signed-in user's id and token; parseData is taken
        // as a list of JSON numbers.
        @SuppressWarnings("unchecked")
        ArrayList<Number> ids = (ArrayList<Number>) NewsApi.getSubscribedNewsTags(
                GlobalContext.getSocialNetAuthData().userId, GlobalContext.getSocialNetAuthData().apiAccessToken).parseData;
        ArrayList<Long> result = new ArrayList<Long>();
        // Each id becomes a Long because List.contains compares with equals, and an Integer 3
        // never equals 3L; after the conversion contains(3L) works whatever Number type the parser
        // gave.
        for (Number id : ids) {
            result.add(id.longValue());
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // one test a job

    @Test
    public void homeShowsTheSeedButtonsTopRatingsAndNewsAndAButtonOpensItsLinkPhoneOrSection() throws Exception {
        start();
        assertEquals("Город", main.getSupportActionBar().getTitle());
        GridView grid = buttons();
        // Six button views once laid out; the labels are checked at both ends, index 0 and index
        // 5.
        assertEquals(6, grid.getChildCount());
        assertEquals("КАФЕ", ((TextView) grid.getChildAt(0).findViewById(R.id.item_text)).getText().toString());
        assertEquals("САЙТ ГОРОДА", ((TextView) grid.getChildAt(5).findViewById(R.id.item_text)).getText().toString());
        // each with the icon its name points to
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.widget.ImageView icon = (android.widget.ImageView) grid.getChildAt(i).findViewById(R.id.item_image);
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertNotNull(icon.getDrawable());
        }
        // the top ratings carousel, one page a rating
        assertEquals(GlobalContext.getRootData().topOrganizationRatings.size(),
                ((android.support.v4.view.ViewPager) home.getView().findViewById(R.id.rating_pager)).getAdapter().getCount());
        // Requiring at least one rating keeps the page count check above from passing on two empty
        // lists.
        assertTrue(GlobalContext.getRootData().topOrganizationRatings.size() > 0);
        // the news, promoted first
        assertEquals("На набережной открыли новую велодорожку", newsTitles().get(0));
        // Nine news items on the first page, with the promoted one at index 0.
        assertEquals(9, newsTitles().size());

        // a link button opens the site in the app's browser; Back returns home
        tapButton("САЙТ ГОРОДА");
        assertTrue(shown() instanceof InternalBrowser);
        // Back from the browser returns home; shown idles before it reads, so the pop has
        // committed.
        main.onBackPressed();
        assertTrue(shown() instanceof MainFragment);
        // a phone button dials
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        tapButton("ТАКСИ");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getDataString().startsWith("tel:"));
        // the "+" menu offers the forms
        home.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add));
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(find(popup.getContentView(), "Предложить новость"));
        assertNotNull(find(popup.getContentView(), "Написать отзыв"));
        // Closed before the next button is tapped, so later steps run with no popup showing.
        popup.dismiss();
        // the delivery button opens its section
        tapButton("ДОСТАВКА ЕДЫ");
        // Unlike the link and phone buttons, this one opens a screen inside the app.
        assertTrue(shown() instanceof DeliveriesFragment);
    }

    @Test
    public void searchNeedsThreeLettersAndListsGroupedResultsThatOpen() throws Exception {
        start();
        // Two letters start no search: the list keeps its news adapter.
        search("ка");
        assertTrue(list.getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof NewsAdapter);
        // Three letters start the search; the results come from the background, so searchResult
        // polls for the row.
        search("кат");
        // the news found, and below it the events and promotions sections
        View found = searchResult("Каток в парке Победы открыт");
        // The search results have replaced the news adapter inside the header wrapper.
        assertFalse(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof NewsAdapter);
        // A news title without the letters typed is not among the results.
        assertNull(find(list, "Автобус № 19 изменит маршрут на время ремонта моста"));
        // The found view is climbed to its row, and the row is tapped in whichever results list
        // holds it.
        tapRow(found);
        assertTrue(shown() instanceof NewFragment);
        assertEquals("Каток в парке Победы открыт", text(shown(), R.id.item_title));
        // Back closes the item, leaving home with the search still in place.
        main.onBackPressed();
        idle();
        // Back clears the search and the home screen comes back
        assertTrue(home.onBackPressed());
        idle();
        // The field is empty again and the news adapter is back.
        assertEquals("", ((TextView) home.getView().findViewById(R.id.search_edit)).getText().toString());
        assertTrue(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof NewsAdapter);
    }

    @Test
    public void theNewsTabsListEachTopicAndPagingLoadsOlderNews() throws Exception {
        start();
        // Tab 0 is "Все", followed by five topic tabs.
        assertEquals("Все", tabs().getTabAt(0).getText().toString());
        assertEquals(6, tabs().getTabCount());
        // every topic has unread news: each tab shows its dot
        for (int i = 1; i < tabs().getTabCount(); i++) {
            assertEquals(View.VISIBLE, tabs().getTabAt(i).getCustomView().findViewById(R.id.selected).getVisibility());
        }
        selectTab("Транспорт");
        // The topic's first page loads in the background and holds two items.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 2 == newsTitles().size();
            }
        });
        // the topic's end asks for its next page, which comes back empty
        layout(list);
        StandIn.waitForBackgroundWork();
        idle();
        for (News item : news().getItems()) {
            // Each item's tag ids must include the selected topic's; the message prints the ids on
            // failure.
            assertTrue(java.util.Arrays.toString(item.tagsIds), java.util.Arrays.toString(item.tagsIds).contains("4"));
        }
        selectTab("Все");
        // Back on "Все", the nine items of the first page show again without waiting.
        assertEquals(9, newsTitles().size());
        // scrolled to the end, the next page brings the older news
        layout(list);
        // Each poll lays the list out again, so its end keeps asking for the next page until the
        // older item arrives.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                layout(list);
                return newsTitles().contains("Итоги летнего сезона в городских парках");
            }
        });
        // The older page is appended, so its item is now last.
        assertEquals("Итоги летнего сезона в городских парках", newsTitles().get(newsTitles().size() - 1));
    }

    @Test
    public void aTopicSubscribedAfterSignInReachesTheServerAndUnsubscribingRemovesIt() throws Exception {
        start();
        selectTab("Спорт");
        // One switch serves every tab; its label names the selected topic.
        SwitchCompat subscribe = (SwitchCompat) home.getView().findViewById(R.id.main_tabs_switch);
        assertEquals("Подписаться на тему «Спорт»", text(home, R.id.main_tabs_switch_text));
        // Checked while signed out, it asks for a sign-in first; the sign-in view appears in the
        // activity.
        subscribe.setChecked(true);
        idle();
        // the new user signs in by VK when asked
        assertTrue(main.findViewById(R.id.button_login_vk).performClick());
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return subscribedTopics().contains(3L);
            }
        });
        // Only that one topic is subscribed.
        assertEquals(1, subscribedTopics().size());
        // the switch shows each topic's own state, and on "Все" whether all are subscribed
        selectTab("Транспорт");
        assertFalse(subscribe.isChecked());
        selectTab("Спорт");
        assertTrue(subscribe.isChecked());
        selectTab("Все");
        assertFalse(subscribe.isChecked());
        selectTab("Спорт");
        // Unchecking sends the removal; the wait ends once the server's list is empty.
        subscribe.setChecked(false);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return subscribedTopics().isEmpty();
            }
        });
    }

    @Test
    public void aNewsItemShowsItsBodyWithWorkingLinksAndIsMarkedRead() throws Exception {
        start();
        // The unread count before any item is opened.
        assertEquals(9, GlobalContext.getRootData().unReadNewsCount);
        tapNews("Каток в парке Победы открыт");
        final NewFragment item = (NewFragment) shown();
        assertEquals("Каток в парке Победы открыт", text(item, R.id.item_title));
        assertTrue(text(item, R.id.item_text).startsWith("Расписание сеансов"));
        // read: the badge drops and the row's mark goes
        assertEquals("Новости8", newsMenuTitle().replace(" ", ""));
        layout(list);
        // getNewsItem takes the adapter index, without the header offset that tapNews adds.
        assertFalse(news().getNewsItem(newsTitles().indexOf("Каток в парке Победы открыт")).unread);
        // the body's link opens in the app's browser, its phone dials
        TextView body = (TextView) item.getView().findViewById(R.id.item_text);
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.getText().length(), URLSpan.class);
        URLSpan web = null;
        URLSpan phone = null;
        // Links are sorted by their tel: prefix; with several web links the last one is kept.
        for (URLSpan link : links) {
            if (link.getURL().startsWith("tel:")) {
                phone = link;
            } else {
                web = link;
            }
        }
        assertEquals("https://park-pobedy.example/katok", web.getURL());
        // Granted so that the tel: link can dial with ACTION_CALL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // onLinkClick is called directly with the span and the body view, as a tap on the link
        // would.
        item.onLinkClick(phone, body);
        assertEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
        item.onLinkClick(web, body);
        assertTrue(shown() instanceof InternalBrowser);
        // This Back closes the browser; tapNewsAfterBack's own Back then closes the item.
        main.onBackPressed();
        // the source line links its page
        tapNewsAfterBack("На набережной открыли новую велодорожку");
        TextView source = (TextView) shown().getView().findViewById(R.id.source);
        assertEquals("Источник: Пресс-служба администрации", source.getText().toString());
        // The source line's first link carries the page address.
        assertEquals("https://kostroma-city.example/news/1",
                ((Spanned) source.getText()).getSpans(0, source.length(), URLSpan.class)[0].getURL());
    }

    private void tapNewsAfterBack(String title) {
        // Back from the item returns home; idle commits it before the row is tapped.
        main.onBackPressed();
        idle();
        tapNews(title);
    }

    @Test
    public void aNewsGalleryOpensItsPhotosInTheViewerAndItsVideoInThePlayer() throws Exception {
        start();
        tapNews("Каток в парке Победы открыт");
        NewFragment item = (NewFragment) shown();
        assertEquals(View.VISIBLE, item.getView().findViewById(R.id.gallery_title).getVisibility());
        ArrayList<View> tiles = new ArrayList<View>();
        // Collected depth-first from the item's view, so the index order follows the layout.
        tiles(item.getView(), tiles);
        // two photos and a video, shown with its play mark
        assertEquals(4, tiles.size());
        assertEquals("Прокат коньков", ((Picture) tiles.get(1).getTag()).title);
        // A photo opens the image viewer, titled with that picture's title.
        tiles.get(1).performClick();
        assertTrue(shown() instanceof MultiImagePreview);
        assertEquals("Прокат коньков", main.getSupportActionBar().getTitle().toString());
        // Back returns to the item; the tiles collected before the viewer opened are reused for
        // the next click.
        main.onBackPressed();
        idle();
        assertEquals(Picture.TYPE_VIDEO, ((Picture) tiles.get(2).getTag()).type);
        tiles.get(2).performClick();
        // A video tile opens the player instead of the viewer.
        assertTrue(shown() instanceof VideoPreview);
    }

    @Test
    public void aNewsItemIsCountedReadOnceWhenShownAgainAfterItsGallery() throws Exception {
        start();
        tapNews("Каток в парке Победы открыт");
        ArrayList<View> tiles = new ArrayList<View>();
        // The gallery sits in the item's view; index 1 is a photo.
        tiles(shown().getView(), tiles);
        tiles.get(1).performClick();
        assertTrue(shown() instanceof MultiImagePreview);
        main.onBackPressed();
        idle();
        assertTrue(shown() instanceof NewFragment);
        // Still 8 after Back from the viewer shows the item again: showing it again does not count
        // a second read.
        assertEquals("Новости8", newsMenuTitle().replace(" ", ""));
    }

    @Test
    public void anEventAndAPromotionOpenFromTheSearch() throws Exception {
        start();
        // Four letters, enough to search; the results include the events section.
        search("конц");
        tapRow(searchResult("Концерт камерного оркестра «Времена года»"));
        EventFragment event = (EventFragment) shown();
        assertEquals("Концерт камерного оркестра «Времена года»", text(event, R.id.item_title));
        assertEquals("Кострома, ул. Симановского, 22, филармония", text(event, R.id.item_address));
        assertTrue(text(event, R.id.item_text).startsWith("Вивальди"));
        // The date text is only required to be non-empty.
        assertFalse(text(event, R.id.item_date).isEmpty());
        // Back returns home; the next search replaces the text in the field.
        main.onBackPressed();
        idle();
        search("пицц");
        tapRow(searchResult("Скидка 20% на пиццу по будням"));
        EventFragment promotion = (EventFragment) shown();
        assertEquals("Скидка 20% на пиццу по будням", text(promotion, R.id.item_title));
        // a promotion shows its period
        assertTrue(text(promotion, R.id.item_date), text(promotion, R.id.item_date).contains(" - "));
        assertEquals("Кострома, проспект Мира, 25", text(promotion, R.id.item_address));
    }

    // ---------------------------------------------------------------------------------------------
    // the rules and branches the jobs rest on

    @Test
    public void aPushOpensItsItemOverTheHomeScreenWhateverItsTable() throws Exception {
        // the tap on a news push starts the app on the news item
        start(new Intent().putExtra("table", "news").putExtra("open_id", "3").putExtra("push_id", "701"));
        // The item is shown over home right after start; the extras name the table and the item's
        // id.
        assertTrue(shown() instanceof NewFragment);
        assertEquals("Драмтеатр открывает сезон премьерой «Грозы»", text(shown(), R.id.item_title));
        // Opening the push clears the pending push data, so it is not opened again.
        assertNull(GlobalContext.getRootData().pushData);
        main.onBackPressed();
        // Back returns to the home screen underneath.
        assertTrue(shown() instanceof MainFragment);

        // an event, and a promotion under either prefix
        assertTrue(main.openItem(push("event", 1)));
        assertEquals("Концерт камерного оркестра «Времена года»", text(shown(), R.id.item_title));
        // "promotion" and "action_list" both open promotions.
        assertTrue(main.openItem(push("promotion", 1)));
        assertEquals("Скидка 20% на пиццу по будням", text(shown(), R.id.item_title));
        assertTrue(main.openItem(push("action_list", 2)));
        assertEquals("Кофе в подарок к завтраку", text(shown(), R.id.item_title));
        // a delivery shop, from the server
        assertTrue(main.openItem(push("delivery_organization", 2)));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown() instanceof ru.cymevo.fragment.DeliveryOrganizationFragment;
            }
        });
        assertEquals("Пиццерия «Маргарита»", main.getSupportActionBar().getTitle().toString());
        // a comment opens its discussion in the discussions section
        assertTrue(main.openItem(push("comment", 4)));
        // The discussion loads in the background too; the bottom bar then has position 1 selected.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown() instanceof ru.cymevo.fragment.CommentsFragment;
            }
        });
        assertEquals(1, ((com.ashokvarma.bottomnavigation.BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar))
                .getCurrentSelectedPosition());
        // what is not there, or not a table, opens nothing
        assertFalse(main.openItem(push("news", 404)));
        assertFalse(main.openItem(push("event", 404)));
        assertFalse(main.openItem(push("unknown", 1)));
        assertTrue(shown() instanceof ru.cymevo.fragment.CommentsFragment);
    }

    @Test
    public void aDiscussionLoadedWhileTheAppIsAwayOpensOnReturn() throws Exception {
        // The controller is kept so the test can drive the activity's lifecycle.
        org.robolectric.android.controller.ActivityController<MainActivity> controller = StandIn.startMain(null);
        main = controller.get();
        idle();
        // The discussion starts loading while the app is still in front.
        assertTrue(main.openItem(push("comment", 4)));
        // Paused, stopped and with its state saved, as when the user leaves the app.
        controller.pause().stop().saveInstanceState(new android.os.Bundle());
        // The load ends while the activity is stopped.
        StandIn.waitForBackgroundWork();
        idle();
        // After restart and resume the discussion is on screen.
        controller.restart().resume();
        assertTrue(shown() instanceof ru.cymevo.fragment.CommentsFragment);
    }

    /**
     * A push with only its table and id set, which is all openItem reads in these tests.
     */
    private static ru.cymevo.data.PushData push(String table, long id) {
        ru.cymevo.data.PushData push = new ru.cymevo.data.PushData();
        push.table = table;
        push.id = id;
        return push;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backFromAboutAfterACategoryTheHomeScreenSettles() throws Exception {
        // A category, Back, About, Back; the test then checks that the main looper empties.
        start();
        tapButton("АПТЕКИ");
        assertTrue(shown() instanceof CategoriesFragment);
        main.onBackPressed();
        idle();
        // The About item is run through the toolbar menu; true means the menu handled it.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_about, 0));
        idle();
        main.onBackPressed();
        // the layout passes end: the main looper runs out of work
        int tasks = 0;
        // A next task time of zero means the queue is empty. Tasks run one at a time, capped at
        // 1000, so a layout that keeps scheduling itself cannot hang the test.
        while (tasks < 1000 && 0 != shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            tasks++;
        }
        // Hitting the cap means work was still scheduling more work.
        if (1000 == tasks) {
            // the window goes, so that the test ends
            main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());
        }
        // Fails with the task count, after the window was removed above.
        assertTrue("still laying out after " + tasks + " tasks", tasks < 1000);
        assertTrue(shown() instanceof MainFragment);
    }

    @Test
    public void aButtonWithNothingToOpenAndTheListHeaderOpenNothing() throws Exception {
        start();
        // the events button names no event
        tapButton("АФИША");
        assertTrue(shown() instanceof MainFragment);
        // a tap on the header above the news opens nothing
        layout(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertTrue(shown() instanceof MainFragment);
    }

    @Test
    public void twoLettersAfterASearchDoNotSearchAndClearingTheTextRestoresHome() throws Exception {
        start();
        search("кат");
        searchResult("Каток в парке Победы открыт");
        // The buttons panel is hidden while results are shown.
        assertEquals(View.GONE, home.getView().findViewById(R.id.buttons_panel).getVisibility());
        // two letters do not search: "ка" would find the exhibition news too
        search("ка");
        // Half a second of real time, then the looper, so any delayed search would have run by
        // now.
        Thread.sleep(500);
        idle();
        layout(list);
        // The three-letter results stay.
        assertNotNull(find(list, "Каток в парке Победы открыт"));
        assertNull(find(list, "В музее-заповеднике открылась выставка деревянного зодчества"));
        // cleared, the home screen is back with its buttons and news
        search("");
        assertTrue(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof NewsAdapter);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.buttons_panel).getVisibility());
        // The promoted news is first again.
        assertEquals("На набережной открыли новую велодорожку", newsTitles().get(0));
    }

    @Test
    public void subscribingEveryTopicOnAllReachesTheServerAndHidesTheSwitch() throws Exception {
        start();
        SwitchCompat subscribe = (SwitchCompat) home.getView().findViewById(R.id.main_tabs_switch);
        // On "Все" the switch offers every topic at once.
        assertEquals("Подписаться на все темы", text(home, R.id.main_tabs_switch_text));
        subscribe.setChecked(true);
        idle();
        // Sign-in is asked for first, as with a single topic.
        assertTrue(main.findViewById(R.id.button_login_vk).performClick());
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Five topics on the server, one for each topic tab after "Все".
                return 5 == subscribedTopics().size();
            }
        });
        // stored here too, the switch stays five seconds, then goes
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Locally too, every tag with tagType 1 must be marked subscribed.
                for (ru.cymevo.data.Tag tag : GlobalContext.getRootData().newsTags) {
                    if (1 == tag.tagType && !tag.subscribed) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Still visible right after the local update.
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        // Advancing the looper clock five seconds runs the delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(View.GONE, subscribe.getVisibility());
        // Its label is hidden with it.
        assertEquals(View.GONE, home.getView().findViewById(R.id.main_tabs_switch_text).getVisibility());
    }
}
