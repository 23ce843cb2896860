/*
 * Runs the launch screen: it may first ask whether to allow push notifications, and meanwhile it
 * starts loading app data through the base class. Two flags decide when the screen may close.
 * dataRead is set by the load callback, and pushAnswered is set by a button click. The activity
 * returns RESULT_OK and finishes only once data is read and either no question was shown or it has
 * been answered. Whichever of the two events comes second triggers the finish.
 */
package ru.cymevo;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ru.cymevo.database.DbOptionsHelper;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;

public class SplashScreen extends StartActivity implements View.OnClickListener
{

    private long startTime;

    private boolean waitingPushAnswer;

    private boolean pushAnswered;

    private boolean dataRead;

    @Override
    protected void onCreate(Bundle icicle)
    {
        // Taken before super.onCreate so the start event's duration also covers base-class setup.
        startTime = System.currentTimeMillis();
        // Window features must be requested before any content view is set, which initSplash or
        // showAskPushScreen does below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(icicle);
        boolean askPush = false;
        try
        {
            askPush = askPushNotification();
        }
        catch(Throwable ex)
        {
            // A failure while deciding is reported but not rethrown; askPush stays false and the
            // normal splash is shown.
            TrackerExceptionHelper
                    .sendExceptionStatistics(TrackerHelper.getTracker(this), ex, false);
        }
        if(askPush)
        {
            showAskPushScreen();
        }
        else
        {
            initSplash();
        }
        // Loading starts in both branches, so data reads while the user looks at the question.
        readData();
        if(!askPush)
        {
            // readData must run first: it sets timeEnd, which the progress percentage is measured
            // against.
            startTimersAndAnimations();
        }
    }

    private void showAskPushScreen()
    {
        setContentView(R.layout.intro);
        View not_now_btn = findViewById(R.id.intro_notifications_not_now_btn);
        not_now_btn.setOnClickListener(this);
        boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);
        View mainView = findViewById(R.id.layout);
        // The question panel is inflated separately and inserted as the first child of the intro
        // layout's root view.
        View introNotificationView = getLayoutInflater().inflate(R.layout.intro_notifications, null);
        if(isLandscape)
        {
            introNotificationView.findViewById(R.id.intro_notification_icon).setVisibility(View.GONE);
        }
        introNotificationView.findViewById(R.id.intro_notifications_allow_button).setOnClickListener(this);
        ((ViewGroup)mainView).addView(introNotificationView, 0);
        // Makes onDataRead hold the screen open until a button is pressed.
        waitingPushAnswer = true;
    }

    /**
     * Decides whether to show the push question on this launch; a zero option disables its rule.
     */
    private boolean askPushNotification()
    {
        final SharedPreferences sp = Config.getSharedPreferences(this);
        // Once push is enabled, pushEnable stores true under this key, so the question is never
        // asked again.
        if(sp.getBoolean("push_enable", false))
        {
            return false;
        }
        // Without the database file there are no options to read, so the question is skipped and
        // the run is not counted.
        if(!getDatabasePath("mg.dat").exists())
        {
            return false;
        }
        int runCount = sp.getInt("run_count", 0);
        runCount++;
        Config.putInt(sp, "run_count", runCount);
        final _Application application = (_Application)getApplication();
        final SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
        final int ASK_PUSHES_N = DbOptionsHelper.getInt(db, "ask_pushes_n", 0);
        // Counting rule: with ask_pushes_n = 3, runs 3, 6, 9 and so on ask.
        if(ASK_PUSHES_N != 0 && runCount % ASK_PUSHES_N == 0)
        {
            return true;
        }
        final int ASK_PUSHES_PROBABILITY = DbOptionsHelper.getInt(db,
                "ask_pushes_probability", 0);
        if(ASK_PUSHES_PROBABILITY != 0)
        {
            // Random-like rule based on the clock: with a value of 4, roughly one launch in four
            // asks.
            if(0 == System.currentTimeMillis() % ASK_PUSHES_PROBABILITY)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);   
        // While the question is shown, its icon is hidden in landscape and shown in portrait, as
        // in showAskPushScreen.
        if(waitingPushAnswer)
        {
            View icon = findViewById(R.id.intro_notification_icon);
            if(icon != null)
            {
                icon.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE
                        : View.VISIBLE);
            }
        }
        showCityOnChangeOrientation(newConfig.orientation);
    }

    @Override
    protected void onDataRead()
    {
        dataRead = true;
        // Data arrived before an answer; onPushAnswered calls this method again after the click.
        if(waitingPushAnswer && !pushAnswered)
        {
            return;
        }
        stopTimersAndAnimations();
        try
        {
            // The event carries the launch time in milliseconds since onCreate; a tracking failure
            // must not stop the screen from closing.
            TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper
                    .getTracker(getApplication()), "app", "start", null, null, null,
                    System.currentTimeMillis() - startTime));
        }
        catch(Throwable ignore)
        {
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.intro_notifications_allow_button:
            pushEnable(true);
            onPushAnswered();
            break;
        case R.id.intro_notifications_not_now_btn:
            // "Not now" does not call pushEnable, so no preference and no "later" event are
            // recorded here.
            onPushAnswered();
            break;
        }
    }

    private void onPushAnswered()
    {
        pushAnswered = true;
        if(dataRead)
        {
            onDataRead();
        }
        else
        {
            // The data is still loading, so the question layout is replaced by the splash and
            // progress starts counting from now.
            initSplash();
            startTimersAndAnimations();
        }
    }
}
