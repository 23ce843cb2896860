/*
 * Shows a form for creating an event and, when the OK menu action is chosen, sends the entered
 * data to the server. Date and time pickers write into startCalendar or endCalendar and then
 * reformat the matching text field. apply() reads those text fields back rather than the
 * calendars, so the calendars only seed the pickers and the initial text. apply() also gathers an
 * optional location and parses the fields into epoch milliseconds, then hands everything to
 * onApply(). onApply() restores authorization, runs an HttpRequestTask on the application's
 * executor and closes the fragment when the request finishes. createView must run before any
 * member that looks up views, since every lookup searches rootView.
 */
package ru.cymevo.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import com.google.zxing.client.android.common.executor.AsyncTaskExecInterface;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.EventRequest;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.geo.LocationController;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.EventApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.ImageControlHelper;
import ru.cymevo.utils.PhoneControlHelper;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.KeyboardHelper;
import ru.beldelix.LocationHelper;

public class AddEventFragment extends BaseFragment {
    public static final String NAME = "AddEventFragment150";

    public AddEventFragment(){
        hasOptionsMenu();
    }

    /**
     * Set only through setData and returned by getTitle; stays null if setData is never called.
     */
    protected CharSequence title;
    @Override
    public CharSequence getTitle() {
        return title;
    }

    /**
     * getText resolves the string through the fragment's resources, so this needs the fragment
     * attached to a context.
     */
    protected CharSequence getDescriptionLabel(){
        return getText(R.string.add_events_event_title_prompt);
    }

    public void setData(CharSequence title){
        this.title = title;
    }

    /**
     * Inflated layout searched by every view lookup in this class; null until createView runs.
     */
    protected View rootView;
    /**
     * Built in createView; apply() reads the chosen picture files from it through getImages().
     */
    protected ImageControlHelper imagesControl;
    /**
     * Built in createView; apply() reads the entered numbers from it through getPhones().
     */
    protected PhoneControlHelper phonesControl;
    /**
     * May be null if the layout has no view with android.R.id.progress, so every use checks for
     * null first.
     */
    protected ProgressBar progress;

    @Override
    public void onDetach() {
        // Hides the keyboard before the superclass detaches, while getActivity() still returns the
        // host.
        KeyboardHelper.hideSoftKeyboard(getActivity());
        super.onDetach();
    }

    @Nullable
    @Override
    public View createView(@Nullable final LayoutInflater inflater,
                           @Nullable final ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is handed back to the caller to attach;
        // it is also kept in rootView for later lookups.
        this.rootView = inflater.inflate(R.layout.add_event,
                container, false);

        this.progress = (ProgressBar)this.rootView.findViewById(android.R.id.progress);

        // Both calendars restart at the current moment each time the view is created, so the start
        // and end fields first show the same date and time.
        startCalendar.setTimeInMillis(System.currentTimeMillis());
        endCalendar.setTimeInMillis(System.currentTimeMillis());

        // Writes the initial text into all four fields; apply() later parses these strings, not
        // the calendars.
        updateDate(R.id.add_events_event_start_date, startCalendar);
        updateTime(R.id.add_events_event_start_time, startCalendar);
        updateDate(R.id.add_events_event_end_date, endCalendar);
        updateTime(R.id.add_events_event_end_time, endCalendar);

        // Captured once so each click listener below builds its dialog with the same context.
        final Context ctx = getContext();

        getEditText(R.id.add_events_event_start_date).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(final View v) {
                // Calendar.MONTH and the dialog both count months from 0, so the value passes
                // straight through and comes back the same way in startDate.onDateSet.
                new DatePickerDialog(
                        ctx,
                        startDate, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });

        getEditText(R.id.add_events_event_start_time).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(final View v) {
                // The final true selects 24-hour mode, matching the HH:mm text the result is
                // written as.
                new TimePickerDialog(
                        ctx,
                        startTime, startCalendar.get(Calendar.HOUR_OF_DAY),
                        startCalendar.get(Calendar.MINUTE), true
                ).show();
            }
        });

        getEditText(R.id.add_events_event_end_date).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(final View v) {
                new DatePickerDialog(
                        ctx,
                        endDate, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
                        endCalendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });

        getEditText(R.id.add_events_event_end_time).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(final View v) {
                new TimePickerDialog(
                        ctx,
                        endTime, endCalendar.get(Calendar.HOUR_OF_DAY),
                        endCalendar.get(Calendar.MINUTE), true
                ).show();
            }
        });

        // Five image slots. The first passes -1 where the others pass a remove-button id, while
        // slots 1 to 4 each name both an add and a remove button.
        this.imagesControl = new ImageControlHelper(
                this.rootView,
                this,
                new ImageControlHelper.ImageControls[]{
                new ImageControlHelper.ImageControls(R.id.add_events_event_image_group,
                        R.id.add_events_event_add_image, -1),
                new ImageControlHelper.ImageControls(R.id.add_events_event_image_group1,
                        R.id.add_events_event_add_image1, R.id.add_events_event_remove_image1),
                new ImageControlHelper.ImageControls(R.id.add_events_event_image_group2,
                        R.id.add_events_event_add_image2, R.id.add_events_event_remove_image2),
                new ImageControlHelper.ImageControls(R.id.add_events_event_image_group3,
                        R.id.add_events_event_add_image3, R.id.add_events_event_remove_image3),
                new ImageControlHelper.ImageControls(R.id.add_events_event_image_group4,
                        R.id.add_events_event_add_image4, R.id.add_events_event_remove_image4)});

        // The end date group is visible only while the multi-day switch is on. apply() also reads
        // the switch to decide whether the end fields are parsed at all.
        getSwitch(R.id.add_events_event_multi_days).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener(){
                    @Override public void onCheckedChanged(
                            final CompoundButton buttonView, final boolean isChecked) {
                        final int visibility = true == isChecked ? View.VISIBLE : View.GONE;
                        AddEventFragment.this.rootView.findViewById(
                                R.id.add_events_event_end_date_group).setVisibility(visibility);
                    }
                });

        // Five phone rows laid out like the image slots, with the first row passing -1 in place of
        // a remove-button id; the add-phone button id is passed separately as the second argument.
        this.phonesControl = new PhoneControlHelper(this.rootView, R.id.add_events_event_add_phone,
                new PhoneControlHelper.PhoneControls[]{
                new PhoneControlHelper.PhoneControls(R.id.add_events_event_phone_group,
                        R.id.add_events_event_phone, -1),
                new PhoneControlHelper.PhoneControls(R.id.add_events_event_phone_group1,
                        R.id.add_events_event_phone1, R.id.add_events_event_remove_phone1),
                new PhoneControlHelper.PhoneControls(R.id.add_events_event_phone_group2,
                        R.id.add_events_event_phone2, R.id.add_events_event_remove_phone2),
                new PhoneControlHelper.PhoneControls(R.id.add_events_event_phone_group3,
                        R.id.add_events_event_phone3, R.id.add_events_event_remove_phone3),
                new PhoneControlHelper.PhoneControls(R.id.add_events_event_phone_group4,
                        R.id.add_events_event_phone4, R.id.add_events_event_remove_phone4)});

        return this.rootView;
    }

    /**
     * Uses a new formatter per call with Locale.US, so the day, month and year are written as
     * ASCII digits in dd/MM/yyyy order.
     */
    private void updateDate(final int editTextResourceId, final Calendar calendar){
        final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        this.getEditText(editTextResourceId).setText(df.format(calendar.getTime()));
    }

    /**
     * 24-hour pattern: a calendar set to 9:05 in the evening is written as 21:05.
     */
    private void updateTime(final int editTextResourceId, final Calendar calendar){
        final SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);
        this.getEditText(editTextResourceId).setText(df.format(calendar.getTime()));
    }

    /**
     * Holds the chosen start; the start pickers open at its current values and their listeners
     * write back into it.
     */
    protected Calendar startCalendar = Calendar.getInstance();
    /**
     * Changes only year, month and day, so an hour and minute already chosen through startTime are
     * kept.
     */
    DatePickerDialog.OnDateSetListener startDate = new DatePickerDialog.OnDateSetListener() {
        @Override public void onDateSet(
                final DatePicker view,
                final int year,
                final int monthOfYear,
                final int dayOfMonth) {
            AddEventFragment.this.startCalendar.set(Calendar.YEAR, year);
            AddEventFragment.this.startCalendar.set(Calendar.MONTH, monthOfYear);
            // Calendar.DATE is the same field as DAY_OF_MONTH.
            AddEventFragment.this.startCalendar.set(Calendar.DATE, dayOfMonth);
            AddEventFragment.this.updateDate(R.id.add_events_event_start_date,
                    AddEventFragment.this.startCalendar);
        }
    };
    /**
     * Changes only hour and minute; seconds and milliseconds keep whatever the calendar had, but
     * the HH:mm text never shows them.
     */
    TimePickerDialog.OnTimeSetListener startTime = new TimePickerDialog.OnTimeSetListener() {
        @Override public void onTimeSet(
                final TimePicker view, final int hourOfDay, final int minute) {
            AddEventFragment.this.startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            AddEventFragment.this.startCalendar.set(Calendar.MINUTE, minute);
            AddEventFragment.this.updateTime(R.id.add_events_event_start_time,
                    AddEventFragment.this.startCalendar);
        }
    };

    /**
     * Chosen end, filled and read the same way as startCalendar but through endDate and endTime.
     */
    protected Calendar endCalendar = Calendar.getInstance();

    DatePickerDialog.OnDateSetListener endDate = new DatePickerDialog.OnDateSetListener() {
        @Override public void onDateSet(
                final DatePicker view,
                final int year,
                final int monthOfYear,
                final int dayOfMonth) {
            AddEventFragment.this.endCalendar.set(Calendar.YEAR, year);
            AddEventFragment.this.endCalendar.set(Calendar.MONTH, monthOfYear);
            AddEventFragment.this.endCalendar.set(Calendar.DATE, dayOfMonth);
            AddEventFragment.this.updateDate(R.id.add_events_event_end_date,
                    AddEventFragment.this.endCalendar);
        }
    };
    TimePickerDialog.OnTimeSetListener endTime = new TimePickerDialog.OnTimeSetListener() {
        @Override public void onTimeSet(
                final TimePicker view, final int hourOfDay, final int minute) {
            AddEventFragment.this.endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            AddEventFragment.this.endCalendar.set(Calendar.MINUTE, minute);
            AddEventFragment.this.updateTime(R.id.add_events_event_end_time,
                    AddEventFragment.this.endCalendar);
        }
    };

    @Override
    public void onResume() {
        // Hides the target fragment's menu while this form is showing; onStop shows it again, so
        // the two calls must stay paired.
        getTargetFragment().setMenuVisibility(false);

        super.onResume();

        final View rootView = this.getRootView();

        // Hide the bottom bar after a short delay
        if (null != rootView) {
            // Runs 380 ms later on the view's message queue. The activity is fetched again at that
            // point because the fragment may have detached in the meantime, and the cast expects
            // the host to be a MainActivity.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final MainActivity activity = (MainActivity) AddEventFragment.this.getActivity();
                    if (null != activity) {
                        activity.showBottomBar(false, false);
                    }
                }
            }, 380L);
        }
    }

    @Override
    public void onStop() {
        // Restores the menu that onResume hid.
        getTargetFragment().setMenuVisibility(true);

        super.onStop();
    }

    @Override
    public boolean isSupportsBottomBar() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The base hook sees the menu before R.menu.add_event is inflated into it, and the
        // superclass runs last.
        this.beforeCreateOptionsMenu(menu);
        inflater.inflate(R.menu.add_event, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Only the OK action submits the form; every other item goes to the superclass.
        if (R.id.action_ok == id) {
            apply();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unchecked cast: the id must name an EditText inside rootView. An id not found gives null,
     * which fails only when the caller uses it.
     */
    private EditText getEditText(final int id) {
        return (EditText)this.rootView.findViewById(id);
    }

    private SwitchCompat getSwitch(final int id) {
        return (SwitchCompat)this.rootView.findViewById(id);
    }

    private ImageButton getImageButton(final int id) {
        return (ImageButton)this.rootView.findViewById(id);
    }

    /**
     * Latitude and longitude stay empty strings unless location is enabled, a controller exists
     * and it returns a fix; the limit passed is 7200000 ms, which is 2 × 60 × 60 × 1000.
     */
    private void apply() {
        try {
            String latitude = "";
            String longitude = "";

            final Activity activity = this.getActivity();
            final LocationHelper.LocationEnabledStatus locationStatus = LocationHelper.getLocationStatus(activity);

            if (locationStatus.isEnabled()) {
                final LocationController locationController =
                        ((_Application)activity.getApplication()).
                                getLocationController(locationStatus);
                if (null != locationController) {
                    // Accept a location no older than two hours
                    final Location location = locationController.getLocation(7200000L);
                    if (null != location) {
                        // String.valueOf writes the double in decimal form, for example 55.75.
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                    }
                }
            }

            final boolean isMultiDays = this.getSwitch(R.id.add_events_event_multi_days).isChecked();
            // Date and time text are joined with one space to fit the dd/MM/yyyy HH:mm pattern.
            // The parsed value is epoch milliseconds in the device's default time zone.
            final long startDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").
                    parse(this.getEditText(R.id.add_events_event_start_date).getText().toString() +
                            " " + this.getEditText(R.id.add_events_event_start_time).getText().toString()).getTime();
            // Without multi-day the end equals the start, so the hidden end fields are ignored and
            // a single-day event has zero length.
            final long endDate = true == isMultiDays ?
                    new SimpleDateFormat("dd/MM/yyyy HH:mm").
                            parse(this.getEditText(R.id.add_events_event_end_date).getText().toString() +
                                    " " + this.getEditText(R.id.add_events_event_end_time).getText().toString()).getTime() : startDate;
            this.onApply(
                    this.getEditText(R.id.add_events_event_title).getText().toString(),
                    this.getEditText(R.id.add_events_event_info).getText().toString(),
                    this.getEditText(R.id.add_events_event_address).getText().toString(),
                    this.phonesControl.getPhones(),
                    latitude,
                    longitude,
                    startDate,
                    endDate,
                    this.imagesControl.getImages());
        } catch (ParseException e) {
            // A ParseException is wrapped in a RuntimeException and not caught here, so it
            // propagates out of the menu handler.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the main thread. It shows progress and hides the keyboard, then sends the request
     * only after authorization completes. The fragment closes after an error-free finish and after
     * failed authorization, but not when the request reports an error.
     */
    protected void onApply(final String title,
                           final String info,
                           final String address,
                           final String phones[],
                           final String latitude,
                           final String longitude,
                           final long startDate,
                           final long endDate,
                           final File pictures[]) {
        final FragmentActivity activity = this.getActivity();
        // Nothing is sent if the fragment is no longer attached.
        if (null == activity) {
            return;
        }

        if (null != this.progress) {
            this.progress.setVisibility(View.VISIBLE);
        }

        // Captured for use inside the callback, where it supplies the task executor.
        final _Application context = (_Application)activity.getApplicationContext();

        KeyboardHelper.hideSoftKeyboard(activity);

        // The parent container's id is taken from getView(), so the view and its parent must both
        // exist at this point.
        UserAuthorizationHelper.doActionWithRestoreAuthorization(
                this.getActivity(),
                ((ViewGroup)this.getView().getParent()).getId(),
                new UserAuthorizationController.AuthorizationCompleteListener() {

                    @Override
                    public void onAuthorizationComplete(
                            final SocialNetworkAuthData authData,
                            final Throwable authError) {
                        // authData supplies the user id and API access token that the request
                        // below sends.
                        if (null != authData) {
                            final AsyncTaskExecInterface asyncTaskExecutor =
                                    context.getAsyncTaskExecutor();

                            // All request data lives in the EventRequest; the empty String array
                            // fills the execute call's parameter list.
                            asyncTaskExecutor.execute(
                                    new HttpRequestTask<EventRequest>(
                                            new EventRequest(
                                                    title,
                                                    info,
                                                    address,
                                                    phones,
                                                    latitude,
                                                    longitude,
                                                    startDate,
                                                    endDate,
                                                    pictures),
                                            new HttpRequestTask.HttpFunctor<EventRequest>() {
                                                @Override
                                                public HttpClient.Result invoke(
                                                        final EventRequest argument) {
                                                    // Posts the event with the user id and access token
                                                    // captured from authData.
                                                    return EventApi.postEventRequest(
                                                            argument,
                                                            authData.userId,
                                                            authData.apiAccessToken);
                                                }
                                            },
                                            new IResultCallback() {
                                                @Override
                                                public void onFinished(
                                                        final Result result,
                                                        final Throwable error) {
                                                    // Progress is hidden first, whatever the outcome.
                                                    AddEventFragment.this.hideProgress();

                                                    // On error the result, if any, is cast to pass its
                                                    // HTTP result along with the error.
                                                    if (null != error) {
                                                        // result is cast only when non-null, so an error
                                                        // without a result passes a null HTTP result.
                                                        UserAuthorizationHelper.processAuthorizationError(
                                                                error,
                                                                null != result ? ((HttpRequestTask.Result)result).httpResult : null,
                                                                activity);
                                                        return;
                                                    }

                                                    // Here error is null. The cast of a null result is
                                                    // allowed, and the null check below runs before any
                                                    // field is read.
                                                    final HttpRequestTask.Result r =
                                                            (HttpRequestTask.Result)result;
                                                    // onGetData runs only when the HTTP result's rc is
                                                    // 0; any other rc closes the form without a message.
                                                    if (null != result &&
                                                            0 == r.httpResult.rc) {
                                                        AddEventFragment.this.onGetData(
                                                                (JSONObject)r.httpResult.parseData);
                                                    }

                                                    // Reached after every error-free finish, whether or
                                                    // not onGetData ran.
                                                    AddEventFragment.this.close();
                                                }
                                            }), new String[0]);
                        } else {
                            // Authorization failed: progress is hidden, the form is closed, and
                            // the error dialog is shown with string s7.
                            AddEventFragment.this.hideProgress();
                            AddEventFragment.this.close();
                            AddEventFragment.this.showAuthorizationErrorDialog(
                                    authError, R.string.s7, null);
                        }
                    }
                });
    }

    /**
     * Safe to call when the layout has no progress bar, since the field may be null.
     */
    private void hideProgress() {
        if (null != this.progress) {
            this.progress.setVisibility(View.GONE);
        }
    }

    private void onGetData(final JSONObject jsonObject) {
        // optInt returns 0 when "code" is absent, so a body without that key counts as success; a
        // null body or a non-zero code shows the s7 error toast.
        if (null == jsonObject || 0 != jsonObject.optInt("code")) {
            this.showErrorToast(R.string.s7, false);
            return;
        }

        // Sends a tracker event with the labels app, add, section and event after a successful
        // post.
        final TrackerEvent event = new TrackerEvent(
                TrackerHelper.getTracker(this.getContext()),
                "app",
                "add",
                "section",
                "event");
        TrackerEventHelper.sendEventStatistics(event);

        // optString returns an empty string for a missing "message", which selects the s9 text
        // below.
        final String message = null != jsonObject ?
                jsonObject.optString("message") : null;
        if (null == message || 0 == message.length()) {
            this.showInfoToast(R.string.s9, true);
        } else {
            this.showInfoToast(message, true);
        }
    }

    protected String getFormName(){
        return "AddEvent150Form";
    }

    protected String getFormUrlPart(){
        return "events";
    }
}
