/*
 * Robolectric tests of a delivery shop's reviews tab: listing the reviews, writing one behind the
 * sign-in prompt, and the offline error view with its refresh button. setUp starts the server,
 * stores a returning user with interests "1" and replays the app's start through
 * StandIn.startMain. openReviews selects the delivery tab, waits for the shop list, taps one shop
 * and finds the reviews page among the shop screen's child fragments. tearDown stops the server
 * and resets the push id and login.
 */
package ru.cymevo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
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

import java.util.concurrent.Callable;

import ru.cymevo.fragment.AddRatingFragment;
import ru.cymevo.fragment.DeliveriesFragment;
import ru.cymevo.fragment.DeliveryOrganizationFragment;
import ru.cymevo.fragment.DeliveryOrganizationReviewsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;
import static ru.cymevo.StandIn.tapStars;
import static ru.cymevo.StandIn.loaded;

/**
 * A delivery shop's reviews tab: reading the reviews and writing one.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopReviewsTest {

    private StandIn standIn;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // The preferences are committed before startMain so the app treats this run as a later
        // one.
        StandIn.returningUser("1");
        // No intent, so the plain start is replayed.
        main = StandIn.startMain(null).get();
        idle();
    }

    @After
    public void tearDown() {
        standIn.stop();
        // Without this the next test's server would meet a device and login it never issued.
        StandIn.forgetDeviceAndUser();
    }

    /** Opens the shop from the delivery tab and returns its reviews tab. */
    private DeliveryOrganizationReviewsFragment openReviews(int shop) throws Exception {
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        idle();
        // The deliveries fragment exists only after the tab selection above has been idled.
        final ListView shops = (ListView) main.getSupportFragmentManager().findFragmentByTag(DeliveriesFragment.NAME)
                .getView().findViewById(R.id.list);
        // Three laid-out rows guarantee that the indexes 0 and 1 used by the tests exist.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shops.getChildCount() >= 3;
            }
        });
        // The same index serves as child view, position and id.
        shops.performItemClick(shops.getChildAt(shop), shop, shop);
        idle();
        // The reviews page is a child fragment of the shop screen, so it is searched there and not
        // in the activity's manager.
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag(DeliveryOrganizationFragment.NAME)
                .getChildFragmentManager().getFragments()) {
            if (f instanceof DeliveryOrganizationReviewsFragment) {
                return (DeliveryOrganizationReviewsFragment) f;
            }
        }
        // Reached only when no child fragment is a DeliveryOrganizationReviewsFragment.
        throw new AssertionError("no reviews tab");
    }

    @Test
    public void aSignedInUserPostsAShopReviewThatIsThenListed() throws Exception {
        ListView list = loaded(openReviews(1));
        // Counts reviews only: headers and footers are subtracted from the adapter count.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("Заказываем каждую пятницу, ни разу не опоздали.",
                ((TextView) list.getChildAt(1).findViewById(R.id.desc)).getText().toString());

        // "write a review" asks a signed-out user to sign in, then opens the form
        assertTrue(list.getChildAt(0).findViewById(R.id.add_review).performClick());
        idle();
        // The sign-in prompt appears first because setUp stored no login.
        assertTrue(main.findViewById(R.id.button_login_ok).performClick());
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != main.getSupportFragmentManager().findFragmentByTag(AddRatingFragment.NAME);
            }
        });
        idle();
        View form = main.getSupportFragmentManager().findFragmentByTag(AddRatingFragment.NAME).getView();
        assertEquals("Отзыв о заведении", main.getSupportActionBar().getTitle().toString());
        assertEquals("Пиццерия «Маргарита»",
                ((TextView) form.findViewById(R.id.add_rating_rating_target_name)).getText().toString());
        // no stars yet: no sending
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_ok).isEnabled());

        // A tap at 99% of the content width, which here gives the full five stars asserted later.
        tapStars((RatingBar) form.findViewById(R.id.add_rating_rating_rating), 0.99f);
        ((EditText) form.findViewById(R.id.add_rating_rating_note)).setText("Тонкое тесто, привезли горячей.");
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_ok).isEnabled());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ok));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null == main.getSupportFragmentManager().findFragmentByTag(AddRatingFragment.NAME);
            }
        });

        assertEquals("Спасибо за отзыв!", StandIn.snackbar(main));

        // the shop, opened again, lists it first
        main.onBackPressed();
        idle();
        list = loaded(openReviews(1));
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The new review is at child 1, first after the header.
        View row = list.getChildAt(1);
        assertEquals("Тонкое тесто, привезли горячей.", ((TextView) row.findViewById(R.id.desc)).getText().toString());
        assertEquals(5f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0f);
    }

    @Test
    public void offlineTheReviewsTabSaysSoAndRefreshesOnceBackOnline() throws Exception {
        // The active network and its info are saved so that the same network can be restored
        // later.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = connectivity.getActiveNetwork();
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(wifi);
        // With no networks the app sees itself as offline from the first load.
        shadowOf(connectivity).clearAllNetworks();
        final View view = openReviews(0).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.content_error_view).getVisibility());
        assertEquals("Нет подключения к интернету", ((TextView) view.findViewById(R.id.error_text)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.content_list_view).getVisibility());

        // Connectivity comes back, but the page refreshes only on the button.
        shadowOf(connectivity).addNetwork(wifi, wifiInfo);
        assertTrue(view.findViewById(R.id.refresh_error_btn).performClick());
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return View.VISIBLE == view.findViewById(R.id.content_list_view).getVisibility();
            }
        });
        // Success also hides the error view again.
        assertEquals(View.GONE, view.findViewById(R.id.content_error_view).getVisibility());
    }
}
