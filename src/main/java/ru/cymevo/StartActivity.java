/*
 * Base class for launch activities: it starts the background start task, shows a percentage
 * estimated against a timeout, and runs a rotating sun animation. It also handles the startup
 * permission request and the push subscription choice. readData sets the deadline,
 * startTimersAndAnimations reads it, and the task's onFinished callback calls the subclass's
 * onDataRead. A Timer thread posts ticks to updateTimeHandler, which updates the percentage text
 * on the thread that created the handler.
 */
package ru.cymevo;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.cymevo.data.PushData;
import ru.cymevo.geo.LocationController;
import ru.cymevo.remote.server.api.push.PushApplicationApi;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.tasks.StartApplicationTask;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.LocationHelper;
import ru.beldelix.PermissionsUtils;

public abstract class StartActivity extends _AppCompatActivity implements IResultCallback {

    /**
     * Cached once found, so orientation changes and restarts reuse the same view.
     */
    private ImageView sunImageView;

    /**
     * Tracks whether the rotation is running, so orientation changes stop or restart it only when
     * needed.
     */
    private boolean sunAnimationStarted;
    TextView progress_percents;
    long timeStart;
    long timeEnd;
    private Timer timer;

    /**
     * Created without a Looper argument, so it belongs to the thread that builds the activity;
     * Timer ticks therefore update the TextView on that thread.
     */
    Handler updateTimeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // Elapsed time as a share of the window: with a 15000 ms window and 6000 ms elapsed,
            // the text is 40%. Values of 0 leave the text unchanged, and anything past the
            // deadline shows 100%.
            long percents = (long)((System.currentTimeMillis() - timeStart) * 100.0
                    / (timeEnd - timeStart));
            if(percents > 0){
                if(percents > 100)
                    percents = 100;
                progress_percents.setText(percents + "%");
            }
        }
    };

    /**
     * Returns true when nothing needs requesting, which is always the case below Android M.
     * Otherwise it asks for the missing permissions and returns false; the answer arrives later in
     * onRequestPermissionsResult.
     */
    protected boolean checkPermissions()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] Permissions = 
                                {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                };
            List<String> permissionsToRequest = new ArrayList<String>(); 
            for(String perm : Permissions)
            {
                if(!PermissionsUtils.checkPermission(this, perm))
                {
                    permissionsToRequest.add(perm);
                }
            }
            int N = permissionsToRequest.size();
            if(N > 0)
            {
                requestPermissions(permissionsToRequest.toArray(new String[N]), IPermissionCodes.PERMISSIONS_START_RC);
                return false;
            }
        }
        return true;
    }

    protected void readData()
    {
        final _Application application = (_Application)getApplication();
        final PushData rootPushData = application._rootData.pushData;
        // Timeout in milliseconds for the start task, also used as the progress bar's full width.
        final long START_TIMEOUT;
        // With the database present, 5 s are allowed when push data is already in memory, and 15 s
        // when it is not. Without the database, 20 s are allowed.
        if(true == getDatabasePath("mg.dat").exists())
        {
            if(rootPushData != null)
            {
                START_TIMEOUT = 5 * 1000;
            }
            else
            {
                START_TIMEOUT = 15 * 1000;
            }
        }
        else
        {
            START_TIMEOUT = 20 * 1000;
        }
        // Must be set before startProgressPercent, which measures against it.
        timeEnd = System.currentTimeMillis() + START_TIMEOUT;
        // The start task gets this activity as its callback, so completion or failure ends in
        // onFinished.
        application.getAsyncTaskExecutor().execute(new StartApplicationTask(application,
                START_TIMEOUT, 0, this), new Void[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if(permissions != null && grantResults != null)
        {
            // Only the startup request code is handled; other codes are ignored.
            if(requestCode == IPermissionCodes.PERMISSIONS_START_RC)
            {
                onGetPermissionResult(requestCode, permissions, grantResults);
            }
        }
    }

    protected void onGetPermissionResult(int requestCode, final String[] permissions,
            final int[] grantResults)
    {
        // Location starts only when fine location is granted; coarse and storage results do not
        // matter here.
        final boolean granted = PermissionsUtils.isPermissionGranted(
                Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults);
        if(granted)
        {
            startLocation();
        }
    }

    private void startLocation()
    {
        // Does nothing when location services are off or the application returns no controller.
        LocationHelper.LocationEnabledStatus status = LocationHelper.getLocationStatus(this);
        if(status.isEnabled())
        {
            LocationController controller = ((_Application)getApplication())
                    .getLocationController(status);
            if(controller != null)
            {
                controller.start();
            }
        }
    }

    @Override
    public void onFinished(IResultCallback.Result result, Throwable ex) {
        // A result arriving after the activity began finishing is dropped.
        if(!isFinishing()){
            if(ex == null)
            {
                try
                {
                    onDataRead();
                }
                catch(Throwable _ex)
                {
                    // An error in the subclass's completion handling is reported, and the screen
                    // closes instead of hanging.
                    TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(getApplication()), _ex, false);
                    finish();
                }
            }else{
                // The start task failed: an error dialog is shown, and any click closes the
                // activity.
                showErrorDialog(this.getText(R.string.start_error), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                });
            }
        }
    }

    private void startProgressPercent(){
        progress_percents = (TextView)findViewById(R.id.progress_percents);
        timeStart = System.currentTimeMillis();
        // If the deadline has already passed, no timer is started and the text keeps its layout
        // value.
        if(timeEnd - timeStart > 0){
            timer = new Timer();
            // First tick is immediate, then one per second until stopProgressPercent cancels it.
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    updateTimeHandler.sendEmptyMessage(1);
                }

            }, 0, 1000);
        }
    }

    private void stopProgressPercent(){
        if(timer != null){
            timer.cancel();
        }
    }

    protected void stopTimersAndAnimations(){
        stopSunAnimation();
        stopProgressPercent();
    }

    protected void startTimersAndAnimations(){
        startProgressPercent();
        startSunAnimation();
    }

    private void startSunAnimation()
    {
        if(sunImageView == null)
        {
            sunImageView = (ImageView)findViewById(R.id.sun);
        }
        // The sun is used only for application type 1; for other types it is hidden and no
        // animation runs.
        if(1 != ((_Application)getApplication()).getApplicationType())
        {
            if(sunImageView != null)
            {
                sunImageView.setVisibility(View.GONE);
            }
            return;
        }
        if(sunImageView != null)
        {
            sunAnimationStarted = true;
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            // Infinite repeat keeps the sun turning until stopSunAnimation clears it.
            animation.setRepeatCount(Animation.INFINITE);
            sunImageView.startAnimation(animation);
        }
    }

    private void stopSunAnimation()
    {
        sunAnimationStarted = false;
        if(sunImageView != null)
        {
            sunImageView.clearAnimation();
        }
    }

    /**
     * Guards so each choice sends its tracking event and does its work at most once per activity
     * instance.
     */
    protected boolean pushEnabled;

    protected boolean pushDisabled;

    /**
     * A null or false argument counts as "later".
     */
    protected void pushEnable(Boolean allow)
    {
        if(allow != null && allow)
        {
            if(!pushEnabled){
                final SharedPreferences preferences = Config.getSharedPreferences(this);
                // Persisting true stops SplashScreen from asking again on later launches.
                Config.putBoolean(preferences, "push_enable", allow);
                // Token lookup and device registration run off the calling thread; any failure
                // there is silently dropped.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            String registrationId = FirebaseInstanceId.getInstance().getToken();
                            PushApplicationApi.registerDevice(preferences, registrationId, GlobalContext.getUserId(), GlobalContext.getDeviceId());
                        }
                        catch(Throwable e)
                        {

                        }
                    }
                }).start();
                TrackerEventHelper.sendEventStatistics(new TrackerEvent(((_Application)this.getApplication()).getTracker(),
                        "push", "subscribe", TrackerEventHelper.makeLabel("click",
                                "yes")));
                pushEnabled = true;
            }
        }
        else
        {
            if(!pushDisabled){
                TrackerEventHelper.sendEventStatistics(new TrackerEvent(((_Application)this.getApplication()).getTracker(),
                        "push", "subscribe", TrackerEventHelper.makeLabel("click",
                                "later")));
                pushDisabled = true;
            }
        }
    }

    protected void showCityOnChangeOrientation(int orientation)
    {
        // Only application type 1 has the city and sun views that react to orientation.
        if(1 == ((_Application)getApplication()).getApplicationType())
        {
            moveSunOnChangeOrientation(orientation);
        }
    }

    private void moveSunOnChangeOrientation(int orientation)
    {
        View city = findViewById(R.id.city);
        if(city != null)
        {
            city.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE
                    : View.VISIBLE);
        }
        View img = sunImageView;
        if(img == null)
        {
            img = findViewById(R.id.sun);
            sunImageView = (ImageView)img;
        }
        if(img != null)
        {
            // Landscape hides the city and sun and stops the rotation; portrait shows them and
            // restarts the rotation if it was stopped.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if(sunAnimationStarted)
                {
                    stopSunAnimation();
                }
                img.setVisibility(View.GONE);
            }
            else
            {
                img.setVisibility(View.VISIBLE);
                if(!sunAnimationStarted)
                {
                    startSunAnimation();
                }
            }
        }
    }

    protected void initSplash()
    {
        setContentView(R.layout.splash);
        // Orientation changes are delivered only afterwards, so a screen that starts in landscape
        // is adjusted once here.
        if(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation)
        {
            showCityOnChangeOrientation(Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Called on the main flow when the start task succeeds; subclasses decide when to close.
     */
    protected abstract void onDataRead();

}
