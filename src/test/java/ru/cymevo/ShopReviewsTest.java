package ru.cymevo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.fragment.AddRatingFragment;
import ru.cymevo.fragment.DeliveriesFragment;
import ru.cymevo.fragment.DeliveryOrganizationFragment;
import ru.cymevo.fragment.DeliveryOrganizationReviewsFragment;
import ru.cymevo.utils.GlobalContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        _Application application = (_Application) RuntimeEnvironment.getApplication();
        Config.getSharedPreferences(application).edit().putBoolean("intro_shown", true).putString("usp", "1").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent startIntent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, startIntent).setup().get();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        shadowOf(controller.get()).receiveResult(startIntent, shadowOf(splash).getResultCode(), null);
        idle();
        main = controller.get();
    }

    @After
    public void tearDown() {
        standIn.stop();
        GlobalContext.deletePushId();
        GlobalContext.setSocialNetAuthData(new SocialNetworkAuthData());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the shop from the delivery tab and returns its reviews tab. */
    private DeliveryOrganizationReviewsFragment openReviews(int shop) throws Exception {
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        idle();
        final ListView shops = (ListView) main.getSupportFragmentManager().findFragmentByTag(DeliveriesFragment.NAME)
                .getView().findViewById(R.id.list);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shops.getChildCount() >= 3;
            }
        });
        shops.performItemClick(shops.getChildAt(shop), shop, shop);
        idle();
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag(DeliveryOrganizationFragment.NAME)
                .getChildFragmentManager().getFragments()) {
            if (f instanceof DeliveryOrganizationReviewsFragment) {
                return (DeliveryOrganizationReviewsFragment) f;
            }
        }
        throw new AssertionError("no reviews tab");
    }

    /** The reviews tab's list, once its loading is over. */
    private static ListView loaded(DeliveryOrganizationReviewsFragment page) throws Exception {
        final View view = page.getView();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return View.GONE == view.findViewById(R.id.progress).getVisibility();
            }
        });
        idle();
        return (ListView) view.findViewById(R.id.list);
    }

    /** The text of the snackbar the activity shows last. */
    private String snackbar() {
        idle();
        TextView found = find(main.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return null != found ? found.getText().toString() : null;
    }

    private static TextView find(View view, int id) {
        TextView found = null;
        if (view.getId() == id && view instanceof TextView) {
            found = (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView child = find(((ViewGroup) view).getChildAt(i), id);
                if (null != child) {
                    found = child;
                }
            }
        }
        return found;
    }

    /** A tap on the rating bar at the given share of its width, as a finger would. */
    private static void tapStars(RatingBar bar, float share) {
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void aSignedInUserPostsAShopReviewThatIsThenListed() throws Exception {
        ListView list = loaded(openReviews(1));
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("Заказываем каждую пятницу, ни разу не опоздали.",
                ((TextView) list.getChildAt(1).findViewById(R.id.desc)).getText().toString());

        // "write a review" asks a signed-out user to sign in, then opens the form
        assertTrue(list.getChildAt(0).findViewById(R.id.add_review).performClick());
        idle();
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

        tapStars((RatingBar) form.findViewById(R.id.add_rating_rating_rating), 0.99f);
        ((EditText) form.findViewById(R.id.add_rating_rating_note)).setText("Тонкое тесто, привезли горячей.");
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_ok).isEnabled());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ok));
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null == main.getSupportFragmentManager().findFragmentByTag(AddRatingFragment.NAME);
            }
        });

        assertEquals("Спасибо за отзыв!", snackbar());

        // the shop, opened again, lists it first
        main.onBackPressed();
        idle();
        list = loaded(openReviews(1));
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        View row = list.getChildAt(1);
        assertEquals("Тонкое тесто, привезли горячей.", ((TextView) row.findViewById(R.id.desc)).getText().toString());
        assertEquals(5f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0f);
    }

    @Test
    public void offlineTheReviewsTabSaysSoAndRefreshesOnceBackOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = connectivity.getActiveNetwork();
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(wifi);
        shadowOf(connectivity).clearAllNetworks();
        final View view = openReviews(0).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.content_error_view).getVisibility());
        assertEquals("Нет подключения к интернету", ((TextView) view.findViewById(R.id.error_text)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.content_list_view).getVisibility());

        shadowOf(connectivity).addNetwork(wifi, wifiInfo);
        assertTrue(view.findViewById(R.id.refresh_error_btn).performClick());
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return View.VISIBLE == view.findViewById(R.id.content_list_view).getVisibility();
            }
        });
        assertEquals(View.GONE, view.findViewById(R.id.content_error_view).getVisibility());
    }
}
