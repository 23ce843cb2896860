/*
 * Base activity for the app. In onCreate it lifts StrictMode thread checks and installs the crash
 * handler. On saving state it adds a fixed key to the bundle, reports save errors, and uses
 * reflection to call noteStateNotSaved on the fragment manager. It also gives no-op defaults for
 * the fragment interface and shows snackbar messages and error dialogs.
 */
package ru.cymevo;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.cymevo.fragment.BaseFragment;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.Clipboard;

public class _AppCompatActivity extends AppCompatActivity implements IFragmentInterface
{
    /**
     * Static, so it holds the first handler that is not the app's own; later activities wrap it
     * again instead of wrapping each other.
     */
    private static Thread.UncaughtExceptionHandler sDefaultHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Allows all operations, such as disk or network access, on the thread that runs onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        // Each created activity replaces the app handler, always wrapping the same original
        // default handler.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // When the current handler is already the app's, the saved original is kept, so handlers
        // never nest.
        if(!(current instanceof UncaughtExceptionHandler))
        {
            sDefaultHandler = current;
        }
        Thread.UncaughtExceptionHandler exHandler = new UncaughtExceptionHandler(this, sDefaultHandler);
        Thread.setDefaultUncaughtExceptionHandler(exHandler);
    }

    @Override
    public void setTitleText(CharSequence title)
    {
        ActionBar actionBar = getSupportActionBar();
        // A missing action bar or null title leaves the current title unchanged.
        if(null != actionBar && title != null)
        {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onCloseFragment(BaseFragment fragment, CharSequence backTitle)
    {

    }

    @Override
    public CharSequence onOpenFragment(BaseFragment fragment, CharSequence title)
    {
        return null;
    }

    @Override
    public BottomNavigationBar getBottomNavigationBar()
    {
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        final String _KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String _VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        if(outState != null)
        {
            // A fixed key/value pair is always added to the bundle before the superclass saves its
            // state.
            outState.putString(_KEY, _VALUE);
        }
        try
        {
            super.onSaveInstanceState(outState);
        }
        catch(Throwable e)
        {
            // A failure while saving is reported, and the reflective call below still runs.
            TrackerExceptionHelper
                    .sendExceptionStatistics(TrackerHelper.getTracker(this), e, false);
        }
        invokeFragmentManagerNoteStateNotSaved();
    }

    private void invokeFragmentManagerNoteStateNotSaved()
    {
        if(Build.VERSION.SDK_INT < 11)
        {
            return;
        }
        try
        {
            // Walks up the class chain until the class named Activity. If none is found,
            // getSuperclass reaches null and the resulting exception is logged below.
            Class clazz = getClass();
            do
            {
                clazz = clazz.getSuperclass();
            }
            while(!"Activity".equals(clazz.getSimpleName()));
            Field fragmentMgrField = clazz.getDeclaredField("mFragments");
            fragmentMgrField.setAccessible(true);
            Object fragmentMgr = fragmentMgrField.get(this);
            Class cls = fragmentMgr.getClass();
            // Looks up noteStateNotSaved on the concrete class of the mFragments object; any
            // reflection failure is only logged.
            Method noteStateNotSavedMethod = cls.getDeclaredMethod("noteStateNotSaved");
            noteStateNotSavedMethod.invoke(fragmentMgr);
            Log.d("DLOutState", "Successful call for noteStateNotSaved!!!");
        }
        catch(Exception ex)
        {
            Log.e("DLOutState", "Exception on work a FM.noteStateNotSaved",
                    ex);
        }
    }

    private void showSnackBar(CharSequence text, boolean isLongDuration, int snackbarBackgroundColor, int actionTextColor) 
    {
        try
        {
            int toastDuration;
            if (isLongDuration) {
                toastDuration = Snackbar.LENGTH_LONG;
            } else {
                toastDuration = Snackbar.LENGTH_SHORT;
            }
            // Anchored to the root content view; any failure, such as a missing view, is reported
            // and no snackbar appears.
            Snackbar sb = Snackbar.make(findViewById(android.R.id.content), text, toastDuration);
            sb.getView().setBackgroundColor(snackbarBackgroundColor);
            sb.setActionTextColor(actionTextColor);
            sb.show();
        }
        catch(Throwable e)
        {
            TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper
                    .getTracker(this), e, false);
        }
    }

    public void showErrorToast(int resourceId, boolean isLongDuration)
    {
        CharSequence text = this.getText(resourceId);
        showSnackBar(text, isLongDuration, Color.RED, Color.WHITE);
    }

    public void showErrorToast(CharSequence text, boolean isLongDuration)
    {
        showSnackBar(text, isLongDuration, Color.RED, Color.WHITE);
    }

    public void showInfoToast(int resourceId, boolean isLongDuration)
    {
        showSnackBar(this.getText(resourceId), isLongDuration, getResources().getColor(R.color.info_title_color), Color.WHITE);
    }

    public void showInfoToast(CharSequence text, boolean isLongDuration)
    {
        showSnackBar(text, isLongDuration, getResources().getColor(R.color.info_title_color), Color.WHITE);
    }

    public void showErrorDialog(CharSequence text, DialogInterface.OnClickListener listener)
    {
        DialogHelper.showError(this, text, listener);
    }

    public void showErrorDialogWithCopyButton(final CharSequence title, final String exceptionMessageText,
                                              float textSize, final DialogInterface.OnClickListener listener)
    {
        DialogInterface.OnClickListener internalListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The negative button copies the message and confirms with a snackbar; the
                // caller's listener is still called for every button.
                if(i == DialogInterface.BUTTON_NEGATIVE && !TextUtils.isEmpty(exceptionMessageText))
                {
                    Clipboard.copyToClipboard(GlobalContext.getApplication(), exceptionMessageText);
                    showInfoToast(R.string.copy_error_text_message, true);
                }
                if(listener != null)
                {
                    listener.onClick(dialogInterface, i);
                }
            }
        };

        CharSequence copyButtonText = null;
        // A copy label is only given when there is message text to copy.
        if(exceptionMessageText != null && exceptionMessageText.length() != 0)
        {
            copyButtonText = getText(R.string.a101);
        }

        DialogHelper.show(this, textSize, getText(R.string.app_name), title, R.drawable.ic_error_black_24dp, getText(R.string.ok), copyButtonText, true, internalListener);

    }
}
