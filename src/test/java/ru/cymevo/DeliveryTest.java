/*
 * Drives MainActivity under Robolectric through the delivery screens by clicking views, tabs and
 * menu items, then checks titles, texts, visibility, the Basket held in GlobalContext, the basket
 * saved in the database, and the cart and log kept by the StandIn server. Each test starts from a
 * freshly started activity for a returning user, and the helpers chain: openDeliveries selects the
 * tab and waits for rows, openShop clicks one row, and openCategory clicks a menu group and
 * returns the grid of the page shown. idle is called after each click and before each fragment
 * lookup. Loads that finish later are awaited by handing conditions to StandIn.waitFor. The Basket
 * read through basket() can be null once it is emptied.
 */
package ru.cymevo;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import ru.cymevo.data.Basket;
import ru.cymevo.database.DbBasketHelper;
import ru.cymevo.fragment.DeliveriesFragment;
import ru.cymevo.fragment.DeliveryBasketFragment;
import ru.cymevo.fragment.DeliveryOrganizationFragment;
import ru.cymevo.fragment.DeliveryOrganizationMenuFragment;
import ru.cymevo.fragment.DeliveryOrganizationMenuProducts;
import ru.cymevo.fragment.DeliveryProductFragment;
import ru.cymevo.fragment.OrderFinishFragment;
import ru.cymevo.fragment.OrderFragment;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.TextFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;

/**
 * Food delivery from the bottom bar's "Доставка" tab, as a new user goes: the shops, a shop's
 * menu, the basket, the order.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    /**
     * Built anew for each test; its server gives the base URL that serverCart reads, and its
     * logged check is used to see whether an order was sent.
     */
    private StandIn standIn;
    /**
     * Cast from Robolectric's application so that its database helper can be reached for the
     * saved-basket checks.
     */
    private _Application application;
    /**
     * The activity every lookup, click and menu check in the tests goes through.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The StandIn is created before the user is set up and the activity is started, so both
        // steps happen while it exists.
        standIn = new StandIn();
        application = (_Application) RuntimeEnvironment.getApplication();
        // a returning user who has chosen interests
        StandIn.returningUser("1");
        // get() blocks until the value that startMain returns is ready; the activity is started
        // with a null argument.
        main = StandIn.startMain(null).get();
        // Lets the start-up work run before any test looks up views.
        idle();
    }

    @After
    public void tearDown() {
        // Stops this test's StandIn so that the next test creates its own.
        standIn.stop();
        // Clears the push id from GlobalContext so that it does not carry over into the next test.
        GlobalContext.deletePushId();
    }

    /**
     * The unchecked cast lets each caller bind the result straight to the fragment type it
     * expects. A wrong expected type shows up only later, as a ClassCastException at the caller.
     */
    private <T extends Fragment> T shown(String tag) {
        // Runs idle first so that fragment transactions started by the last click are committed
        // before the tag lookup.
        idle();
        @SuppressWarnings("unchecked")
        T fragment = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing screen is named in the test report.
        assertNotNull(tag, fragment);
        return fragment;
    }

    private CharSequence title() {
        // The action bar title is how the tests tell which screen is on top, for example a shop's
        // name or the basket's title.
        return main.getSupportActionBar().getTitle();
    }

    private TextView orderSum() {
        // The basket-sum view is found on the activity and not inside a fragment, so it can be
        // read from any screen, the home screen included.
        return (TextView) main.findViewById(R.id.order_sum);
    }

    private Basket basket() {
        // Can be null, for example after the last line has been taken out (see the final test), so
        // callers dereference it only while something is in the basket.
        return GlobalContext.getRootData().basket;
    }

    /** The delivery tab's shop list, once its rows show. */
    private ListView openDeliveries() throws Exception {
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        DeliveriesFragment deliveries = shown(DeliveriesFragment.NAME);
        // The list is final so that the anonymous condition below can read it.
        final ListView list = (ListView) deliveries.getView().findViewById(R.id.list);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three rows are needed because the first test reads rows 0 to 2. Testing the
                // third row for its title view means the condition holds only once that row has
                // been filled, not just counted.
                return list.getChildCount() >= 3 && null != list.getChildAt(2).findViewById(R.id.title);
            }
        });
        return list;
    }

    private DeliveryOrganizationFragment openShop(int position) throws Exception {
        ListView list = openDeliveries();
        // The position also serves as the row id, so the list's item-click listener gets the same
        // index twice.
        list.performItemClick(list.getChildAt(position), position, position);
        return shown(DeliveryOrganizationFragment.NAME);
    }

    private static <T extends Fragment> T page(Fragment host, Class<T> type) {
        // Looks through the host's child fragments, which are the shop's pager pages, for the
        // first one of the requested type.
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Used as a failed assertion, with the type's simple name as its message, when no such
        // page exists.
        throw new AssertionError(type.getSimpleName());
    }

    /** The shop's menu tab. */
    private ExpandableListView menu(DeliveryOrganizationFragment shop) {
        return (ExpandableListView) page(shop, DeliveryOrganizationMenuFragment.class).getView().findViewById(R.id.list);
    }

    /** Opens the category of the shop's menu and returns its product grid once its rows show. */
    private GridView openCategory(DeliveryOrganizationFragment shop, int group) throws Exception {
        ExpandableListView menu = menu(shop);
        // Clicks the group's row directly, passing the adapter's id for that flat position. The
        // group index matches the flat position only while no group above it is expanded.
        menu.performItemClick(menu.getChildAt(group), group, menu.getItemIdAtPosition(group));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Depends on grid() returning null until a products page is visible and has a
                // view, and becomes true once that page's grid has at least one row.
                return null != grid() && grid().getChildCount() > 0;
            }
        });
        // Read again and not reused from the condition, so the caller gets the grid current after
        // the wait.
        return grid();
    }

    /** The product grid of the menu's page shown; null before one shows. */
    private GridView grid() {
        // Goes through shown(), which asserts that the products screen exists. Its child fragments
        // are the category pages, and the one with the user-visible hint is the page shown.
        for (Fragment page : shown(DeliveryOrganizationMenuProducts.NAME).getChildFragmentManager().getFragments()) {
            // The view check skips a visible page whose view has not been created yet, which would
            // otherwise fail the lookup below.
            if (page.getUserVisibleHint() && null != page.getView()) {
                return (GridView) page.getView().findViewById(R.id.gridView);
            }
        }
        return null;
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    private static void click(View row, int id) {
        // The assertion fails the test if the view has no click listener, since performClick
        // returns false in that case.
        assertTrue(row.findViewById(id).performClick());
        // Lets the work the click started finish before the caller reads views or the basket.
        idle();
    }

    private void waitForSync() throws Exception {
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A null basket counts as synced, which covers the case where the last line has
                // been removed and the basket dropped.
                return null == basket() || !basket().needSyncWithServer;
            }
        });
    }

    /** The stand-in's open cart of a caller without identity, as JSON text. */
    private String serverCart() throws Exception {
        // Plain HttpURLConnection against the StandIn server, bypassing the app's own client, so
        // it shows what the server itself holds.
        HttpURLConnection c = (HttpURLConnection) new URL(standIn.server.getBaseUrl() + "/api/v1_01/shop/cart").openConnection();
        // For status 400 and above, getInputStream would throw, so the error body is read instead
        // and its text can still be checked.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void theDeliveryTabListsTheShopsWithTheirKitchens() throws Exception {
        ListView list = openDeliveries();
        // The title is read right after the delivery tab is opened.
        assertEquals("Доставка", title().toString());
        assertEquals("Волжский берег", text(list.getChildAt(0), R.id.title).getText().toString());
        assertEquals("Русская Европейская", text(list.getChildAt(0), R.id.subtitle).getText().toString().trim());
        assertEquals("Пиццерия «Маргарита»", text(list.getChildAt(1), R.id.title).getText().toString());
        assertEquals("Итальянская", text(list.getChildAt(1), R.id.subtitle).getText().toString().trim());
        // The second shop's delivery price is shown in words and not as a sum.
        assertEquals("бесплатно", text(list.getChildAt(1), R.id.delivery_price).getText().toString());
        assertEquals("Суши «Волга»", text(list.getChildAt(2), R.id.title).getText().toString());
        // an empty basket: no sum, and the bag is off
        assertEquals(View.GONE, orderSum().getVisibility());
        // The bag item is looked up in the options menu that Robolectric's shadow holds for the
        // activity.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.shopping_bag).isEnabled());

        // the search panel finds a shop by a word of its name
        EditText search = (EditText) main.findViewById(R.id.search_edit);
        search.setText("суши");
        // A final alias of the list, so the anonymous condition can read it.
        final ListView found = list;
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Footer rows are subtracted so that only shop rows are counted. One row left
                // means the word matched exactly one shop.
                return 1 == found.getAdapter().getCount() - found.getFooterViewsCount();
            }
        });
        // Extra idle so that the filtered rows are laid out before row 0 is read.
        idle();
        assertEquals("Суши «Волга»", text(list.getChildAt(0), R.id.title).getText().toString());
    }

    @Test
    public void aClearedSearchKeepsAllTheShopsOnAPullDown() throws Exception {
        final ListView list = openDeliveries();
        DeliveriesFragment deliveries = shown(DeliveriesFragment.NAME);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) deliveries.getView().findViewById(R.id.swipe_refresh_layout);
        // Shared by the wait before the search and the wait after the pull; it holds once the
        // swipe layout has stopped refreshing.
        final Callable<Boolean> synced = new Callable<Boolean>() {
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        };
        // Waiting here first keeps the initial refresh from changing the count taken next.
        StandIn.waitFor(synced);
        // Shop rows only, without footers; this count is used as the reference for the whole test.
        final int all = list.getAdapter().getCount() - list.getFooterViewsCount();
        EditText search = (EditText) main.findViewById(R.id.search_edit);
        search.setText("шаурма");
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A word that matches no shop leaves zero shop rows.
                return 0 == list.getAdapter().getCount() - list.getFooterViewsCount();
            }
        });
        search.setText("");
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Clearing the text must bring the list back to exactly the count taken before the
                // search.
                return all == list.getAdapter().getCount() - list.getFooterViewsCount();
            }
        });

        // pulled down: the sync's reload lists every shop again
        deliveries.onRefresh();
        StandIn.waitFor(synced);
        // After the refresh the count must be unchanged, so neither the cleared filter nor the
        // reload drops or doubles any shop.
        assertEquals(all, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void theMenusDeliveryItemShowsTheBasketSumAndTheTabsChangeSection() throws Exception {
        // Adds the first product of the second shop's first category to the basket. It is priced
        // at 490 ₽, as the product-screen test shows, and that is the sum this test expects later.
        openCategory(openShop(1), 0).getChildAt(0).findViewById(R.id.order).performClick();
        idle();
        // another tab: the delivery screens go, and with them the sum; the home screen shows
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(0);
        idle();
        // After tab 0 is selected, the content container holds MainFragment with an empty back
        // stack, so the delivery screens are gone.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_root) instanceof ru.cymevo.fragment.MainFragment);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.GONE, orderSum().getVisibility());

        // the menu's delivery item carries the basket's sum and opens the delivery tab
        main.invalidateOptionsMenu();
        idle();
        // The basket still holds the single 490 ₽ pizza, so the title ends with that sum even
        // though the sum view is hidden here.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_item_delivery).getTitle().toString().endsWith("490 ₽"));
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_item_delivery));
        shown(DeliveriesFragment.NAME);
        // The menu item switches the bottom bar to position 3, the same index openDeliveries
        // selects.
        assertEquals(3, ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).getCurrentSelectedPosition());
        assertEquals("490 ₽", orderSum().getText().toString());
        assertEquals(View.VISIBLE, orderSum().getVisibility());
    }

    @Test
    public void aShopShowsItsMenuReviewsAndInfo() throws Exception {
        DeliveryOrganizationFragment shop = openShop(0);
        assertEquals("Волжский берег", title().toString());
        ViewPager tabs = (ViewPager) shop.getView().findViewById(R.id.pager);
        // The pager's three tab titles are read through its adapter, in page order.
        assertEquals("Меню", tabs.getAdapter().getPageTitle(0));
        assertEquals("Отзывы", tabs.getAdapter().getPageTitle(1));
        assertEquals("Информация", tabs.getAdapter().getPageTitle(2));
        ExpandableListView menu = menu(shop);
        // Two groups, so the category indexes 0 and 1 that other tests pass to openCategory are
        // the only valid ones for this shop.
        assertEquals(2, menu.getExpandableListAdapter().getGroupCount());
        assertEquals("Супы", text(menu.getChildAt(0), R.id.title).getText().toString());
        assertEquals("Горячие блюда", text(menu.getChildAt(1), R.id.title).getText().toString());
        View info = shop.getView().findViewById(R.id.layout);
        assertEquals("Кострома, ул. Советская, 10", text(info, R.id.address).getText().toString());
        assertEquals("Домашняя русская кухня с доставкой по центру города.", text(info, R.id.desc).getText().toString());

        // the basket opens only when something is in it
        shadowOf(main).clickMenuItem(R.id.shopping_bag);
        idle();
        // With an empty basket the bag click adds no basket screen, looked up here by its literal
        // tag.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DeliveryBasketFragment"));
    }

    @Test
    public void addingProductsFillsTheBasketAndShowsItsSum() throws Exception {
        // Category 1 is the second group of the first shop's menu.
        GridView grid = openCategory(openShop(0), 1);
        assertEquals("Волжский берег", title().toString());
        View cutlets = grid.getChildAt(0);
        assertEquals("Котлеты по-домашнему с пюре", text(cutlets, R.id.title).getText().toString());
        assertEquals("420 ₽", text(cutlets, R.id.price).getText().toString());

        click(cutlets, R.id.order);
        assertEquals(View.VISIBLE, orderSum().getVisibility());
        assertEquals("420 ₽", orderSum().getText().toString());
        // After the first order click, the row shows a counter of one.
        assertEquals("1", text(cutlets, R.id.order_counter).getText().toString());
        click(cutlets, R.id.order_plus);
        click(grid.getChildAt(1), R.id.order);
        // 2 × 420 = 840 for the cutlets, plus 360 for the second product, gives 1200.
        assertEquals("1200 ₽", orderSum().getText().toString());
        assertEquals(2, basket().basketItems.size());
        assertEquals(2, basket().getItem(basket().basketItems.get(0).getProduct()).quantity_of_product);

        // minus back to nothing takes the line out
        click(grid.getChildAt(1), R.id.order_minus);
        // Taking the single second product to zero removes its 360, leaving 840.
        assertEquals("840 ₽", orderSum().getText().toString());
        assertEquals(1, basket().basketItems.size());
        // With its line gone, the row shows its order button again instead of a counter.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.order).getVisibility());
    }

    @Test
    public void aProductOfAnotherShopAsksToEmptyTheBasket() throws Exception {
        // The first shop's first category; its first product costs 290 ₽.
        GridView grid = openCategory(openShop(0), 0);
        click(grid.getChildAt(0), R.id.order);
        assertEquals("290 ₽", orderSum().getText().toString());
        main.onBackPressed();
        // Two back presses, then an idle, before the second shop is opened through openShop, which
        // selects the delivery tab again.
        main.onBackPressed();
        idle();

        grid = openCategory(openShop(1), 0);
        click(grid.getChildAt(0), R.id.order);
        // The latest dialog Robolectric has recorded is the prompt raised by this order click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("В корзине товары другого заведения. Очистить корзину?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // no: the basket stays as it was
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, basket().basketItems.size());
        // The first shop's product has organization_id 1, and the second shop's product has 2, as
        // checked further on.
        assertEquals(1, basket().basketItems.get(0).getProduct().organization_id);
        // Declining leaves the row's order button showing, so it can be clicked again.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.order).getVisibility());

        // yes: the basket holds the new shop's product alone
        click(grid.getChildAt(0), R.id.order);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, basket().basketItems.size());
        assertEquals(2, basket().basketItems.get(0).getProduct().organization_id);
        // After the basket is cleared, only the single 490 ₽ pizza remains.
        assertEquals("490 ₽", orderSum().getText().toString());
    }

    @Test
    public void theProductScreenPutsTheChosenCountInTheBasket() throws Exception {
        GridView grid = openCategory(openShop(1), 0);
        grid.getChildAt(0).performClick();
        DeliveryProductFragment product = shown(DeliveryProductFragment.NAME);
        View view = product.getView();
        assertEquals("Пицца «Маргарита», 30 см", title().toString());
        assertEquals("Томатный соус, моцарелла, базилик.", text(view, R.id.desc).getText().toString());
        assertEquals("490 ₽", text(view, R.id.price).getText().toString());
        // The product screen starts with a count of one.
        assertEquals("1", text(view, R.id.order_counter).getText().toString());

        // below one the count stays, and ordering is off until plus
        click(view, R.id.order_minus);
        assertEquals("1", text(view, R.id.order_counter).getText().toString());
        // Minus at one keeps the counter at one but disables the order button; a plus enables it
        // again.
        assertFalse(view.findViewById(R.id.order).isEnabled());
        click(view, R.id.order_plus);
        click(view, R.id.order_plus);
        // Two pluses bring the count to three.
        assertTrue(view.findViewById(R.id.order).isEnabled());
        click(view, R.id.order);

        // Ordering closes the product screen.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(DeliveryProductFragment.NAME));
        assertEquals(3, basket().basketItems.get(0).quantity_of_product);
        // 3 × 490 = 1470.
        assertEquals("1470 ₽", orderSum().getText().toString());
    }

    @Test
    public void theMenuShowsTheBasketsCountsOnceTheProductScreenOrTheBasketCloses() throws Exception {
        // The third shop's first category, whose first row is the roll.
        GridView grid = openCategory(openShop(2), 0);
        assertEquals("Ролл «Филадельфия»", text(grid.getChildAt(0), R.id.title).getText().toString());
        grid.getChildAt(0).performClick();
        View product = shown(DeliveryProductFragment.NAME).getView();
        click(product, R.id.order_plus);
        click(product, R.id.order_plus);
        click(product, R.id.order);
        // back on the menu, the row shows the three in the basket, and plus makes them four
        View roll = grid().getChildAt(0);
        assertEquals("3", text(roll, R.id.order_counter).getText().toString());
        // While a count shows, the row's order button is hidden.
        assertEquals(View.GONE, roll.findViewById(R.id.order).getVisibility());
        click(roll, R.id.order_plus);
        // The three from the product screen plus one give four.
        assertEquals(4, basket().basketItems.get(0).quantity_of_product);

        // the basket emptied and closed: the row offers the roll again
        assertTrue(orderSum().performClick());
        ListView lines = (ListView) shown(DeliveryBasketFragment.NAME).getView().findViewById(R.id.list);
        for (int i = 0; i < 4; i++) {
            // Row 0 is clicked each time because it is the only line; four minus clicks take the
            // count from four to zero.
            click(lines.getChildAt(0), R.id.order_minus);
        }
        // Back closes the basket, and grid() is read again for the menu's row as it is after the
        // basket has closed.
        main.onBackPressed();
        idle();
        roll = grid().getChildAt(0);
        assertEquals(View.VISIBLE, roll.findViewById(R.id.order).getVisibility());
        assertEquals(View.GONE, roll.findViewById(R.id.order_counter).getVisibility());
    }

    @Test
    public void theMenuDropsTheCountOfALineTheBasketTookOutAfterTheProductScreen() throws Exception {
        GridView grid = openCategory(openShop(2), 0);
        grid.getChildAt(0).performClick();
        // Ordering right away puts one roll in the basket, at the screen's starting count.
        click(shown(DeliveryProductFragment.NAME).getView(), R.id.order);
        assertEquals("1", text(grid().getChildAt(0), R.id.order_counter).getText().toString());

        // the line taken out in the basket: the row offers the roll again
        assertTrue(orderSum().performClick());
        ListView lines = (ListView) shown(DeliveryBasketFragment.NAME).getView().findViewById(R.id.list);
        // One minus on a count of one takes the line out.
        click(lines.getChildAt(0), R.id.order_minus);
        main.onBackPressed();
        idle();
        // The menu row, read again after the basket has closed, must not keep the old count of
        // one.
        assertEquals(View.VISIBLE, grid().getChildAt(0).findViewById(R.id.order).getVisibility());
    }

    @Test
    public void theBasketEditsCounts() throws Exception {
        GridView grid = openCategory(openShop(1), 0);
        click(grid.getChildAt(0), R.id.order);
        // The second shop's first two products cost 490 and 590, so 490 + 590 = 1080.
        click(grid.getChildAt(1), R.id.order);
        assertTrue(orderSum().performClick());
        DeliveryBasketFragment basketScreen = shown(DeliveryBasketFragment.NAME);
        assertEquals("Корзина", title().toString());
        View view = basketScreen.getView();
        ListView lines = (ListView) view.findViewById(R.id.list);
        // One row per basket line, two here.
        assertEquals(2, lines.getChildCount());
        assertEquals("1080 ₽", text(view, R.id.sum).getText().toString());

        click(lines.getChildAt(0), R.id.order_plus);
        assertEquals("2", text(lines.getChildAt(0), R.id.order_counter).getText().toString());
        // A plus on the 490 line gives 2 × 490 + 590 = 1570, and the sum view over the activity
        // shows the same.
        assertEquals("1570 ₽", text(view, R.id.sum).getText().toString());
        assertEquals("1570 ₽", orderSum().getText().toString());
        click(lines.getChildAt(1), R.id.order_minus);
        // The second line stays in the list with a count of zero, and its 590 comes off: 1570 −
        // 590 = 980.
        assertEquals("0", text(lines.getChildAt(1), R.id.order_counter).getText().toString());
        assertEquals("980 ₽", text(view, R.id.sum).getText().toString());
        click(lines.getChildAt(0), R.id.order_minus);
        // Two minus clicks take the 490 line from two to zero.
        click(lines.getChildAt(0), R.id.order_minus);
        // nothing left: the order button is off
        assertEquals("0", text(view, R.id.sum).getText().toString());
        // With a zero sum the basket's order button is disabled.
        assertFalse(view.findViewById(R.id.order).isEnabled());
    }

    @Test
    public void anOrderNeedsANameAndReachesTheServer() throws Exception {
        GridView grid = openCategory(openShop(1), 0);
        click(grid.getChildAt(0), R.id.order);
        // Two pizzas, so the order total is 2 × 490 = 980.
        click(grid.getChildAt(0), R.id.order_plus);
        assertTrue(orderSum().performClick());
        click(shown(DeliveryBasketFragment.NAME).getView(), R.id.order);
        View form = shown(OrderFragment.NAME).getView();
        assertEquals("Оформление заказа", title().toString());

        ((EditText) form.findViewById(R.id.phone)).setText("+7 910 555-01-01");
        ((EditText) form.findViewById(R.id.address)).setText("Кострома, ул. Ленина, 1");
        // The name is still empty, so the form refuses and shows the snackbar message checked
        // next.
        click(form, R.id.order);
        assertEquals("Заполните имя, телефон и адрес доставки", StandIn.snackbar(main));
        // No order line is logged by the server, so the refused form sent nothing.
        assertFalse(standIn.logged("order "));

        ((EditText) form.findViewById(R.id.name)).setText("Иван");
        click(form, R.id.order);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Finished once the finish screen's fragment can be found by its tag.
                return null != main.getSupportFragmentManager().findFragmentByTag(OrderFinishFragment.NAME);
            }
        });
        // The server's log names the order number, the customer's name and the total of 980.
        assertTrue(standIn.logged("order 24-0001 for Иван, total 980"));
        View finish = shown(OrderFinishFragment.NAME).getView();
        assertEquals("Заказ № 24-0001 принят", text(finish, R.id.title).getText().toString());
        // the shop's phone, to call
        String phone = ((TextView) ((ViewGroup) finish.findViewById(R.id.linear)).getChildAt(2)).getText().toString();
        assertTrue(phone, phone.contains("42-15-15"));
        // After a successful order the basket is empty and the sum view is hidden.
        assertTrue(basket().isEmpty());
        assertEquals(View.GONE, orderSum().getVisibility());
        // the shop's screen is under the finish screen, the form and the basket are gone
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(DeliveryOrganizationFragment.NAME));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(OrderFragment.NAME));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(DeliveryBasketFragment.NAME));
    }

    @Test
    public void anOrderTheServerDoesNotTakeKeepsTheBasket() throws Exception {
        // The same basket of two pizzas as in the successful order test.
        GridView grid = openCategory(openShop(1), 0);
        click(grid.getChildAt(0), R.id.order);
        click(grid.getChildAt(0), R.id.order_plus);
        assertTrue(orderSum().performClick());
        click(shown(DeliveryBasketFragment.NAME).getView(), R.id.order);
        View form = shown(OrderFragment.NAME).getView();
        ((EditText) form.findViewById(R.id.name)).setText("Иван");
        ((EditText) form.findViewById(R.id.phone)).setText("+7 910 555-01-01");
        ((EditText) form.findViewById(R.id.address)).setText("Кострома, ул. Ленина, 1");
        // the server cannot be reached
        System.setProperty(ru.cymevo.network.HttpClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        // The order is sent after the server property has been set, and the click is expected to
        // end in the error dialog.
        click(form, R.id.order);
        assertEquals("Не удалось отправить заказ. Попробуйте ещё раз.", StandIn.dialogMessage());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button closes the dialog and returns to the shop.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // back at the shop, with the basket as it was, to be sent again
        assertEquals("Пиццерия «Маргарита»", title().toString());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(OrderFinishFragment.NAME));
        assertEquals(2, basket().basketItems.get(0).quantity_of_product);
        // The basket keeps its two pizzas and is still marked as needing a sync, so it can be sent
        // again.
        assertTrue(basket().needSyncWithServer);
    }

    @Test
    public void anOrderBelowTheShopsMinimumIsRefused() throws Exception {
        // the first shop takes orders from 700 ₽
        GridView grid = openCategory(openShop(0), 0);
        // One 290 ₽ product is below the 700 ₽ minimum.
        click(grid.getChildAt(0), R.id.order);
        assertTrue(orderSum().performClick());
        click(shown(DeliveryBasketFragment.NAME).getView(), R.id.order);
        View form = shown(OrderFragment.NAME).getView();
        ((EditText) form.findViewById(R.id.name)).setText("Иван");
        ((EditText) form.findViewById(R.id.phone)).setText("+7 910 555-01-01");
        ((EditText) form.findViewById(R.id.address)).setText("Кострома, ул. Ленина, 1");
        click(form, R.id.order);
        assertEquals("Минимальная сумма заказа — 700 ₽", StandIn.snackbar(main));
        // The refusal comes before any order reaches the server, and the order button stays
        // enabled for another try.
        assertFalse(standIn.logged("order "));
        assertTrue(form.findViewById(R.id.order).isEnabled());
    }

    @Test
    public void aPriceOfMillionsShowsAllItsDigits() {
        // 1250000 is shown with all its digits, followed by a space and the ruble sign.
        assertEquals("1250000 \u20bd", TextFormatter.getPriceString(application, 1250000f, null));
    }

    @Test
    public void theBasketIsKeptOnTheServerAndDroppedWhenEmptied() throws Exception {
        GridView grid = openCategory(openShop(2), 0);
        // Adding the roll marks the basket for sync, so waitForSync waits for the server's reply.
        click(grid.getChildAt(0), R.id.order);
        waitForSync();
        // The server's cart now has the roll, product 9; the cart text is given as the message so
        // a failure shows what was returned.
        assertTrue(serverCart(), serverCart().contains("\"product_id\":9"));
        // A positive server id means the server has assigned this basket an id.
        assertTrue(basket().cms_basket_id > 0);
        // Kept so that the end of the test can tell the dropped basket from any new one.
        final long basketId = basket().id;
        assertEquals(basket().cms_basket_id,
                DbBasketHelper.getLastBasket(application.getDbHelper().getReadableDatabase()).cms_basket_id);

        // a count changed is kept here; the server hears of it with the next new line or the order
        click(grid.getChildAt(0), R.id.order_plus);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Basket saved = DbBasketHelper.getLastBasket(application.getDbHelper().getReadableDatabase());
                // The plus is only saved locally, so this waits for the database to show the count
                // of two.
                return 2 == saved.basketItems.get(0).quantity_of_product;
            }
        });

        // minus to nothing: the server's cart empties and the basket is gone here too
        click(grid.getChildAt(0), R.id.order_minus);
        // Two minus clicks take the count from two to zero.
        click(grid.getChildAt(0), R.id.order_minus);
        waitForSync();
        // The emptied basket is dropped from GlobalContext, so basket() returns null.
        assertNull(basket());
        assertFalse(serverCart(), serverCart().contains("product_id"));
        Basket last = DbBasketHelper.getLastBasket(application.getDbHelper().getReadableDatabase());
        // The database has no saved basket, or only one with a different id, so the emptied basket
        // is gone there too.
        assertTrue(null == last || last.id != basketId);
    }
}
