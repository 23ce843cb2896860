/*
 * Robolectric tests drive the push path end to end, feeding messages straight to
 * GCMListenerService, token refreshes to GCMInstanceIDListenerService, the poll to
 * PushCheckServiceNew.onHandleWork, and a Wi-Fi broadcast to whichever receiver the manifest
 * declares for it. Results are read back from the shadow NotificationManager, the JobScheduler or
 * the push server's device record, and StandIn.waitFor polls for those that may appear only after
 * the call returns. setUp takes the app's preferences and clears StandIn's job enqueuers, and
 * tearDown stops the StandIn and deletes the stored push id, so no registration carries from one
 * test to the next. Most tests first set push_enable to true, because pushes are dropped while it
 * is off.
 */
package ru.cymevo.svc;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.cymevo.Config;
import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo.StandIn;
import ru.cymevo._Application;
import ru.cymevo.fragment.NewFragment;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.remote.server.api.push.PushApplicationApi;
import ru.cymevo.utils.GlobalContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;

/**
 * Pushes: a message handed to the push service, the device's registration with the push server,
 * the fallback poll for missed pushes and the Wi-Fi connection that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private StandIn standIn;
    private _Application application;
    private SharedPreferences preferences;
    private NotificationManager notificationManager;
    /**
     * Shadow of notificationManager; getNotification(id) finds a posted notification by its id,
     * which these tests expect to equal the push's push_id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        application = (_Application) RuntimeEnvironment.getApplication();
        preferences = Config.getSharedPreferences(application);
        notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(notificationManager);
        // Runs before each test so that no enqueuer registered during an earlier test carries
        // over.
        StandIn.clearJobEnqueuers();
    }

    @After
    public void tearDown() {
        // Stops the StandIn built in setUp, since each test makes a fresh one.
        standIn.stop();
        // the next test's stand-in knows no device
        GlobalContext.deletePushId();
    }

    /** The app's component that answers the action, as the manifest declares it. */
    private String serviceFor(String action) {
        // Resolves the action against this package only and requires exactly one match, so a
        // second declared service, or none, fails the test instead of one being picked.
        List<ResolveInfo> services = application.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(application.getPackageName()), 0);
        assertEquals(1, services.size());
        return services.get(0).serviceInfo.name;
    }

    private static Intent push(String pushId, String alert) {
        // push_id serves both as the notification id and as the duplicate key, and sent_at is now
        // in whole seconds, so 1234567 ms gives "1234".
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("push_id", pushId).putExtra("alert", alert)
                .putExtra("title", "Новости").putExtra("table", "news").putExtra("open_id", "3")
                .putExtra("sent_at", String.valueOf(System.currentTimeMillis() / 1000));
    }

    private android.app.Notification waitForNotification(final int id) throws Exception {
        // Polls until a notification is posted under this id, then reads it again so the caller
        // gets the posted object.
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != notifications.getNotification(id);
            }
        });
        return notifications.getNotification(id);
    }

    @Test
    public void pushShowsANotificationOnce() throws Exception {
        assertEquals(GCMListenerService.class.getName(), serviceFor("com.google.firebase.MESSAGING_EVENT"));
        // The message channel must exist before the first push, because the notification is then
        // checked to be posted on it.
        assertNotNull(notificationManager.getNotificationChannel(Notification.CHANNEL_MESSAGE));
        Config.putBoolean(preferences, "push_enable", true);

        ServiceController<GCMListenerService> service = Robolectric.buildService(GCMListenerService.class).create();
        // The second startCommand argument is the start id, and each delivery uses a new one.
        service.withIntent(push("501", "Ярмарка переехала на Сусанинскую площадь")).startCommand(0, 1);
        android.app.Notification notification = waitForNotification(501);
        assertEquals("Новости", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Ярмарка переехала на Сусанинскую площадь", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(Notification.CHANNEL_MESSAGE, notification.getChannelId());

        // the same push id again shows nothing; the next push does
        notificationManager.cancelAll();
        // The repeat of 501 comes after cancelAll, so any reposting would show; waiting for 502,
        // which is sent after the repeat, gives the repeat time to be handled before 501 is
        // checked.
        service.withIntent(push("501", "Ярмарка переехала на Сусанинскую площадь")).startCommand(0, 2);
        service.withIntent(push("502", "Каток в парке открыт")).startCommand(0, 3);
        waitForNotification(502);
        assertNull(notifications.getNotification(501));
    }

    @Test
    public void tappingThePushNotificationOpensItsItemAfterTheStart() throws Exception {
        // All three values are committed synchronously before the push is handled, so the activity
        // launched later reads them.
        Config.getSharedPreferences(application).edit().putBoolean("push_enable", true)
                .putBoolean("intro_shown", true).putString("usp", "").commit();
        // zzm is given the intent directly instead of going through startCommand; the push still
        // needs push_enable, which is set just above.
        Robolectric.buildService(GCMListenerService.class).create().get()
                .zzm(push("511", "Драмтеатр открывает сезон премьерой «Грозы»"));
        android.app.Notification notification = waitForNotification(511);

        // the system starts the activity the notification's intent names, which plays the start
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The saved intent must name MainActivity, so the tap goes through the normal start and
        // the item is opened from there.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainActivity> controller = StandIn.startMain(tap);
        // Lets queued main-thread work run so that the item fragment is attached before it is
        // looked up.
        idle();

        // the home screen opens the news item the push names over itself
        Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.content_root);
        // The item fragment must sit in content_root, and its title must equal the push's alert
        // text.
        assertTrue(shown instanceof NewFragment);
        assertEquals("Драмтеатр открывает сезон премьерой «Грозы»",
                ((TextView) shown.getView().findViewById(R.id.item_title)).getText().toString());
        // Lets the work the launch started in the background finish before tearDown stops the
        // StandIn.
        StandIn.waitForBackgroundWork();
    }

    @Test
    public void pushesAreDroppedWhileOffOrWithoutText() {
        GCMListenerService service = Robolectric.buildService(GCMListenerService.class).create().get();
        // Push 601 arrives before push_enable is set to true, so it must be dropped.
        service.zzm(push("601", "Концерт на набережной"));
        Config.putBoolean(preferences, "push_enable", true);
        // The first message has a push_id but no alert, and the intent that follows holds only a
        // wake lock id with neither; both must show nothing.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("push_id", "602")));
        service.zzm(new Intent().putExtra("android.support.content.wakelockid", 7));
        assertTrue(notifications.getAllNotifications().isEmpty());

        // the text alone is enough
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("alert", "Концерт на набережной")));
        // A message with alert text and no push_id still gives exactly one notification.
        assertEquals(1, notifications.getAllNotifications().size());
    }

    /**
     * GETs the device's record by id from the push server and returns the parsed JSON object from
     * parseData; the tests read its token field.
     */
    private JSONObject device(long id) {
        return (JSONObject) HttpClient.execute("https://push.service.example/api/devices/" + id, 5000, false,
                new JsonObjectParser()).parseData;
    }

    @Test
    public void tokenRefreshRegistersTheDeviceThenUpdatesItsToken() throws Exception {
        assertEquals(GCMInstanceIDListenerService.class.getName(), serviceFor("com.google.firebase.INSTANCE_ID_EVENT"));
        Config.putBoolean(preferences, "push_enable", true);
        // With the push id deleted, getPushId() is negative, so the wait below ends only once
        // registration stores a new id.
        GlobalContext.deletePushId();

        ServiceController<GCMInstanceIDListenerService> service = Robolectric.buildService(GCMInstanceIDListenerService.class).create();
        service.startCommand(0, 1);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GlobalContext.getPushId() >= 0;
            }
        });
        final long id = GlobalContext.getPushId();
        assertTrue(standIn.logged("push device " + id + " registered"));
        // The server must hold the same token that FirebaseInstanceId hands out.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device(id).getString("token"));

        // a new token goes to the same device
        FirebaseInstanceId.getInstance().deleteInstanceId();
        // After deleteInstanceId, getToken gives a fresh token, which the second start must send
        // to the server.
        final String token = FirebaseInstanceId.getInstance().getToken();
        service.startCommand(0, 2);
        StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return token.equals(device(id).getString("token"));
            }
        });
        // The id is unchanged, so the new token updated the existing record instead of registering
        // a second device.
        assertEquals(id, (long) GlobalContext.getPushId());
    }

    @Test
    public void pollingShowsEachPendingPushOnce() throws Exception {
        Config.putBoolean(preferences, "push_enable", true);
        GlobalContext.deletePushId();
        // Registration is called directly and must return RC_OK, so the poll below runs with a
        // stored device.
        assertEquals(PushApplicationApi.RC_OK, PushApplicationApi.registerDevice(preferences,
                FirebaseInstanceId.getInstance().getToken(), GlobalContext.getUserId(), GlobalContext.getDeviceId()));

        PushCheckServiceNew service = Robolectric.buildService(PushCheckServiceNew.class).create().get();
        // onHandleWork runs on the test thread, so the notifications are counted as soon as it
        // returns, with no wait.
        service.onHandleWork(new Intent());
        // the seed's three pushes of the last two days
        assertEquals(3, notifications.getAllNotifications().size());
        assertEquals("Скидка 20% на пиццу по будням",
                notifications.getNotification(103).extras.getString(android.app.Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotification(101));
        assertNotNull(notifications.getNotification(102));
        // the check counts, and holds off the next one for 20 minutes
        assertFalse(PushCheckServiceNew.checkPushedAvailable());
        Config.putLong(preferences, "sdx", System.currentTimeMillis() - 21 * 60 * 1000);
        assertTrue(PushCheckServiceNew.checkPushedAvailable());

        // neither the next poll nor the push service shows them again
        notificationManager.cancelAll();
        service.onHandleWork(new Intent());
        // Push 102 was already shown by the poll, so the push service must not show it a second
        // time; the ids the poll showed also block the push service.
        Robolectric.buildService(GCMListenerService.class).create().get().zzm(new Intent()
                .putExtra("push_id", "102").putExtra("alert", "Фестиваль «Сырные дни» через неделю на Сусанинской площади"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    /** Wi-Fi on and connected to a network with the given BSSID, with an address. */
    private void connectWifi(String bssid) throws Exception {
        // Enables Wi-Fi in the shadow WifiManager with a completed connection to the given BSSID
        // and an address, then builds the network-state broadcast carrying a connected Wi-Fi
        // NetworkInfo.
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CityFree");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        // the system hands the broadcast to the receiver the manifest names for it
        Intent broadcast = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The receiver is found by action within this package and must be the only one; it is
        // created by reflection and its onReceive runs on the test thread, so the job checks can
        // follow at once.
        List<ResolveInfo> receivers = application.getPackageManager().queryBroadcastReceivers(
                new Intent(broadcast.getAction()).setPackage(application.getPackageName()), 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(application, broadcast);
    }

    @Test
    public void wifiConnectionStartsThePushCheckAtMostEveryTenMinutes() throws Exception {
        JobScheduler jobs = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        connectWifi("00:00:00:00:00:00");
        assertNull(jobs.getPendingJob(2017));

        connectWifi("a0:b1:c2:d3:e4:f5");
        assertNotNull(jobs.getPendingJob(2017));
        assertEquals(PushCheckServiceNew.class.getName(), jobs.getPendingJob(2017).getService().getClassName());
        // Scheduling stores a time under sdx, and that time gates the next start.
        assertTrue(preferences.getLong("sdx", 0) > 0);

        // With the job cancelled, an immediate reconnect schedules nothing because sdx is under
        // ten minutes old; moving it back 11 minutes lets the following connect schedule the job
        // again.
        jobs.cancel(2017);
        connectWifi("a0:b1:c2:d3:e4:f5");
        assertNull(jobs.getPendingJob(2017));
        Config.putLong(preferences, "sdx", System.currentTimeMillis() - 11 * 60 * 1000);
        connectWifi("a0:b1:c2:d3:e4:f5");
        assertNotNull(jobs.getPendingJob(2017));
    }
}
