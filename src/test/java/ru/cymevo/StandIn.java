package ru.cymevo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.JobIntentService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import ru.beldelix.LocationHelper;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.geo.LocationController;
import ru.cymevo.network.HttpClient;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationHelper;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server for a test and points HttpClient's server setting at it; waits for
 * background work the way the app's main thread would see it. Also the set-up and looks the tests share.
 */
public final class StandIn {

    public final StubServer server;

    public StandIn() throws Exception {
        server = StubServer.start(0);
        System.setProperty(HttpClient.SERVER_PROPERTY, server.getBaseUrl());
    }

    public void stop() {
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        server.stop();
    }

    public boolean logged(String text) {
        for (String line : server.getLog()) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until every background task the app has submitted is done (so none ends on the next
     * test's stand-in); a task still queued counts, as the active count alone can read 0 before it starts.
     */
    public static void waitForBackgroundWork() throws Exception {
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return executor.getCompletedTaskCount() == executor.getTaskCount();
            }
        });
    }

    /** Waits until a dialog shows and returns its message. */
    public static String dialogMessage() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return null != dialog && dialog.isShowing();
            }
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A picture file as a gallery would hand it over: a PNG of one colour. */
    public static File pngFile(String prefix, int width, int height) throws Exception {
        File photo = File.createTempFile(prefix, ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return photo;
    }

    /**
     * A returning user: the intro was shown on the first run; the chosen interests ("usp") are
     * stored too where not null.
     */
    public static void returningUser(String interests) {
        SharedPreferences.Editor editor = Config.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_shown", true);
        if (null != interests) {
            editor.putString("usp", interests);
        }
        editor.commit();
    }

    /** The next test's stand-in knows neither this device nor this user. */
    public static void forgetDeviceAndUser() {
        GlobalContext.deletePushId();
        GlobalContext.setSocialNetAuthData(new SocialNetworkAuthData());
    }

    /**
     * JobIntentService keeps, for the whole process, the job scheduler of the first application
     * that enqueued work; each test has its own application.
     */
    public static void clearJobEnqueuers() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /**
     * Plays MainActivity's start (with the intent, if any): the splash screen it asks for loads the
     * start data, then hands its result back to MainActivity.
     */
    public static ActivityController<MainActivity> startMain(Intent intent) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Intent startIntent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, startIntent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        shadowOf(controller.get()).receiveResult(startIntent, shadowOf(splash).getResultCode(), null);
        return controller;
    }

    /** Grants location and gives the app a fresh fix through the location manager; returns the controller that got it. */
    public static LocationController startLocation(_Application application) {
        shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationController controller = application.getLocationController(LocationHelper.getLocationStatus(application));
        controller.start();
        idle();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(57.767);
        location.setLongitude(40.926);
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        idle();
        return controller;
    }

    /** Stores the login as an earlier run did. */
    public static void storeLogin(SocialNetworkAuthData login) {
        Config.putString(Config.getSharedPreferences(RuntimeEnvironment.getApplication()), "sn_auth",
                UserAuthorizationHelper.serializeAuthorizationDataToHexString(login));
    }

    /** Anna (the seed's user 1001) signed in by that network on an earlier run. */
    public static void signedInBefore(int socialNetworkId) {
        SocialNetworkAuthData anna = new SocialNetworkAuthData(socialNetworkId);
        anna.userId = "1001";
        anna.baseUserId = "1001";
        anna.apiAccessToken = "seed-token-1001";
        storeLogin(anna);
    }

    /** The page's list once its loading (its progress view) is over. */
    public static ListView loaded(Fragment page) throws Exception {
        final View view = page.getView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return View.GONE == view.findViewById(R.id.progress).getVisibility();
            }
        });
        idle();
        return (ListView) view.findViewById(R.id.list);
    }

    /** The text of the snackbar the activity shows last. */
    public static String snackbar(Activity activity) {
        idle();
        TextView found = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return null != found ? found.getText().toString() : null;
    }

    /** The last text view of that id under the view. */
    public static TextView find(View view, int id) {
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

    /** The first list under the view (a popup's items, for one). */
    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap on the rating bar at the given share of its width, as a finger would. */
    public static void tapStars(RatingBar bar, float share) {
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
