/*
 * Shows a form where the user writes an error report, optionally tied to an entity, and posts it
 * to the server in the background. setData supplies the title and entity before the view is built,
 * and createView reads the entity once to show an Organization's title. The menu's OK item runs
 * apply, which rejects empty text and passes the message to onApply. onApply shows the progress
 * bar, builds a BugReport from the text, the entity's type and id and the current user id, and
 * runs it on the application's executor. The callback hides the progress and then either routes
 * the error to the authorization helper or reports success and closes the fragment.
 */
package ru.cymevo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.BugReport;
import ru.cymevo.data.Entity;
import ru.cymevo.data.Organization;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.BugReportApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.KeyboardHelper;

public class SendErrorReportFragment extends BaseFragment {
    public static final String NAME = "SendErrorReportFragment";

    /**
     * Returned by getTitle; stays null until setData runs.
     */
    protected CharSequence title;
    /**
     * Read both when the view is built and when the report is sent; null means the report carries
     * no entity type or id.
     */
    protected Entity       entity;
    protected View         rootView;
    /**
     * Found by android.R.id.progress in the inflated layout and checked for null before each use.
     */
    protected ProgressBar  progress;

    public SendErrorReportFragment() {
        hasOptionsMenu();
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    /**
     * Must run before createView to affect the title line, because the entity is checked only once
     * there; onApply reads the entity again at send time.
     */
    public void setData(CharSequence title, Entity entity) {
        this.title = title;
        this.entity = entity;
    }

    @Override
    public boolean isSupportsBottomBar() {
        return false;
    }

    /**
     * Runs before super.onDetach, while getActivity still returns the host activity whose keyboard
     * is hidden.
     */
    @Override
    public void onDetach() {
        KeyboardHelper.hideSoftKeyboard(getActivity());
        super.onDetach();
    }

    @Nullable
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.send_error_report, container, false);
        progress = (ProgressBar) rootView.findViewById(android.R.id.progress);

        // Only an Organization gets its title shown; for any other entity, or none, item_title
        // keeps the state the layout gives it.
        if (entity != null && entity instanceof Organization) {
            setReportTitle(((Organization)entity).title);
        }

        final EditText editText = (EditText) rootView.findViewById(R.id.error_report);
        // While a finger is down on the field, the parent is told not to intercept touches, so the
        // field can scroll its own content instead of the enclosing view; interception is allowed
        // again on ACTION_UP. Returning false still lets the EditText handle the event as usual.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.error_report) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // ACTION_MASK drops the pointer-index bits, so the comparison matches
                    // ACTION_UP for any pointer.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the keyboard on the report field once the view exists.
        KeyboardHelper.showSoftKeyboard((EditText) rootView.findViewById(R.id.error_report));
    }

    private void setReportTitle(String title) {
        TextView tv = (TextView) rootView.findViewById(R.id.item_title);
        tv.setText(title);
        tv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // beforeCreateOptionsMenu sees the menu first; clear then removes items already in it, so
        // the inflated send_error_report items are all that remain.
        beforeCreateOptionsMenu(menu);
        menu.clear();
        inflater.inflate(R.menu.send_error_report, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_ok == item.getItemId()) {
            apply();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void apply() {
        EditText editText = (EditText) rootView.findViewById(R.id.error_report);
        Editable editable = editText.getText();
        // Only a length of zero counts as empty: text of a single space is sent as the message "
        // ", while "" hides the keyboard and shows the a86 error toast without sending.
        String msg = editable.length() == 0 ? null : editable.toString();
        if (msg == null) {
            KeyboardHelper.hideSoftKeyboard(editText);
            showErrorToast(R.string.a86);
            return;
        }
        onApply(msg);
    }

    protected void onApply(String msg) {
        FragmentActivity activity = getActivity();
        // Without an activity nothing is sent and the progress bar stays hidden.
        if (null == activity) {
            return;
        }

        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        IResultCallback callback;
        Integer         entityType;
        Long            entityId;

        // With a null entity both values are null and go into the BugReport as they are.
        entityType = entity != null ? entity.entityType : null;
        entityId   = entity != null ? entity.id         : null;

        final _Application app = (_Application) activity.getApplicationContext();

        // A failed send shows the error and keeps the form and its text. The tracker event, the
        // s9 toast and close() follow a report the server took.
        callback = new IResultCallback() {
            @Override
            public void onFinished(Result rc, Throwable error) {
                // Спрятать прогер-бар
                hideProgress();
                if (null != error) {
                    // The HTTP result of the failed request is passed along when the callback
                    // received one; the form and its text stay in place.
                    UserAuthorizationHelper.processAuthorizationError(error, null != rc ? ((HttpRequestTask.Result) rc).httpResult : null, getActivity());
                    return;
                }
                TrackerEventHelper.sendEventStatistics(new TrackerEvent(app.getTracker(), "app", "send_error"));
                showInfoToast(R.string.s9, true);
                // Закрыть фрагменет
                close();
            }
        };

        KeyboardHelper.hideSoftKeyboard(activity);
        // The BugReport is built on the calling thread with the user id read now, while the
        // functor reads the user id and token again when it posts; the callback gets the result
        // and the execute call passes an empty argument array.
        app.getAsyncTaskExecutor().execute(new HttpRequestTask<BugReport>(new BugReport(null, msg, entityType, entityId, GlobalContext.getUserId()), new HttpRequestTask.HttpFunctor<BugReport>() {
            @Override
            public HttpClient.Result invoke(BugReport value) {
                return BugReportApi.postBugReport(value, GlobalContext.getUserId(), GlobalContext.getUserToken());
            }
        }, callback), new String[]{});
    }

    private void hideProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }
}
