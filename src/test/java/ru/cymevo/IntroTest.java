/*
 * Plays the first start in Robolectric. startIntro builds MainActivity, takes the intent it
 * started for a result and builds IntroActivity from it, puts the migration dialog off, then waits
 * until the options stored from the start data allow phone sign-in. Tests then click through the
 * notifications and sign-in pages and the phone screens, polling with waitFor, which moves the
 * main looper clock 100 ms a round so delayed steps run. Results are checked in the shared
 * preferences, the database, the intro's activity result and the server's log. tearDown waits out
 * background work before closing the intro and stopping the server.
 */
package ru.cymevo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbOptionsHelper;
import ru.cymevo.database.DbUserAuthorizationHelper;
import ru.cymevo.fragment.InternalBrowser;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;

/**
 * The first run: the intro with its migration dialog, notifications page and sign-in page, and
 * the sign-in by a social network or by phone from there.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * One server per test, stopped in tearDown.
     */
    private StandIn standIn;
    /**
     * Its database helper and preferences hold what the tests check.
     */
    private _Application application;
    /**
     * The first MainActivity; it starts the intro for a result and later receives that result.
     */
    private ActivityController<MainActivity> main;
    /**
     * The intent MainActivity sent, reused to build further intros and to hand the result back.
     */
    private Intent introIntent;
    /**
     * Kept so tearDown can close the intro; null until startIntro runs.
     */
    private ActivityController<IntroActivity> introController;
    private IntroActivity intro;

    @Before
    public void setUp() throws Exception {
        // Built before any activity, so the intro's start data loads from this test's server.
        standIn = new StandIn();
        application = (_Application) RuntimeEnvironment.getApplication();
        // the user allows what the intro asks for
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // the start data of an intro the test left still loads: it ends on this test's stand-in,
        // then the intro closes, stopping its screens' timers
        StandIn.waitForBackgroundWork();
        idle();
        // Only an intro this test started is closed.
        if (null != introController) {
            introController.pause().stop().destroy();
        }
        standIn.stop();
        StandIn.forgetDeviceAndUser();
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        // Each round moves the main looper clock 100 ms before checking, so work posted with a
        // delay, such as the migration dialog, gets to run.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return condition.call();
            }
        });
    }

    /** The first start: MainActivity opens the intro, whose migration dialog is put off. */
    private void startIntro() throws Exception {
        // setup runs the activity through create, start and resume; on a first run it starts the
        // intro for a result.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        introIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(IntroActivity.class.getName(), introIntent.getComponent().getClassName());
        // The intro is built from that very intent.
        introController = Robolectric.buildActivity(IntroActivity.class, introIntent).setup();
        intro = introController.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        // performClick returns true only when a listener handled the click.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.later).performClick());
        // the options come with the start data
        final SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Read with 0 as the default, so the wait ends only once the start data has stored
                // 1; the phone sign-in tests need it.
                return 1 == DbOptionsHelper.getInt(db, "authorization_by_phone", 0);
            }
        });
    }

    private void click(int id) {
        // Asserted true, so a click with no listener fails at once; idle then runs what the click
        // posted.
        assertTrue(intro.findViewById(id).performClick());
        idle();
    }

    private void waitForIntroEnd() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polled while the clock moves, since the intro may close after a delay.
                return intro.isFinishing();
            }
        });
        // OK comes back both signed in and signed out, as the tests using this show.
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    private SocialNetworkAuthData storedLogin() {
        // Reads the sign-in kept under sn_auth in hex form; the tests expect null when nobody
        // signed in.
        return UserAuthorizationHelper.deserializeAuthorizationDataFromHexString(
                Config.getSharedPreferences(application).getString("sn_auth", ""));
    }

    @Test
    public void firstRunShowsTheIntroThenTheMainScreenAndTheSplashAfter() throws Exception {
        startIntro();
        // Allowing notifications stores push_enable and moves the pager on.
        click(R.id.intro_notifications_allow_button);
        assertTrue(Config.getSharedPreferences(application).getBoolean("push_enable", false));

        // the sign-in page shows the ways the stand-in's options allow
        assertEquals(1, ((ViewPager) intro.findViewById(R.id.pager)).getCurrentItem());
        for (int id : new int[]{R.id.button_login_vk, R.id.button_login_ok, R.id.button_login_fb, R.id.button_login_phone}) {
            assertEquals(View.VISIBLE, intro.findViewById(id).getVisibility());
        }

        // "not now" on the sign-in page ends the intro signed out
        click(R.id.intro_notifications_not_now_btn);
        waitForIntroEnd();
        assertTrue(Config.getSharedPreferences(application).getBoolean("intro_shown", false));
        assertNull(storedLogin());
        // Hands the intro's OK result to MainActivity, which then builds its main screen with the
        // toolbar.
        shadowOf(main.get()).receiveResult(introIntent, Activity.RESULT_OK, null);
        assertNotNull((Toolbar) main.get().findViewById(R.id.toolbar));

        // A second start finds intro_shown set and starts the splash screen for a result instead
        // of the intro.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(SplashScreen.class.getName(),
                shadowOf(next.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theMigrationDialogComesEverySecondIntroAndSendsToTheStore() throws Exception {
        startIntro();
        SharedPreferences preferences = Config.getSharedPreferences(application);
        // The first intro counts one showing.
        assertEquals(1, preferences.getInt("migration_shown_cnt", 0));

        // the second intro goes without it, the third one shows it again
        Dialog shown = ShadowDialog.getLatestDialog();
        // The second intro, count 2, shows no dialog.
        Robolectric.buildActivity(IntroActivity.class, introIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown == ShadowDialog.getLatestDialog());
        // The third, count 3, shows it again: with counts 1, 2, 3 the dialog comes on 1 and 3.
        IntroActivity third = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shown == dialog);
        assertEquals(3, preferences.getInt("migration_shown_cnt", 0));

        // The load button opens a view intent for the store page.
        assertTrue(dialog.findViewById(R.id.load).performClick());
        Intent store = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?"));
    }

    @Test
    public void theMigrationDialogStaysAwayOnceTheUserWentToTheStore() throws Exception {
        startIntro();
        // Intros two and three; the third shows the dialog.
        Robolectric.buildActivity(IntroActivity.class, introIntent).setup();
        Robolectric.buildActivity(IntroActivity.class, introIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Going to the store stops further showings.
        assertTrue(dialog.findViewById(R.id.load).performClick());

        // neither of the next two intros asks again
        Robolectric.buildActivity(IntroActivity.class, introIntent).setup();
        Robolectric.buildActivity(IntroActivity.class, introIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The latest dialog is still the third intro's.
        assertTrue(dialog == ShadowDialog.getLatestDialog());
    }

    @Test
    public void socialSignInFromTheIntroEndsSignedIn() throws Exception {
        startIntro();
        click(R.id.intro_notifications_not_now_btn);
        // The first social network's button; the intro ends by itself once the sign-in completes.
        click(R.id.button_login_vk);
        waitForIntroEnd();

        SocialNetworkAuthData login = storedLogin();
        assertEquals(1, login.socialNetworkId);
        assertTrue(UserAuthorizationHelper.isAuthorized(login));
        // The server logged the new user under this id.
        assertTrue(standIn.logged("new user " + login.userId + " from social network 1"));
        SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
        // The token in the preferences matches the database row for network 1.
        assertEquals(login.apiAccessToken, DbUserAuthorizationHelper.getUserAuthorization(db, 1).apiAccessToken);
    }

    @Test
    public void thePrivacyLinkOpensTheInAppBrowser() throws Exception {
        startIntro();
        click(R.id.intro_notifications_not_now_btn);
        // Half a second of looper time lets the page change settle before the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View policy = intro.findViewById(R.id.social_network_auth_privacy_policy);
        // A down and an up at the same point near the top-left corner make one tap on the policy
        // text.
        policy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        policy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0));
        idle();

        Fragment browser = intro.getSupportFragmentManager().findFragmentByTag(InternalBrowser.FRAGMENT_TAG);
        assertTrue(browser.isVisible());
        // The browser is placed in R.id.container inside the intro.
        assertEquals(R.id.container, browser.getId());
        WebView webView = (WebView) browser.getView().findViewById(R.id.webview);
        assertEquals("http://city-app.example/index-privacy.html", shadowOf(webView).getLastLoadedUrl());
        // Back closes it over the sign-in page
        intro.onBackPressed();
        idle();
        assertNull(intro.getSupportFragmentManager().findFragmentByTag(InternalBrowser.FRAGMENT_TAG));
        assertFalse(intro.isFinishing());
    }

    /** Types the number on the phone sign-in screen and returns the code the stand-in sent. */
    private String requestCode(final String phone) throws Exception {
        // Opens the phone screen, where "Next" stays off until a number is entered.
        click(R.id.button_login_phone);
        View next = intro.findViewById(R.id.authorization_phone_button_next);
        assertFalse(next.isEnabled());
        ((TextView) intro.findViewById(R.id.authorization_phone_phone)).setText(phone);
        assertTrue(next.isEnabled());
        click(R.id.authorization_phone_button_next);
        // The confirm screen appears once the server answers.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return intro.findViewById(R.id.authorization_phone_confirm_code) != null;
            }
        });
        assertEquals(phone, ((TextView) intro.findViewById(R.id.authorization_phone_confirm_phone)).getText().toString());
        // The code is the rest of the server's log line after this prefix, trimmed: for a line
        // ending in "phone code for +79001234567: 1234", the result is "1234".
        String prefix = "phone code for " + phone + ": ";
        for (String line : standIn.server.getLog()) {
            if (line.contains(prefix)) {
                return line.substring(line.indexOf(prefix) + prefix.length()).trim();
            }
        }
        // No log line for the number fails the test.
        throw new AssertionError("no code for " + phone);
    }

    @Test
    public void phoneSignInGoesNumberCodeNameAndEndsSignedIn() throws Exception {
        startIntro();
        click(R.id.intro_notifications_allow_button);
        String code = requestCode("+79001234567");

        // a too short code keeps "Next" off
        TextView codeText = (TextView) intro.findViewById(R.id.authorization_phone_confirm_code);
        // Two characters keep "Next" off.
        codeText.setText(code.substring(0, 2));
        assertFalse(intro.findViewById(R.id.authorization_phone_confirm_button_next).isEnabled());
        codeText.setText(code);
        click(R.id.authorization_phone_confirm_button_next);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return intro.findViewById(R.id.authorization_phone_username_firstname) != null;
            }
        });
        ((TextView) intro.findViewById(R.id.authorization_phone_username_firstname)).setText("Иван");
        ((TextView) intro.findViewById(R.id.authorization_phone_username_lastname)).setText("Петров");
        // Commits the name; the intro then ends.
        click(R.id.authorization_phone_username_button_commit);
        waitForIntroEnd();

        final SocialNetworkAuthData login = storedLogin();
        // Phone sign-in is network 4.
        assertEquals(4, login.socialNetworkId);
        // The name is the first and last names joined by one space.
        assertEquals("Иван Петров", login.socialNetworkUserName);
        // The user id is the number's digits without "+": +79001234567 gives 79001234567.
        assertEquals(79001234567L, login.socialNetworkUserId);
        assertTrue(UserAuthorizationHelper.isAuthorized(login));
        SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
        assertEquals(login.apiAccessToken, DbUserAuthorizationHelper.getUserAuthorization(db, 4).apiAccessToken);

        // the push device is registered again, now for the signed-in user
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                HttpClient.Result device = HttpClient.execute("https://push.service.example/api/devices/" + GlobalContext.getPushId(),
                        null, new JsonObjectParser());
                return 0 == device.rc && login.userId.equals(((JSONObject) device.parseData).optString("user_id"));
            }
        });
    }

    @Test
    public void backWhileTheNumberOrTheCodeIsSentLeavesTheStepWithoutOpeningTheNext() throws Exception {
        startIntro();
        click(R.id.intro_notifications_not_now_btn);
        click(R.id.button_login_phone);
        ((TextView) intro.findViewById(R.id.authorization_phone_phone)).setText("+79005550000");
        // No idle after the click, so Back comes while the number is still being sent.
        assertTrue(intro.findViewById(R.id.authorization_phone_button_next).performClick());
        intro.onBackPressed();
        // The send still ends and the server logs a code.
        StandIn.waitForBackgroundWork();
        idle();
        assertTrue(standIn.logged("phone code for +79005550000"));
        // The confirm screen did not open after Back; the sign-in buttons are shown.
        assertNull(intro.findViewById(R.id.authorization_phone_confirm_code));
        assertNotNull(intro.findViewById(R.id.button_login_phone));

        // A second number goes through the whole request this time.
        String code = requestCode("+79005550001");
        ((TextView) intro.findViewById(R.id.authorization_phone_confirm_code)).setText(code);
        // Back again while the code is being checked.
        assertTrue(intro.findViewById(R.id.authorization_phone_confirm_button_next).performClick());
        intro.onBackPressed();
        StandIn.waitForBackgroundWork();
        idle();
        // Neither the name screen nor the confirm screen is left.
        assertNull(intro.findViewById(R.id.authorization_phone_username_firstname));
        assertNull(intro.findViewById(R.id.authorization_phone_confirm_code));
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndKeepsTheUserSignedOut() throws Exception {
        startIntro();
        click(R.id.intro_notifications_not_now_btn);
        String code = requestCode("+79007654321");

        ((TextView) intro.findViewById(R.id.authorization_phone_confirm_code)).setText("0000".equals(code) ? "1111" : "0000");
        click(R.id.authorization_phone_confirm_button_next);
        // The dialog carries the server's message.
        assertTrue(StandIn.dialogMessage().contains("Неверный код подтверждения."));
        // Nothing is stored, and the confirm screen stays for another try.
        assertFalse(UserAuthorizationHelper.isAuthorized());
        assertNull(storedLogin());
        assertNotNull(intro.findViewById(R.id.authorization_phone_confirm_code));
    }
}
