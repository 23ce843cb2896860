package ru.cymevo;

import android.app.Application;
import android.os.AsyncTask;

import com.google.zxing.client.android.common.executor.AsyncTaskExecInterface;

import ru.beldelix.LocationHelper;
import ru.cymevo.data.RootData;
import ru.cymevo.database.DBHelper;
import ru.cymevo.geo.LocationController;
import ru.cymevo.tracker.geo.GeoTracker;
import ru.cymevo.utils.GlobalContext;

/**
 * The application: holds the data loaded at start, the database, the task executor, the location
 * controller and the statistics tracker, and fills GlobalContext before any component runs.
 */
public class _Application extends Application {

    public RootData _rootData;

    private DBHelper dbHelper;
    private LocationController locationController;
    private GeoTracker tracker;

    private final AsyncTaskExecInterface asyncTaskExecutor = new AsyncTaskExecInterface() {
        @Override
        public <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalContext.setApplication(this);
        _rootData = new RootData();
        GlobalContext.setRootData(_rootData);
    }

    public synchronized DBHelper getDbHelper() {
        if (null == dbHelper) {
            dbHelper = new DBHelper(this);
        }
        return dbHelper;
    }

    public AsyncTaskExecInterface getAsyncTaskExecutor() {
        return asyncTaskExecutor;
    }

    /**
     * One controller for the whole application; later calls pass on the current location status.
     */
    public synchronized LocationController getLocationController(LocationHelper.LocationEnabledStatus status) {
        if (null == locationController) {
            locationController = new LocationController(this, status);
        } else {
            locationController.setLocationStatus(status);
        }
        return locationController;
    }

    public synchronized GeoTracker getTracker() {
        if (null == tracker) {
            tracker = new GeoTracker(this);
        }
        return tracker;
    }
}
