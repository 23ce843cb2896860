/*
 * Shows a form for creating a promotion with a title, description, address, up to five phones, up
 * to five images and a start and end time, and posts it to the server when the OK menu item is
 * tapped. The date and time fields are filled from two calendars, which the picker dialogs update.
 * apply reads the fields back as text, adds the device location if one is available, and passes
 * everything to onApply. onApply restores authorization, builds an Action and sends it on the
 * application's async executor. The result callback shows a toast and closes the form.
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
import ru.cymevo.data.Action;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.geo.LocationController;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.ActionApi;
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

public class AddActionFragment extends BaseFragment {

    public static final String NAME = "AddActionFragment150";

    protected View rootView;
    /**
     * Set through setData and returned unchanged by getTitle, so the title stays null until a
     * caller supplies one.
     */
    @Nullable
    protected CharSequence title;

    protected ProgressBar progress;

    protected ImageControlHelper imagesControl;
    protected PhoneControlHelper phonesControl;

    public AddActionFragment() {
        super();
        hasOptionsMenu();
    }

    /**
     * Overridable hook that returns a fixed form name; nothing in this class reads it.
     */
    protected String getFormName() {
        return "AddActions150Form";
    }

    protected String getFormUrlPart() {
        return "actions";
    }

    @Override
    public boolean isSupportsBottomBar() {
        return false;
    }

    @Nullable
    @Override
    public CharSequence getTitle() {
        return title;
    }

    /**
     * Overridable hook that returns the prompt text from resources; nothing in this class reads
     * it.
     */
    protected CharSequence getDescriptionLabel() {
        return getText(R.string.add_actions_action_title_prompt);
    }

    public void setData(@Nullable CharSequence title) {
        this.title = title;
    }


    @Override
    public void onDetach() {
        // Hides the keyboard while getActivity can still return the host, because after
        // super.onDetach there is no activity to hide it from.
        KeyboardHelper.hideSoftKeyboard(getActivity());
        super.onDetach();
    }

    @Override
    @Nullable
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is not attached to the container, because the fragment machinery
        // adds the returned view itself.
        rootView = inflater.inflate(R.layout.add_action, container, false);
        progress = (ProgressBar) rootView.findViewById(android.R.id.progress);

        // Both calendars start at the current moment, so a new form shows the same start and end,
        // such as "09:05" in both time fields.
        startCalendar.setTimeInMillis(System.currentTimeMillis());
        endCalendar.setTimeInMillis(System.currentTimeMillis());

        updateDate(R.id.add_actions_action_start_date, startCalendar);
        updateTime(R.id.add_actions_action_start_time, startCalendar);

        updateDate(R.id.add_actions_action_end_date, endCalendar);
        updateTime(R.id.add_actions_action_end_time, endCalendar);

        final Context ctx = getContext();

        getEditText(R.id.add_actions_action_start_date).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens on the date currently in startCalendar, and its listener writes
                // the chosen date back into that calendar.
                new DatePickerDialog(ctx, startDate,
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        getEditText(R.id.add_actions_action_start_time).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The final true selects a 24-hour clock, which matches the "HH:mm" pattern used
                // to display and parse the time.
                new TimePickerDialog(ctx, startTime,
                    startCalendar.get(Calendar.HOUR_OF_DAY),
                    startCalendar.get(Calendar.MINUTE),
                    true).show();
            }
        });

        getEditText(R.id.add_actions_action_end_date).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(ctx, endDate,
                    endCalendar.get(Calendar.YEAR),
                    endCalendar.get(Calendar.MONTH),
                    endCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        getEditText(R.id.add_actions_action_end_time).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new TimePickerDialog(ctx, endTime,
                    endCalendar.get(Calendar.HOUR_OF_DAY),
                    endCalendar.get(Calendar.MINUTE),
                    true).show();
            }
        });

        // Five image slots. The first passes -1 as its remove-button id, so it has no remove
        // button; the other four each have one.
        imagesControl = new ImageControlHelper(rootView, this, new ImageControlHelper.ImageControls[]{
            new ImageControlHelper.ImageControls(R.id.add_actions_action_image_group, R.id.add_actions_action_add_image, -1),
            new ImageControlHelper.ImageControls(R.id.add_actions_action_image_group1, R.id.add_actions_action_add_image1,
                R.id.add_actions_action_remove_image1),
            new ImageControlHelper.ImageControls(R.id.add_actions_action_image_group2, R.id.add_actions_action_add_image2,
                R.id.add_actions_action_remove_image2),
            new ImageControlHelper.ImageControls(R.id.add_actions_action_image_group3, R.id.add_actions_action_add_image3,
                R.id.add_actions_action_remove_image3),
            new ImageControlHelper.ImageControls(R.id.add_actions_action_image_group4, R.id.add_actions_action_add_image4,
                R.id.add_actions_action_remove_image4)
        });

        getSwitch(R.id.add_actions_action_multi_days).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch off only hides the end date group. apply then sends the start
                // date and time as the end.
                int v = true == b ? View.VISIBLE : View.GONE;
                rootView.findViewById(R.id.add_actions_action_end_date_group).setVisibility(v);
            }
        });

        // Five phone slots, laid out the same way as the image slots: the first has -1 for its
        // remove button, and one shared add button reveals the rest.
        phonesControl =
            new PhoneControlHelper(rootView, R.id.add_actions_action_add_phone,
                new PhoneControlHelper.PhoneControls[]{
                    new PhoneControlHelper.PhoneControls(R.id.add_actions_action_phone_group, R.id.add_actions_action_phone,
                        -1),
                    new PhoneControlHelper.PhoneControls(R.id.add_actions_action_phone_group1, R.id.add_actions_action_phone1,
                        R.id.add_actions_action_remove_phone1),
                    new PhoneControlHelper.PhoneControls(R.id.add_actions_action_phone_group2, R.id.add_actions_action_phone2,
                        R.id.add_actions_action_remove_phone2),
                    new PhoneControlHelper.PhoneControls(R.id.add_actions_action_phone_group3, R.id.add_actions_action_phone3,
                        R.id.add_actions_action_remove_phone3),
                    new PhoneControlHelper.PhoneControls(R.id.add_actions_action_phone_group4, R.id.add_actions_action_phone4,
                        R.id.add_actions_action_remove_phone4)
                });

        return rootView;
    }

    /**
     * Seeds the start pickers and the displayed start text. apply does not read this calendar; it
     * parses the text fields instead.
     */
    protected final Calendar startCalendar = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener startDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is stored
            // without adjustment.
            startCalendar.set(Calendar.YEAR, year);
            startCalendar.set(Calendar.MONTH, monthOfYear);
            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate(R.id.add_actions_action_start_date, startCalendar);
        }
    };
    final TimePickerDialog.OnTimeSetListener startTime = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startCalendar.set(Calendar.MINUTE, minute);
            updateTime(R.id.add_actions_action_start_time, startCalendar);
        }
    };

    /**
     * Same role as startCalendar, but for the end fields, which are read only while the multi-day
     * switch is on.
     */
    protected Calendar endCalendar = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener endDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            endCalendar.set(Calendar.YEAR, year);
            endCalendar.set(Calendar.MONTH, monthOfYear);
            endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate(R.id.add_actions_action_end_date, endCalendar);
        }
    };
    TimePickerDialog.OnTimeSetListener endTime = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endCalendar.set(Calendar.MINUTE, minute);
            updateTime(R.id.add_actions_action_end_time, endCalendar);
        }
    };

    private void updateDate(int id, Calendar calendar) {
        // Locale.US keeps the digits ASCII, so the text keeps the "dd/MM/yyyy" shape that apply
        // later parses.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        getEditText(id).setText(format.format(calendar.getTime()));
    }

    private void updateTime(int id, Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        getEditText(id).setText(format.format(calendar.getTime()));
    }

    @Override
    public void onResume() {
        // Hides the target fragment's menu items while this form is in front, and onStop restores
        // them. A target fragment must be set before this fragment resumes.
        getTargetFragment().setMenuVisibility(false);
        super.onResume();

        final View view = getRootView();
        if (view != null) {
            // The bottom bar is hidden after a 380 ms delay. The activity is fetched again inside
            // the runnable because the fragment may have been detached during the wait.
            view.postDelayed(new Runnable() {
                public void run() {
                    final MainActivity ma = (MainActivity) getActivity();
                    if (ma != null) {
                        ma.showBottomBar(false, false);
                    }
                }
            }, 380);
        }
    }

    @Override
    public void onStop() {
        // Restores the target fragment's menu items that onResume hid.
        getTargetFragment().setMenuVisibility(true);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        beforeCreateOptionsMenu(menu);
        inflater.inflate(R.menu.add_action, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the OK item is handled here; every other item goes to the superclass.
        final boolean onApply = R.id.action_ok == item.getItemId();

        if (onApply) {
            apply();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private EditText getEditText(int id) {
        return (EditText) rootView.findViewById(id);
    }

    private SwitchCompat getSwitch(int id) {
        return (SwitchCompat) rootView.findViewById(id);
    }

    private ImageButton getImageButton(int id) {
        return (ImageButton) rootView.findViewById(id);
    }

    private void apply() {
        try {
            // Empty strings are sent as the coordinates when location is off, no controller is
            // available or no fix is recent enough.
            String lat = "";
            String lng = "";

            final Activity activity = getActivity();

            final LocationHelper.LocationEnabledStatus locationStatus = LocationHelper.getLocationStatus(activity);
            if (locationStatus.isEnabled()) {
                final LocationController locationController = ((_Application) activity.getApplication()).getLocationController(locationStatus);
                if (locationController != null) {
                    // accept a location fix no older than two hours
                    Location location = locationController.getLocation(7200000L);
                    if (location != null) {
                        lat = String.valueOf(location.getLatitude());
                        lng = String.valueOf(location.getLongitude());
                    }
                }
            }

            // Without the multi-day switch the promotion ends when it starts.
            boolean multiDays = getSwitch(R.id.add_actions_action_multi_days).isChecked();
            // The start time comes from the start date and time texts joined by a space, which
            // matches the "dd/MM/yyyy HH:mm" pattern. For example, "01/02/…" with "09:05" gives
            // the first of February at 09:05 local time, in milliseconds.
            onApply(getEditText(R.id.add_actions_action_title).getText().toString(),
                getEditText(R.id.add_actions_action_info).getText().toString(),
                getEditText(R.id.add_actions_action_address).getText().toString(),
                phonesControl.getPhones(), lat, lng,
                new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(getEditText(R.id.add_actions_action_start_date).getText().toString() + " " + getEditText(R.id.add_actions_action_start_time).getText().toString()).getTime(),
                new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(getEditText(multiDays ? R.id.add_actions_action_end_date : R.id.add_actions_action_start_date).getText().toString() + " " + getEditText(multiDays ? R.id.add_actions_action_end_time : R.id.add_actions_action_start_time).getText().toString()).getTime(),
                imagesControl.getImages()
            );
        } catch (ParseException e) {
            // If a field's text does not fit the pattern, the ParseException becomes an unchecked
            // exception and nothing is sent.
            throw new RuntimeException(e);
        }
    }

    /**
     * Overridable step that receives the already parsed form values. It returns without doing
     * anything if the fragment has no activity, and otherwise shows the progress bar and sends the
     * request only after authorization succeeds.
     */
    protected void onApply(final String title, final String info, final String address, final String[] phones, final String latitude, final String longitude, final long startDate, final long endDate, final File[] pictures) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        if (progress != null)
            progress.setVisibility(View.VISIBLE);

        // Taken before the asynchronous authorization so that the callbacks have the application
        // object without going through the fragment.
        final _Application app = (_Application) activity.getApplicationContext();

        KeyboardHelper.hideSoftKeyboard(activity);
        UserAuthorizationHelper.doActionWithRestoreAuthorization(
            getActivity(),
            ((ViewGroup) getView().getParent()).getId(),
            new UserAuthorizationController.AuthorizationCompleteListener() {
                @Override
                public void onAuthorizationComplete(final SocialNetworkAuthData authData, Throwable error) {

                    if (authData != null) {
                        final AsyncTaskExecInterface asyncTaskExecutor = app.getAsyncTaskExecutor();

                        // The model is built only after authorization succeeds, from the values
                        // captured when onApply was called.
                        final Action model = new Action(title, info, address, phones, latitude, longitude, startDate, endDate, pictures);

                        final HttpRequestTask.HttpFunctor<Action> httpFunctor = new
                            HttpRequestTask.HttpFunctor<Action>() {
                                @Override
                                public HttpClient.Result invoke(Action param) {
                                    // Posts the model with the user id and access token from the
                                    // authorization result.
                                    return ActionApi.postAction(param, authData.userId, authData.apiAccessToken);
                                }
                            };
                        final IResultCallback callback = new IResultCallback() {
                            @Override
                            public void onFinished(final IResultCallback.Result result, final Throwable error) {
                                // The progress bar is hidden first, so it disappears whether the
                                // request succeeded or failed.
                                hideProgress();

                                if (error == null) {
                                    final HttpRequestTask.Result requestResult = (HttpRequestTask.Result) result;
                                    // The server's response body is examined only when the HTTP
                                    // result code rc is 0. The form then closes on any finish
                                    // without an error, including a non-zero rc.
                                    if (result != null && 0 == requestResult.httpResult.rc) {
                                        onGetData((JSONObject) requestResult.httpResult.parseData);
                                    }
                                    close();
                                } else {
                                    // Failures go to the authorization error handler, together
                                    // with the HTTP result when one exists.
                                    UserAuthorizationHelper.processAuthorizationError(error, null != result ? ((HttpRequestTask.Result) result).httpResult : null, activity);
                                }

                            }
                        };
                        // The task takes no string parameters; the model and the functor carry
                        // everything it needs.
                        asyncTaskExecutor.execute(new HttpRequestTask<>(model, httpFunctor, callback), new String[0]);
                    } else {
                        // Without authorization data nothing is sent, and the error is shown in a
                        // dialog.
                        showAuthorizationErrorDialog(error, R.string.social_network_auth_error, null);
                    }
                }
            }
        );
    }

    private void hideProgress() {
        if (progress != null)
            progress.setVisibility(View.GONE);
    }

    private void onGetData(JSONObject parseData) {

        // optInt returns 0 for a missing key, so a response with no "code" field also counts as
        // success.
        if (null != parseData && 0 == parseData.optInt("code")) {
            // A statistics event is sent only on success.
            TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(getContext()), "app", "add", "section", "action"));

            // optString returns an empty string for a missing key, so the resource message is the
            // fallback. The server's own message is shown when it is not empty.
            String message = parseData.optString("message");
            if (null == message || 0 == message.length()) {
                showInfoToast(R.string.s9, true);
            } else {
                showInfoToast(message, true);
            }
        } else {
            // A null body or a non-zero code shows the error toast.
            showErrorToast(R.string.s7, false);
        }
    }

}
