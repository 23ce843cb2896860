/*
 * Robolectric tests of the bottom bar's profile screen. They cover the name lines, the avatar and
 * its edit menu, a gallery pick that uploads or deletes the picture, and the lists of the user's
 * own posts, comments and reviews, all checked against the server each StandIn starts. setUp
 * stores the returning-user preferences, and most tests also commit a login before openProfile
 * replays MainActivity's start through SplashScreen's result and taps the profile item. Helpers
 * read views, drive popups by item title and poll the main looper with waitFor until asynchronous
 * loading shows on screen. tearDown drains the AsyncTask pool before it stops the server and
 * resets the push id and login.
 */
package ru.cymevo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import ru.cymevo.adapter.PostsAdapter;
import ru.cymevo.adapter.RatingsAdapter;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.fragment.SettingsFragment;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile section from the bottom bar: the name and avatar, changing and deleting the avatar,
 * and the user's own discussions, comments and reviews, played against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Created per test in setUp. Its server's base URL also builds the avatar URL of the seeded
     * login.
     */
    private StandIn standIn;
    /**
     * The test's application. shadowOf on it gives the latest popup window.
     */
    private _Application application;
    /**
     * Set by openProfile once SplashScreen has handed back its result.
     */
    private MainActivity main;
    /**
     * Root view of the SettingsFragment. Tests reassign it after each navigation that rebuilds the
     * profile, because nameLine, avatar, editMenu and openRow all search under it.
     */
    private View profile;

    @Before
    public void setUp() throws Exception {
        // The constructor sets HttpClient.SERVER_PROPERTY to the new server's base URL, so it has
        // to run before any activity starts loading.
        standIn = new StandIn();
        // The cast relies on Robolectric creating the app's own _Application class for this test.
        application = (_Application) RuntimeEnvironment.getApplication();
        // a returning user who has chosen the interests
        Config.getSharedPreferences(application).edit().putBoolean("intro_shown", true).putString("usp", "").commit();
    }

    /**
     * The order matters. Background tasks must finish while the server still answers, and stop()
     * clears the server property only afterwards.
     */
    @After
    public void tearDown() throws Exception {
        // what the screens still load ends on this test's stand-in
        StandIn.waitForBackgroundWork();
        standIn.stop();
        // Resets the push id and the login so the next test's server meets an unknown device and a
        // signed-out user.
        GlobalContext.deletePushId();
        GlobalContext.setSocialNetAuthData(new SocialNetworkAuthData());
    }

    /** Anna signed in by phone on an earlier run; the sign-in stored her name and picture. */
    private void annaSignedInBefore() {
        // The network id given to the constructor is recorded in the login. userId and baseUserId
        // both name seed user 1001, whose token the server accepts.
        SocialNetworkAuthData anna = new SocialNetworkAuthData(4);
        anna.userId = "1001";
        anna.baseUserId = "1001";
        anna.apiAccessToken = "seed-token-1001";
        anna.socialNetworkUserName = "Анна Смирнова";
        // Built from this run's server URL so the avatar download reaches the same server that
        // later serves and replaces the avatar.
        anna.userpicUrl = standIn.server.getBaseUrl() + "/pictures/user-anna.png";
        // Committed before openProfile so that the app starts already signed in and shows this
        // name and picture.
        UserAuthorizationHelper.commitUserAuthorization(anna);
    }

    /** Starts the app and taps "Профиль" in the bottom bar. */
    private void openProfile() throws Exception {
        // setup() runs MainActivity through create, start and resume. During that it asks for
        // SplashScreen for a result instead of showing content.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent startIntent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, startIntent).setup().get();
        // SplashScreen loads the start data in the background. Polling isFinishing lets its loads
        // end and its result be set.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        // Hands the splash's result code back the way the framework would. Only after this is the
        // main screen's content in place.
        shadowOf(controller.get()).receiveResult(startIntent, shadowOf(splash).getResultCode(), null);
        main = controller.get();
        // Index 4 is the fifth bar item, the profile ("Профиль" per the title check in the first
        // test).
        tab(4).performClick();
        // Runs the fragment transaction the click posted, so that findFragmentByTag finds the
        // SettingsFragment.
        idle();
        profile = main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.NAME).getView();
    }

    /**
     * The bar's items are the children of its item container, in bar order.
     */
    private View tab(int position) {
        return ((ViewGroup) main.getBottomNavigationBar().findViewById(R.id.bottom_navigation_bar_item_container))
                .getChildAt(position);
    }

    private Drawable tabIcon() {
        return ((ImageView) tab(4).findViewById(R.id.shifting_bottom_navigation_icon)).getDrawable();
    }

    /** The profile item shows its own icon, not a picture. */
    private boolean showsOwnIcon() {
        // Compares pixels with a fresh decode of ic_navigation_profile, so any BitmapDrawable
        // holding that image counts as the icon. A loaded avatar or a drawable that is not a
        // bitmap gives false.
        Drawable icon = tabIcon();
        return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap()
                .sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_navigation_profile));
    }

    private ImageView avatar() {
        return (ImageView) profile.findViewById(R.id.item_avatar);
    }

    /**
     * Runs only what is already due on the main looper. Work on background threads needs waitFor
     * instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        StandIn.waitFor(condition);
    }

    private String nameLine(int id) {
        TextView line = (TextView) profile.findViewById(id);
        // Returns null for a hidden line, which keeps a hidden line apart from a visible but empty
        // one.
        return View.VISIBLE == line.getVisibility() ? line.getText().toString() : null;
    }

    private String snackbar() {
        // Runs pending main-looper tasks first so that a snackbar posted just before is attached.
        // Returns null when no snackbar view exists.
        idle();
        TextView text = (TextView) main.findViewById(R.id.snackbar_text);
        return null != text ? text.getText().toString() : null;
    }

    /** The avatar the stand-in keeps for the signed-in user. */
    private static String serverAvatar() throws Exception {
        HttpClient.Result result = HttpClient.execute("http://api.cityservice.example/api/v1_01/mobile-users/avatar",
                20000, true, new JsonObjectParser());
        // rc 0 must hold before the avatar field is read. An empty string there means no avatar,
        // as the deletion step asserts.
        assertEquals(0, result.rc);
        return ((JSONObject) result.parseData).getString("avatar");
    }

    /** The items of the popup shown last. */
    private ListView popupItems() {
        // Idles first so a popup shown by the last click exists. getLatestPopupWindow then gives
        // it, and findList returns the first ListView inside it.
        idle();
        PopupWindow popup = shadowOf(application).getLatestPopupWindow();
        return StandIn.findList(popup.getContentView());
    }

    private static ArrayList<String> titles(ListView items) {
        ArrayList<String> titles = new ArrayList<String>();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles come from each item's toString(), in adapter order. Tests compare them joined
            // as "[a, b]".
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }

    /** "Изменить фото": the titles the menu offers. */
    private ListView editMenu() {
        // The items on offer depend on the current avatar: one load item without one, or load-new
        // plus delete with one.
        profile.findViewById(R.id.edit_avatar).performClick();
        return popupItems();
    }

    private static void tap(ListView items, String title) {
        int position = titles(items).indexOf(title);
        // The title doubles as the failure message when the menu lacks that item.
        assertTrue(title, position >= 0);
        // No row view is passed; the position and the adapter's id for it are enough to fire the
        // list's item-click listener.
        items.performItemClick(null, position, items.getAdapter().getItemId(position));
    }

    /** From the avatar menu's load item: the gallery opens; the picked photo or a cancel comes back. */
    private File pickFromGallery(ListView menu, String item, boolean cancel) throws Exception {
        // A 40×40 single-colour PNG in a temp file, returned even when the pick is cancelled.
        File photo = StandIn.pngFile("avatar", 40, 40);

        tap(menu, item);
        idle();
        // the camera / gallery popup
        tap(popupItems(), "Галерея");
        idle();
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // The app asks through a chooser intent, so the result goes back to that same intent.
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        if (cancel) {
            // A cancel returns no data intent at all.
            shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        } else {
            // The picked image comes back as a file Uri in the result's data.
            shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        }
        return photo;
    }

    @Test
    public void theProfileShowsTheNameAndThePictureWhichIsChangedAndDeleted() throws Exception {
        annaSignedInBefore();
        openProfile();
        assertEquals("Профиль", main.getSupportActionBar().getTitle());
        // The stored name "Анна Смирнова" is split on the space into the first two lines, and the
        // third line stays hidden.
        assertEquals("Анна", nameLine(R.id.name1));
        assertEquals("Смирнова", nameLine(R.id.name2));
        assertNull(nameLine(R.id.name3));
        // the letter tile until her picture comes
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return avatar().getDrawable() instanceof BitmapDrawable;
            }
        });
        // the profile item of the bottom bar shows it too
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !showsOwnIcon();
            }
        });

        // a new picture from the gallery
        ListView menu = editMenu();
        assertEquals("[Загрузить новое фото, Удалить фото]", titles(menu).toString());
        // Kept by reference: a new drawable object after the pick shows that the upload finished
        // and the view was updated.
        final Drawable before = avatar().getDrawable();
        pickFromGallery(menu, "Загрузить новое фото", false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return avatar().getDrawable() != before;
            }
        });
        // Read straight from the server, not from the screen, to prove the upload reached it.
        final String uploaded = serverAvatar();
        assertTrue(uploaded, uploaded.contains("/uploads/"));
        // the gallery gave no file name: the picture went up as its time and ".jpg"
        assertTrue(uploaded, uploaded.endsWith(".jpg"));
        // The stored login follows the server: its userpicUrl equals the uploaded URL.
        assertEquals(uploaded, GlobalContext.getSocialNetAuthData().userpicUrl);

        // deleted: gone here and on the server, and the bar's item shows its own icon again
        tap(editMenu(), "Удалить фото");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !(avatar().getDrawable() instanceof BitmapDrawable) && showsOwnIcon();
            }
        });
        // After deletion the server reports an empty avatar and the stored login an empty URL, not
        // null.
        assertEquals("", serverAvatar());
        assertEquals("", GlobalContext.getSocialNetAuthData().userpicUrl);

        // the menu follows each change at once
        menu = editMenu();
        // With no avatar, only the plain load item remains.
        assertEquals("[Загрузить фото]", titles(menu).toString());
        final Drawable deleted = avatar().getDrawable();
        pickFromGallery(menu, "Загрузить фото", false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return avatar().getDrawable() != deleted;
            }
        });
        assertEquals("[Загрузить новое фото, Удалить фото]", titles(editMenu()).toString());
    }

    /** The ids a list shows, once it shows the expected ones. */
    private static ArrayList<Long> shown(final ListView list, final String expected) throws Exception {
        final ArrayList<Long> ids = new ArrayList<Long>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ids.clear();
                ListAdapter adapter = list.getAdapter();
                for (int i = 0; null != adapter && i < adapter.getCount(); i++) {
                    if (adapter instanceof PostsAdapter) {
                        if (adapter.isEnabled(i)) {
                            ids.add(((PostsAdapter) adapter).getPostItem(i).id);
                        }
                    } else if (adapter instanceof RatingsAdapter) {
                        if (i < ((RatingsAdapter) adapter).getRatingsCount()) {
                            ids.add(((RatingsAdapter) adapter).getRatingItem(i).id);
                        }
                    } else {
                        ids.add(adapter.getItemId(i));
                    }
                }
                return expected.equals(ids.toString());
            }
        });
        return ids;
    }

    /** Taps the profile's row and returns the list of the screen it opens. */
    private ListView openRow(int title, String tag) {
        // The string resource id doubles as the row's view id. The assertion checks that its label
        // shows that string.
        TextView row = (TextView) profile.findViewById(title).findViewById(R.id.item_title);
        assertEquals(main.getString(title), row.getText().toString());
        profile.findViewById(title).performClick();
        idle();
        // Each opened screen's fragment is found by its tag and its list by R.id.list.
        return (ListView) main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list);
    }

    @Test
    public void myDiscussionsCommentsAndReviewsListOnlyTheUsersOwn() throws Exception {
        annaSignedInBefore();
        openProfile();
        // Anna wrote the posts 4 and 1, newest first
        shown(openRow(R.string.setting_my_discussions, "PostsFragment"), "[4, 1]");
        // Back returns to the profile, which is then fetched again because openRow searches under
        // profile.
        main.onBackPressed();
        idle();
        profile = main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.NAME).getView();
        // her one comment, on post 1
        shown(openRow(R.string.setting_my_comments, "CommentsFragment"), "[2]");
        main.onBackPressed();
        idle();
        profile = main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.NAME).getView();
        // her reviews of the café and the pharmacy
        shown(openRow(R.string.setting_my_reviews, "PostsFragment"), "[1, 4]");
    }

    @Test
    public void aNewUserIsOfferedOnlyToLoadAPictureACancelledPickSendsNothingAndAPickedOneAsksSignInFirstAndHeHasNoReviews() throws Exception {
        // No stored login, so the profile opens for a signed-out user.
        openProfile();
        // no name, the letter tile
        assertNull(nameLine(R.id.name1));
        // A letter tile rather than a bitmap stands in place of an avatar.
        assertFalse(avatar().getDrawable() instanceof BitmapDrawable);
        ListView menu = editMenu();
        assertEquals("[Загрузить фото]", titles(menu).toString());

        // the gallery closed without a photo: no sign-in, nothing sent
        pickFromGallery(menu, "Загрузить фото", true);
        idle();
        // Without the login button the sign-in screen never opened, so a cancel asks for nothing.
        assertNull(main.findViewById(R.id.button_login_vk));
        assertFalse(UserAuthorizationHelper.isAuthorized());

        // A real pick from a signed-out user brings up the sign-in screen before any upload.
        pickFromGallery(editMenu(), "Загрузить фото", false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != main.findViewById(R.id.button_login_vk);
            }
        });
        main.findViewById(R.id.button_login_vk).performClick();
        // Polls the stored login, because the upload finishes only after sign-in and gives its URL
        // there.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String url = GlobalContext.getSocialNetAuthData().userpicUrl;
                return null != url && url.contains("/uploads/");
            }
        });
        assertEquals(serverAvatar(), GlobalContext.getSocialNetAuthData().userpicUrl);

        // the profile opened again shows the new user's name, and the picture can be replaced or deleted
        tab(0).performClick();
        idle();
        tab(4).performClick();
        idle();
        profile = main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.NAME).getView();
        // A user with no stored name shows the word "Пользователь" with the user id on the second
        // line.
        assertEquals("Пользователь", nameLine(R.id.name1));
        assertEquals(GlobalContext.getUserId(), nameLine(R.id.name2));
        assertEquals("[Загрузить новое фото, Удалить фото]", titles(editMenu()).toString());

        // he has written no review: his reviews list none once they are loaded
        ListView reviews = openRow(R.string.setting_my_reviews, "PostsFragment");
        // The refresh indicator tells when loading ends. shown(reviews, "[]") alone could pass
        // before anything has loaded.
        final SwipeRefreshLayout loading = (SwipeRefreshLayout) main.getSupportFragmentManager()
                .findFragmentByTag("PostsFragment").getView().findViewById(R.id.swipe_refresh_layout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !loading.isRefreshing();
            }
        });
        shown(reviews, "[]");
    }

    @Test
    public void aPictureTheServerDidNotTakeIsReportedAndNothingChanges() throws Exception {
        annaSignedInBefore();
        openProfile();
        // The URL before the failed upload, compared against both the login and the server
        // afterwards.
        final String before = GlobalContext.getSocialNetAuthData().userpicUrl;
        // Points HttpClient at a local port that this test's server does not use, so the upload
        // cannot reach it.
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        pickFromGallery(editMenu(), "Загрузить новое фото", false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Не удалось изменить фото".equals(snackbar());
            }
        });
        assertEquals(before, GlobalContext.getSocialNetAuthData().userpicUrl);
        // Restored so that serverAvatar reaches the real server and can confirm nothing changed
        // there.
        System.setProperty(HttpClient.SERVER_PROPERTY, standIn.server.getBaseUrl());
        assertEquals(before, serverAvatar());
    }
}
