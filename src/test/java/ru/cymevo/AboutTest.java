/*
 * Runs the app under Robolectric. start brings MainActivity up the way a first launch does,
 * openAbout opens About from the toolbar, and the view-walking helpers find popup lists, texts and
 * dialog inputs across the activity's windows. The tests check what About shows and the call it
 * starts, the tap count that opens the developer menu, the password dialog, what that menu sends
 * while the extended log is on, and how an uncaught exception on a worker thread is stored in
 * preferences and in the log before the exception is passed on to the default handler.
 */
package ru.cymevo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.cymevo.utils.SerializeHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;

/**
 * The About screen from the toolbar menu, its hidden developer menu, and crash capture.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private StandIn standIn;
    private _Application application;

    @Before
    public void setUp() throws Exception {
        // Created before each test and stopped in tearDown, which JUnit runs even when the test
        // fails.
        standIn = new StandIn();
        application = (_Application) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Starts MainActivity as a new user would: the start screen loads the data, then the main screen shows. */
    private MainActivity start() throws Exception {
        // setup runs create, start and resume; MainActivity then starts the splash screen for a
        // result, and that intent is reused to build the splash screen itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent startIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        final ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, startIntent).setup();
        // The splash screen finishes once its loading is over, and only then does the main
        // activity get its result.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return splash.get().isFinishing();
            }
        });
        // Hands back RESULT_OK as the splash screen would, so MainActivity goes on to the main
        // screen; clearing the started activities keeps this launch out of later
        // getNextStartedActivity checks, such as the call intent in the first test.
        shadowOf(main.get()).receiveResult(startIntent, Activity.RESULT_OK, null);
        shadowOf(main.get()).clearNextStartedActivities();
        return main.get();
    }

    /** Opens About from the toolbar menu. */
    private View openAbout(MainActivity activity) {
        idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The assertion fails if the menu has no About item or does not handle it; afterwards the
        // fragment in content_root is the About screen.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_item_about, 0));
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_root).getView();
    }

    /** Quick taps on the version, then the time the menu takes to show. */
    private static void tapVersion(View about, int times) {
        for (int i = 0; i < times; i++) {
            assertTrue(about.findViewById(R.id.app_version).performClick());
        }
        // This advances looper time only; the tap count itself follows the wall clock, as
        // aPauseOfThreeSecondsStartsTheTapsAgain relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The lists shown in the activity's windows: the popup menu's. */
    private static List<ListView> popupLists(Activity activity) {
        List<ListView> lists = new ArrayList<ListView>();
        // The popup menu is a window of its own, not under the activity's decor view, so the root
        // views held by the shadow window manager are searched instead.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            collect(view, ListView.class, lists);
        }
        return lists;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(adapter.getItem(i)));
        }
        return titles;
    }

    private static void clickItem(ListView list, int titleId) {
        // Finds the item by its visible title rather than by a fixed position, so the menu order
        // can change; a missing title gives -1 and fails the assertion.
        int position = titles(list).indexOf(list.getContext().getString(titleId));
        assertTrue(position >= 0);
        // The position is passed as both position and id; no row view is needed.
        list.performItemClick(null, position, position);
        idle();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // Only shown views are collected, so lists or texts that are hidden in the hierarchy are
        // ignored; the walk is depth first, with parents before children.
        if (type.isInstance(view) && view.isShown()) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    private static boolean shows(Activity activity, String text) {
        List<TextView> views = new ArrayList<TextView>();
        collect(activity.getWindow().getDecorView(), TextView.class, views);
        for (TextView view : views) {
            // The whole text must match exactly; containing it is not enough.
            if (text.equals(view.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Types into the password dialog and presses its OK. */
    private static void enterPassword(String password) {
        // The latest dialog is the password dialog opened by the menu click; its first EditText
        // takes the password.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> inputs = new ArrayList<EditText>();
        collect(dialog.getWindow().getDecorView(), EditText.class, inputs);
        inputs.get(0).setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** As the "Please restart" message asks: the next process start reads the stored flag. */
    private void restartWithExtendedLog() {
        // Writes the flag directly into shared preferences, then runs onCreate again on the same
        // application object so it reads the flag as a new process would.
        Config.putBoolean(Config.getSharedPreferences(application), "sf35dWmN", true);
        application.onCreate();
    }

    @Test
    public void aboutShowsTheProjectTextOwnersPhoneAndBuildDate() throws Exception {
        MainActivity activity = start();
        View about = openAbout(activity);

        assertEquals(application.getString(R.string.menu_item_about), activity.getSupportActionBar().getTitle());
        String text = ((TextView) about.findViewById(R.id.city_name_desc)).getText().toString();
        assertTrue(text, text.startsWith("Городской справочник Костромы"));
        assertEquals("+7 (4942) 30-00-30", ((TextView) about.findViewById(R.id.phone)).getText().toString());
        assertEquals(2, ((ViewPager) about.findViewById(R.id.owner_pager)).getAdapter().getCount());
        assertEquals(2, ((LinearLayout) about.findViewById(R.id.owner_indicator)).getChildCount());
        // The expected version line is built the way the screen builds it, short date style in the
        // app's current locale, so it does not depend on when or where the build ran.
        String date = DateFormat.getDateInstance(DateFormat.SHORT, application.getCurrentLocale()).format(BuildConfig.BUILD_TIME);
        assertEquals("v. 1.0 " + date, ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        // the build wrote its own time: before these tests started, and less than an hour before
        long sinceBuild = ManagementFactory.getRuntimeMXBean().getStartTime() - BuildConfig.BUILD_TIME.getTime();
        assertTrue(String.valueOf(sinceBuild), sinceBuild >= 0 && sinceBuild < 60 * 60 * 1000L);

        // Granted first so that the tap can start the call intent.
        shadowOf(application).grantPermissions(android.Manifest.permission.CALL_PHONE);
        assertTrue(about.findViewById(R.id.phone).performClick());
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
    }

    @Test
    public void sixTapsOnTheVersionAskThePasswordThatGuardsTheExtendedLog() throws Exception {
        MainActivity activity = start();
        View about = openAbout(activity);

        // With the extended log off, six quick taps open one popup with exactly these three items,
        // in this order.
        tapVersion(about, 6);
        List<ListView> menus = popupLists(activity);
        assertEquals(1, menus.size());
        assertEquals(Arrays.asList(application.getString(R.string.dev_enable_extended_log),
                application.getString(R.string.dev_send_db_to_email), application.getString(R.string.dev_send_push_token)),
                titles(menus.get(0)));
        clickItem(menus.get(0), R.string.dev_enable_extended_log);

        // an empty password is ignored: the dialog closes without a word
        enterPassword("");
        // getLatestDialog still returns the dismissed dialog, so isShowing shows whether it
        // closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shows(activity, "Invalid password"));

        tapVersion(about, 6);
        clickItem(popupLists(activity).get(0), R.string.dev_enable_extended_log);
        enterPassword("password");
        // Half a second of looper time lets the message appear; the wrong password must leave the
        // flag unset and the extended log null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shows(activity, "Invalid password"));
        assertFalse(Config.getSharedPreferences(application).getBoolean("sf35dWmN", false));
        assertNull(application.getExtendedLog());
    }

    @Test
    public void aPauseOfThreeSecondsStartsTheTapsAgain() throws Exception {
        View about = openAbout(start());
        Activity activity = (Activity) about.getContext();

        tapVersion(about, 5);
        // the taps are timed by the wall clock
        Thread.sleep(3000);
        // this tap only ends the count; five more are not yet enough
        tapVersion(about, 6);
        assertTrue(popupLists(activity).isEmpty());
        // The seventh tap after the pause is the sixth of the new count, so the menu opens.
        tapVersion(about, 1);
        assertEquals(1, popupLists(activity).size());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4 KB chunks until read returns -1; on the zip stream this stops at the end of
        // the current entry, and close then closes the whole archive.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The mail the menu item offers: its attachment, read through the app's file provider. */
    private Uri mailAttachment(final MainActivity activity, ListView menu, int titleId) throws Exception {
        clickItem(menu, titleId);
        final Intent[] chooser = new Intent[1];
        // The chooser may start only after the click has returned, so the started activities are
        // checked until one appears.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                chooser[0] = shadowOf(activity).getNextStartedActivity();
                return chooser[0] != null;
            }
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser carries the send intent in EXTRA_INTENT, and the attachment is the
        // EXTRA_STREAM URI, read back through the content resolver.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void withTheExtendedLogOnTheMenuSendsTheLogsAndTheDatabaseAndTurnsItOff() throws Exception {
        // The log is switched on before the activity starts, so the menu is built with the log
        // already on.
        restartWithExtendedLog();
        assertNotNull(application.getExtendedLog());
        application.getExtendedLog().info("the day's first line");
        MainActivity activity = start();
        View about = openAbout(activity);

        tapVersion(about, 6);
        ListView menu = popupLists(activity).get(0);
        List<String> offered = titles(menu);
        // With the log on, the enable item gives way to disable and the delivery item is absent.
        assertFalse(offered.contains(application.getString(R.string.dev_enable_extended_log)));
        assertFalse(offered.contains(application.getString(R.string.dev_enable_delivery)));
        assertTrue(offered.contains(application.getString(R.string.dev_disable_extended_log)));

        Uri logs = mailAttachment(activity, menu, R.string.dev_send_extended_log);
        // The attachment is a zip whose first entry is extended.log, holding the line written
        // before start.
        ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(logs));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("extended.log", entry.getName());
        assertTrue(new String(read(zip), "UTF-8").contains("the day's first line"));
        // Sending the log also stores a positive long under this key.
        assertTrue(Config.getSharedPreferences(application).getLong("sW5cVcCTY", 0) > 0);

        tapVersion(about, 6);
        Uri db = mailAttachment(activity, popupLists(activity).get(0), R.string.dev_send_db_to_email);
        // The database attachment must have exactly the byte length of mg.dat.
        assertEquals(application.getDatabasePath("mg.dat").length(),
                read(activity.getContentResolver().openInputStream(db)).length);

        tapVersion(about, 6);
        clickItem(popupLists(activity).get(0), R.string.dev_disable_extended_log);
        // Turning the log off removes the key instead of storing false.
        assertFalse(Config.getSharedPreferences(application).contains("sf35dWmN"));
    }

    @Test
    public void aCrashInAnActivityIsStoredAndLogged() throws Exception {
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        // the platform's handler, which ends the process
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Records the throwable instead of ending the test process.
            public void uncaughtException(Thread thread, Throwable ex) {
                handedOn[0] = ex;
            }
        });
        try {
            // The recorder is already the default handler when the application and the activity
            // are set up, and the test expects it to receive the app's UncaughtException wrapper
            // rather than the raw exception.
            restartWithExtendedLog();
            Robolectric.buildActivity(UserPrecedencyActivity.class).setup();
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    throw new IllegalStateException("worker broke");
                }
            });
            worker.start();
            // A thread's uncaught exception is handled on that thread as it dies, before join
            // returns.
            worker.join();
            StandIn.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return handedOn[0] != null;
                }
            });
        } finally {
            // Restored even when the wait fails, so the recorder does not outlive this test.
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
        assertTrue(handedOn[0] instanceof UncaughtExceptionHandler.UncaughtException);
        // The preference holds a serialized Throwable as a hex string; its cause carries the
        // worker's message.
        Throwable stored = (Throwable) SerializeHelper.deserializeObjectFromHexString(
                Config.getSharedPreferences(application).getString("UncaughtExceptionContext", ""));
        assertEquals("worker broke", stored.getCause().getMessage());
        // The same message also reaches extended.log in the application's log directory.
        File log = new File(_Application.getLogDirectory(application), "extended.log");
        assertTrue(new String(read(new java.io.FileInputStream(log)), "UTF-8").contains("worker broke"));
    }
}
