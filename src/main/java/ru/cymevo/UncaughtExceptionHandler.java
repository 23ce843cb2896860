/*
 * Catches any uncaught throwable, wraps it and reports it to the tracker, then writes it to the
 * application's extended log when one exists. It saves the wrapped exception, serialized as a hex
 * string, in shared preferences under a fixed key. Finally it hands the exception to the
 * previously installed default handler. The save and the hand-off always run on the main thread,
 * posted there when the crash happens elsewhere.
 */
package ru.cymevo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;

import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.SerializeHelper;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{

    private final Activity m_context;

    private final Thread.UncaughtExceptionHandler m_previousHandler;

    public UncaughtExceptionHandler(Activity context,
            Thread.UncaughtExceptionHandler previousHandler)
    {
        this.m_context = context;
        this.m_previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(final Thread thread, Throwable ex)
    {
        if(ex == null)
            return;
        // The printed trace is collected here but not used further in this method.
        StringWriter stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));
        final Throwable uncaughtEx = new UncaughtException(ex);
        // Passes true as the last argument, whereas the non-fatal reports elsewhere in these
        // classes pass false.
        TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(m_context),
                uncaughtEx, true);
        // Logging errors are swallowed so they cannot stop the preference save and delegation
        // below.
        try
        {
            _Application app = (_Application)GlobalContext.getApplication();
            if(app != null)
            {
                Logger log = app.getExtendedLog();
                if(log != null)
                {
                    log.error("UncaughtException", ex);
                }
            }
        }
        catch(Throwable t)
        {
        }
        if(isUIThread())
        {
            invokeUnhandledExceptionActivity(thread, uncaughtEx);
        }
        else
        {
            // A crash on a background thread posts the rest of the work to the main looper instead
            // of running it on the failing thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    invokeUnhandledExceptionActivity(thread, uncaughtEx);
                }
            });
        }
    }

    private void invokeUnhandledExceptionActivity(Thread thread, Throwable exception)
    {
        // apply() writes to memory at once and to disk asynchronously, before the previous handler
        // runs.
        Config.getSharedPreferences(m_context).edit()
                .putString("UncaughtExceptionContext", SerializeHelper.serializeObjectToHexString(exception)).apply();
        m_previousHandler.uncaughtException(thread, exception);
    }

    private boolean isUIThread()
    {
        Looper mainLooper = Looper.getMainLooper();
        return mainLooper.getThread() == Thread.currentThread();
    }

    /**
     * Wrapper marking reports from this handler; the original throwable is kept as its cause.
     */
    public static class UncaughtException extends Throwable
    {

        public UncaughtException(Throwable e)
        {
            super(e);
        }

    }
}
