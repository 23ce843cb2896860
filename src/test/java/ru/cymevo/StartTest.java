/*
 * Robolectric tests of the app's start and of what it leaves behind: the stored organizations and
 * options, the shared root data, later launches, and the requests the StandIn server logs. The
 * start tests build MainActivity and launch SplashScreen from the intent MainActivity started for
 * a result. They then wait for the splash to finish and forward RESULT_OK back through the launch
 * and finishStart helpers. setUp creates a fresh StandIn before every test and tearDown stops it,
 * so no test reaches another test's server. The remaining tests cover the saving of chosen
 * interests, the location fix and the sending of statistics.
 */
package ru.cymevo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import ru.cymevo.data.RootData;
import ru.cymevo.database.DbDataHelper;
import ru.cymevo.database.DbOptionsHelper;
import ru.cymevo.database.DbOrganizationsHelper;
import ru.cymevo.geo.LocationController;
import ru.cymevo.network.HttpClient;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A new one for each test. Its logged(...) is what the asynchronous tests poll to see effects
     * on the server side.
     */
    private StandIn standIn;
    private _Application application;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // The Robolectric application, cast to _Application so the tests can reach its database
        // helper, tracker and _rootData.
        application = (_Application) RuntimeEnvironment.getApplication();
        StandIn.returningUser(null);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Set by launch and read by finishStart. receiveResult is matched against this intent, so
     * finishStart must follow a launch on the same MainActivity.
     */
    private Intent startIntent;

    /** Launches the start screen that MainActivity asked for, as the system would. */
    private ActivityController<SplashScreen> launch(ActivityController<MainActivity> main) {
        // Pops the launch MainActivity recorded during its setup. If nothing was started for a
        // result, the call returns null and reading .intent throws.
        startIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(SplashScreen.class.getName(), startIntent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashScreen.class, startIntent).setup();
    }

    /** Waits for the start screen to finish and hands its result to MainActivity. */
    private void finishStart(ActivityController<MainActivity> main, final ActivityController<SplashScreen> splash) throws Exception {
        // A single check right after setup could come before the start work is done, so this polls
        // until SplashScreen calls finish.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return splash.get().isFinishing();
            }
        });
        // Only RESULT_OK passes. A start that ended with any other code fails here instead of
        // being forwarded.
        assertEquals(Activity.RESULT_OK, shadowOf(splash.get()).getResultCode());
        shadowOf(main.get()).receiveResult(startIntent, Activity.RESULT_OK, null);
    }

    @Test
    public void startShowsSplashThenMainActivityWithTheLoadedData() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SplashScreen> splash = launch(main);
        // Finding progress_percents shows that the splash layout was inflated.
        assertNotNull(splash.get().findViewById(R.id.progress_percents));

        finishStart(main, splash);
        assertNotNull(((Toolbar) main.get().findViewById(R.id.toolbar)));
        assertNotNull(main.get().getBottomNavigationBar());

        SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
        // The organizations table must hold at least one row once the start has loaded its data.
        assertTrue(DbDataHelper.getCount(db, DbOrganizationsHelper.TABLE_NAME) > 0);
        // The default of 0 means a missing option row fails this check instead of passing by
        // accident.
        assertEquals(3, DbOptionsHelper.getInt(db, "ask_pushes_n", 0));
        RootData rootData = GlobalContext.getRootData();
        // This compares identity, not equality: GlobalContext must hand out the very object the
        // application holds.
        assertTrue(rootData == application._rootData);
        assertFalse(rootData.buttons.isEmpty());
        assertFalse(rootData.categories.isEmpty());
        assertFalse(rootData.topNews.isEmpty());

        // the interests are asked once after the start
        assertEquals(UserPrecedencyActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsAskThePushQuestionOnTheirRun() throws Exception {
        // a first start fills the database and its options (ask_pushes_n = 3)
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // launch(first) is evaluated first, as the argument, so startIntent is set before
        // finishStart reads it.
        finishStart(first, launch(first));

        SharedPreferences preferences = Config.getSharedPreferences(application);
        // Set after the first start so that only the second MainActivity sees the higher run
        // count. With run_count 2, the test expects the splash to ask the notifications question.
        Config.putInt(preferences, "run_count", 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SplashScreen> splash = launch(main);
        assertNotNull(splash.get().findViewById(R.id.intro_notifications_allow_button));
        // performClick returns true only when a click listener ran, so this also checks that the
        // button is wired.
        assertTrue(splash.get().findViewById(R.id.intro_notifications_allow_button).performClick());

        finishStart(main, splash);
        // Allowing notifications is expected to store push_enable as true in the same preferences
        // Config wrote to.
        assertTrue(preferences.getBoolean("push_enable", false));
        // The device registration reaches the server asynchronously, so the test polls the
        // server's log instead of checking once.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return standIn.logged("push device");
            }
        });
    }

    @Test
    public void startWithoutTheServerEndsInTheStartError() throws Exception {
        // Points HttpClient at port 1 on the loopback address, where nothing listens, so every
        // start request fails.
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final ActivityController<SplashScreen> splash = launch(main);
        // Polls until any dialog exists. The start error is the only dialog this test expects.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // The text is compared with the start_error string resource, so changing the wording needs
        // no change here.
        assertEquals(application.getString(R.string.start_error), message.getText().toString());
        // After the error the splash stays open instead of finishing.
        assertFalse(splash.get().isFinishing());
    }

    @Test
    public void chosenInterestsAreSaved() {
        // Built with no intent, outside any start.
        ActivityController<UserPrecedencyActivity> controller = Robolectric.buildActivity(UserPrecedencyActivity.class).setup();
        GridView grid = (GridView) controller.get().findViewById(R.id.grid_view_precedencies);
        // Positions 0 and 2 are clicked with a null view and an id equal to the position. The
        // expected preference joins the matching user_precedency_values entries with "|" in that
        // order; for values a, b, c it is "a|c".
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        controller.get().findViewById(R.id.btn_continue).performClick();

        String[] values = application.getResources().getStringArray(R.array.user_precedency_values);
        assertEquals(values[0] + "|" + values[2], Config.getSharedPreferences(application).getString("usp", null));
        // Pressing continue both saves usp and finishes the screen.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void locationStartKeepsTheFix() {
        // Nothing waits here, so the fix must already be in GlobalContext when startLocation
        // returns.
        LocationController controller = StandIn.startLocation(application);
        assertNotNull(GlobalContext.getLocation());
        assertEquals(57.767, GlobalContext.getLocation().getLatitude(), 1e-6);
        // A non-null result from the controller itself shows that it keeps the fix, not only
        // GlobalContext.
        assertNotNull(controller.getLocation(60000));
    }

    @Test
    public void statisticsReachTheGeoRecords() throws Exception {
        // Location is started before the event is sent, because the log entry the test waits for
        // is a geo record.
        StandIn.startLocation(application);
        TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(application),
                "app", "install"));
        // dispatch() pushes the queued event out at once. The write on the server is still
        // asynchronous, hence the polling below.
        application.getTracker().dispatch();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return standIn.logged("geo record app/install");
            }
        });
    }

    @Test
    public void leavingTheAppSendsTheQueuedStatisticsAtOnce() throws Exception {
        StandIn.startLocation(application);
        // the start's own event waits for the next send, two minutes on
        ActivityController<MainActivity> main = StandIn.startMain(null);
        // Only pause is called here, with no dispatch, so the logged record shows that leaving the
        // app is what sent the queued event.
        main.pause();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return standIn.logged("geo record app/start");
            }
        });
    }
}
