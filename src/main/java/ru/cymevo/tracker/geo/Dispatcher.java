/*
 * Collects tracker events, attaches a device location to each and sends them in batches by HTTP
 * POST from a background thread. submit queues located events for sending and parks the rest in a
 * waiting queue, which onLocationChanged empties when a fix arrives. launch keeps at most one
 * sending thread alive by setting mRunning under mThreadControl. That thread wakes after each
 * mDispatchInterval or when forceDispatch releases mSleepToken, sends the whole queue and stops
 * once the queue is empty.
 */
package ru.cymevo.tracker.geo;

import android.location.Location;
import android.os.Process;

import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ru.cymevo._Application;
import ru.cymevo.geo.LocationController;
import ru.cymevo.network.HttpClient;
import ru.cymevo.network.IRequestBody;
import ru.cymevo.parser.JsonObjectParser;
import ru.beldelix.LocationHelper;

// Дисптчер залысывает данные на сервер
class Dispatcher implements LocationListener {

    private static final String LOGGER_TAG = "Geo.Tracker.Dispatcher";
    public static final long DEFAULT_DISPATCH_INTERVAL = 2 * 60 * 1000L;

    private final LinkedBlockingQueue<Event> mDispatchQueue = new LinkedBlockingQueue<Event>();
    private final LinkedBlockingQueue<Event> mWaitingLocationQueue = new LinkedBlockingQueue<Event>();

    private final Object mThreadControl;
    private final Semaphore mSleepToken;
    private final _Application application;

    private final LocationController locationController;

    private final long MAX_TIMEOUT = 10*60*1000L;   // 10 минут

    public Dispatcher(final _Application application) {

        this.mThreadControl = new Object();
        this.mSleepToken = new Semaphore(0);
        this.application = application;

        locationController = application.getLocationController(LocationHelper.getLocationStatus(application));
        locationController.addLocationListener(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location != null) {
            try {
                Iterator<Event> iterator = mWaitingLocationQueue.iterator();
                int count = 0;
                while (iterator.hasNext()) {
                    final Event event = iterator.next();

                    iterator.remove();  // из очереди исключаем по любому

                    // добавляем в очередь на отправку, если интервал времени между событием и получением локации
                    //  в пределах 10 минут с момента возникновения события
                    if((location.getTime() - event.time) < MAX_TIMEOUT) {
                        // Example: an event at minute 0 with a fix timed at minute 9 is sent with
                        // that fix; with a fix at minute 11 it is dropped, since it was already
                        // removed above.
                        event.location = location;
                        mDispatchQueue.add(event);
                        count++;
                    }

                }

                // More than three moved events trigger an immediate send whatever the interval is;
                // one to three only start the thread, and not when the interval is -1.
                if(count > 3) {
                    forceDispatch();
                } else if (count > 0 && mDispatchInterval != -1) {
                    launch();
                }
            } catch (Throwable exception) {
                //ignore logging
            }
        }
    }



    public void submit(Map<String, String> parameters) {
        // With the controller disabled the event is dropped without being queued.
        if(locationController.isEnabled()) {
            Location location = locationController.getLocation(MAX_TIMEOUT);
            if(location != null) {
                mDispatchQueue.add(new Event(parameters, location, System.currentTimeMillis()));
                // Если задан интервал, то запускаем поток отправки
                if (mDispatchInterval != -1) {
                    launch();
                }
            } else {
                mWaitingLocationQueue.add(new Event(parameters, location, System.currentTimeMillis()));
            }
        }
    }

    /**
     * -1 stops new events from starting the sending thread; any negative value also makes a
     * running thread stop after its current pass.
     */
    private volatile long mDispatchInterval = DEFAULT_DISPATCH_INTERVAL;

    public void setDispatchInterval(long interval) {
        mDispatchInterval = interval;
        if(mDispatchInterval != -1) {
            launch();
        }
    }

    public long getDispatchInterval() {
        return mDispatchInterval;
    }

    private volatile boolean mRunning = false;
    /**
     * Returns true only when it starts a thread. mRunning is tested and set under mThreadControl,
     * pairing with the exit check in mLoop, so an event queued while the thread is stopping is
     * either sent by it or starts a new thread.
     */
    private boolean launch() {
        synchronized (mThreadControl) {
            if (!mRunning) {
                mRunning = true;
                final Thread dispatchThread = new Thread(mLoop);
                dispatchThread.start();
                return true;
            }
        }
        return false;
    }

    public boolean forceDispatch() {
        // If a thread is already running, the released permit cuts its current wait short or makes
        // its next wait return at once. A newly started thread still waits one interval before
        // sending unless a permit is already available.
        if (!launch()) {
            mSleepToken.release();
            return false;
        }

        return true;
    }

    private Runnable mLoop = new Runnable() {
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (mRunning) {
                try {
                    // Returns after the interval or at a released permit; a negative interval
                    // returns at once.
                    mSleepToken.tryAcquire(mDispatchInterval, TimeUnit.MILLISECONDS);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }

                // begin send
                if (!mDispatchQueue.isEmpty()) {
                    final ArrayList<Event> events = new ArrayList<Event>();
                    mDispatchQueue.drainTo(events);
                    // A failed batch of fewer than 32 events is requeued for the next pass; a
                    // failed batch of 32 or more is dropped.
                    if (!send(events) && events.size() < 32) {
                        mDispatchQueue.addAll(events);
                    }
                    events.clear();
                }

                // end sending
                synchronized (mThreadControl) {
                    // A negative interval ends the thread after this pass even when events remain
                    // queued.
                    if (mDispatchQueue.isEmpty()) {
                        mRunning = false;
                        break;
                    }
                    else if(mDispatchInterval < 0){
                        mRunning = false;
                        break;
                    }
                }
            }
        }
    };

    /**
     * Succeeds only when HttpClient returns a result with rc 0; an empty list fails without any
     * request.
     */
    private boolean send(final ArrayList<Event> events){
        if(events.isEmpty()){
            return false;
        }

        final String url = "https://api.tracker.example/api/v1_01/geo-records";

        final IRequestBody requestBody = new EventsRequestBody("POST", events, application);
        final HttpClient.Result result = HttpClient.execute(url, requestBody, new JsonObjectParser());
        if(result != null && result.rc == 0) {
            // success
            return true;
        }

        return false;
    }
}
