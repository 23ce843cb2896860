/*
 * Robolectric tests of what a later start does besides loading the screens' data. They cover
 * whether an update dialog appears and where accepting it leads, whether the PushCheckServiceNew
 * job is scheduled, and whether news rows are dropped. start() replays a return to the app:
 * MainActivity is paused and stopped while SplashScreen runs from the recorded intent. The
 * splash's result is then forwarded, MainActivity is restarted and resumed, and the launches it
 * recorded are cleared. Each test prepares the server, the database or the preferences first; the
 * checks, including acceptOffer on the latest dialog, come after start().
 */
package ru.cymevo;

import android.app.DownloadManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import ru.cymevo.data.News;
import ru.cymevo.data.Option;
import ru.cymevo.database.DbDataHelper;
import ru.cymevo.database.DbNewsHelper;
import ru.cymevo.database.DbOptionsHelper;
import ru.cymevo.svc.PushCheckServiceNew;
import ru.cymevo.utils.GlobalContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;

/**
 * What the start brings beyond the screens' data: a newer version of the app offered, the pushes
 * missed meanwhile fetched, and items deleted on the server removed here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpdateTest {

    private StandIn standIn;
    private _Application application;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        application = (_Application) RuntimeEnvironment.getApplication();
        // returningUser and clearJobEnqueuers run before any activity is built, so the first
        // MainActivity of each test starts from the state they set.
        StandIn.returningUser(null);
        StandIn.clearJobEnqueuers();
    }

    @After
    public void tearDown() throws Exception {
        // what the start left running (the device's registration) ends on this test's stand-in
        StandIn.waitForBackgroundWork();
        // Stopped only after the background work has ended, so late requests still reach this
        // test's server.
        standIn.stop();
        // The push id is cleared so that it does not carry over into the next test.
        GlobalContext.deletePushId();
    }

    /**
     * A later run: the splash covers the main screen while it loads the start data, then the main
     * screen shows again.
     */
    private MainActivity start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent startIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The splash is kept as an activity rather than as its controller, because only
        // isFinishing and the result code are needed.
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, startIntent).setup().get();
        // MainActivity is paused and stopped while the splash covers it, the lifecycle it has
        // under a covering activity.
        main.pause().stop();
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        // Forwards the splash's actual result code, not a fixed RESULT_OK.
        shadowOf(main.get()).receiveResult(startIntent, shadowOf(splash).getResultCode(), null);
        // Brings MainActivity back to the front. The tests expect the update offer and the job
        // scheduling to have happened after this step.
        main.restart().resume();
        // Drops every launch recorded so far, so a test's getNextStartedActivity returns only what
        // the offer's button starts.
        shadowOf(main.get()).clearNextStartedActivities();
        return main.get();
    }

    /** The update offer after the start, its message checked; "update" pressed. */
    private void acceptOffer(String versionName) {
        // The cast fails unless the latest dialog is the support AlertDialog. With no dialog at
        // all, the next line throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // Checks only that the version name appears somewhere in the message.
        assertTrue(message.getText().toString().contains(versionName));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the caller sees its launch or download request.
        idle();
    }

    @Test
    public void theInstalledVersionIsNotOffered() throws Exception {
        start();
        // No release is given to the server in this test, so no dialog may have been shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerVersionIsOfferedAfterTheStartInTheStore() throws Exception {
        // The server is given a release whose name, 1.1, the offer is expected to show.
        standIn.server.release("2", "1.1");
        MainActivity main = start();
        acceptOffer("1.1");
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent uses the market: scheme with the app's own package name.
        assertEquals("market://details?id=" + application.getPackageName(), store.getDataString());
    }

    @Test
    public void thePrivateBuildIsDownloadedFromTheServer() throws Exception {
        standIn.server.release("2", "1.1");
        start();
        Option type = new Option();
        type.key = "application_update_type";
        type.value = "1";
        type.type = "int";
        // With application_update_type set to 1, accepting the offer is expected to download
        // through DownloadManager instead of opening the store. The option is written between
        // start() and the button press.
        DbOptionsHelper.insert(application.getDbHelper().getWritableDatabase(), true, Collections.singletonList(type));

        acceptOffer("1.1");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one download request, at index 0, is expected.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("/applications/version/download", request.getUri().getPath());
        // The file name must end in "_v", then the version name, then ".apk".
        assertTrue(request.getDestination().getPath().endsWith("_v1.1.apk"));
    }

    @Test
    public void pushesMissedMeanwhileAreFetchedAfterTheStart() throws Exception {
        JobScheduler jobs = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        start();
        // Without push_enable, no job with this id is pending after a start.
        assertNull(jobs.getPendingJob(2017));

        // Enabling pushes and starting again is expected to schedule that job, with
        // PushCheckServiceNew as its service.
        Config.putBoolean(Config.getSharedPreferences(application), "push_enable", true);
        start();
        assertEquals(PushCheckServiceNew.class.getName(), jobs.getPendingJob(2017).getService().getClassName());
    }

    @Test
    public void newsDeletedOnTheServerIsRemovedAtTheNextStart() throws Exception {
        // news 9 of the seed, stored while it was published; the server has since deleted it
        News news = new News();
        news.id = 9;
        news.title = "Перенос ярмарки";
        // updatedAt is in seconds: 8 * 24 * 3600 = 691200 s, eight days before now.
        news.updatedAt = System.currentTimeMillis() / 1000 - 8 * 24 * 3600;
        SQLiteDatabase db = application.getDbHelper().getWritableDatabase();
        // Stored directly in the database, without the server, so exactly one news row exists
        // before the start.
        DbNewsHelper.update(db, new ArrayList<News>(Collections.singletonList(news)));
        assertEquals(1, DbDataHelper.getCount(db, DbNewsHelper.TABLE_NAME));

        start();
        // The table is not simply emptied: other news is present after the start, and only row 9
        // is gone.
        assertTrue(DbDataHelper.getCount(db, DbNewsHelper.TABLE_NAME) > 0);
        assertEquals(0, DatabaseUtils.longForQuery(db, "select count(*) from news where id = 9", null));
    }
}
