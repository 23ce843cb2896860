package ru.cymevo;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.zxing.client.android.common.executor.AsyncTaskExecInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import ru.beldelix.LocationHelper;
import ru.cymevo.data.ApplicationVersion;
import ru.cymevo.data.RootData;
import ru.cymevo.database.DBHelper;
import ru.cymevo.device.DeviceId;
import ru.cymevo.geo.LocationController;
import ru.cymevo.svc.Notification;
import ru.cymevo.tracker.geo.GeoTracker;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.OptionsUtils;

/**
 * The application: holds the data loaded at start, the database, the task executor, the location
 * controller and the statistics tracker, and fills GlobalContext before any component runs.
 */
public class _Application extends Application {

    public RootData _rootData;

    private DBHelper dbHelper;
    private LocationController locationController;
    private GeoTracker tracker;
    private Logger extendedLog;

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
        GlobalContext.setDeviceId(DeviceId.get(this));
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            GlobalContext.setApplicationVersion(new ApplicationVersion(String.valueOf(info.versionCode), info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Pushes may arrive before any screen opens; from API 26 they show only on an existing channel.
        Notification.setupNotificationChannels(this);
        // Extended logging, once turned on in the developer menu, starts with every process.
        if (Config.getSharedPreferences(this).getBoolean("sf35dWmN", false)) {
            initExtendedLogger();
        }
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

    /**
     * The shared Universal Image Loader, configured on first use; disk cache files are named by
     * ImageLoaderFileNameGenerator.
     */
    public synchronized ImageLoader getImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(new ImageLoaderConfiguration.Builder(this)
                    .diskCacheFileNameGenerator(new ImageLoaderFileNameGenerator())
                    .defaultDisplayImageOptions(generateDefaultImageOptionsBuilder().build())
                    .build());
        }
        return imageLoader;
    }

    /**
     * A new builder on each call, so callers can change it: pictures are kept in memory and on disk.
     */
    public DisplayImageOptions.Builder generateDefaultImageOptionsBuilder() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
    }

    /**
     * Null until extended logging is started.
     */
    public Logger getExtendedLog() {
        return extendedLog;
    }

    /**
     * The extended log goes to a file in the log directory, besides logcat; a second call starts
     * it anew.
     */
    public void initExtendedLogger() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d %level [%thread] %logger: %msg%n");
        encoder.start();
        FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
        appender.setContext(context);
        appender.setFile(new File(getLogDirectory(this), getLogFilePrefix() + ".log").getAbsolutePath());
        appender.setEncoder(encoder);
        appender.start();
        ch.qos.logback.classic.Logger logger = context.getLogger("extended");
        logger.detachAndStopAllAppenders();
        logger.addAppender(appender);
        extendedLog = logger;
    }

    public static File getLogDirectory(Context context) {
        return context.getDir("logs", Context.MODE_PRIVATE);
    }

    public static String getLogFilePrefix() {
        return "extended";
    }

    /**
     * Starts with the log prefix, so the zip is found again among the logs.
     */
    public static String getLogZipFileName() {
        return getLogFilePrefix() + ".zip";
    }

    /**
     * 1 is the city application: the rotating sun on the splash screen.
     */
    public int getApplicationType() {
        return 1;
    }

    /**
     * The two-letter country code phones are formatted for: the "country_code" option, else the
     * locale's country.
     */
    public String getISO3Country() {
        return OptionsUtils.getCountryCode(this);
    }

    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The news tag tabs show whenever there are news tags.
     */
    public boolean isNewsTagsSupported() {
        return true;
    }

    public Locale getCurrentLocale() {
        return getResources().getConfiguration().locale;
    }

    public File getTempCacheDirectory() {
        return getCacheDir();
    }
}
