/*
 * Collects a phone number for phone sign-in and either completes sign-in at once or hands off to a
 * confirmation screen. The factory stores the title, the prefilled number and the completion
 * listener before any view exists. createView fills the field with that number and keeps the next
 * button enabled only while the text passes the phone-number check. On click, an unchanged number
 * either completes locally, when the user is already authorized, or opens the confirmation screen
 * directly; a changed number first requests a confirmation code on the application's executor.
 * Later screens replace this one inside the container saved in createView.
 */
package ru.cymevo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.StringTokenizer;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbUserAuthorizationHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.AuthorizationApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.OptionsUtils;
import ru.cymevo.utils.PhoneInternationalCodeHelper;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.KeyboardHelper;

public class UserAuthorizationPhoneFragment extends BaseFragment implements View.OnClickListener {

    public static final String NAME = "UserAuthorizationPhoneFragment";

    /**
     * Builds the fragment through setData and stores the values in plain fields, not in an
     * arguments Bundle.
     */
    public static UserAuthorizationPhoneFragment getInstance(CharSequence title,
                                                             String phone,
                                                             UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
        return new UserAuthorizationPhoneFragment().setData(title,
                                                            phone,
                                                            authorizationCompleteListener);
    }

    private UserAuthorizationPhoneFragment setData(CharSequence title,
                                           String phone,
                                           UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
        m_title = title;
        // Adds a leading "+" when it is missing, so "79001234567" becomes "+79001234567" and
        // "+7900" stays as it is; an empty string stays empty. The result is what
        // onRequestConfirmationCode compares the typed text against.
        m_phone = !phone.isEmpty() && phone.charAt(0) != '+' ? "+" + phone : phone;
        m_authorizationCompleteListener = authorizationCompleteListener;
        return this;
    }

    @Override
    @Nullable
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.authorization_phone, container, false);
        // Saved so that openConfirmationFragment can replace this fragment in the same container
        // by its id.
        m_viewGroup = container;
        setTitle(R.string.social_network_auth);

        view.findViewById(R.id.authorization_phone_button_next).setOnClickListener(this);
        // The button starts disabled and dimmed; only the text watcher below turns it on.
        view.findViewById(R.id.authorization_phone_button_next).setEnabled(false);
        view.findViewById(R.id.authorization_phone_button_next).setAlpha(0.3F);

        EditText et = getEditText(view, R.id.authorization_phone_phone);
        String str = et.getHint().toString();
        // The hint becomes "+", the international dialing code looked up from the stored country
        // code (with the device locale's country as the second input), a space, then the layout's
        // own hint text.
        et.setHint("+" + String.valueOf(PhoneInternationalCodeHelper.getIac(OptionsUtils.getCountryCode(view.getContext()), Locale.getDefault().getCountry()))
            + " " + str);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including the setText below, so the button's state always
                // follows the field's current text.
                if (true == PhoneInternationalCodeHelper.isPhoneNumberValid(editable.toString())) {
                    view.findViewById(R.id.authorization_phone_button_next).setEnabled(true);
                    view.findViewById(R.id.authorization_phone_button_next).setAlpha(1.0F);
                } else {
                    view.findViewById(R.id.authorization_phone_button_next).setEnabled(false);
                    view.findViewById(R.id.authorization_phone_button_next).setAlpha(0.3F);
                }
            }
        });
        // Must come after addTextChangedListener so the watcher also checks the prefilled number;
        // a valid prefilled number enables the button straight away.
        et.setText(m_phone, TextView.BufferType.EDITABLE);
        // The soft keyboard is forced open only when the field really takes focus; onDetach hides
        // it again.
        if (true == et.requestFocus()) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        }

        return view;
    }

    @Override
    public void onResume() {
        // Hides the target fragment's menu while this screen is resumed; onStop shows it again.
        if (getTargetFragment() != null)
            getTargetFragment().setMenuVisibility(false);
        super.onResume();
    }

    @Override
    public void onStop() {
        if (getTargetFragment() != null)
            getTargetFragment().setMenuVisibility(true);
        super.onStop();
    }

    @Override
    public void onDetach() {
        KeyboardHelper.hideSoftKeyboard(getActivity());
        super.onDetach();
    }

    @Override
    public CharSequence getTitle() {
        return m_title;
    }

    @Override
    public boolean isSupportsBottomBar() {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (R.id.authorization_phone_button_next == view.getId()) {
            // The clicked view is the button, so the field is looked up from the window's root
            // view; onRequestConfirmationCode uses the same root to find the progress bar.
            Editable phone = getEditText(view.getRootView(), R.id.authorization_phone_phone).getText();
            if (phone != null) {
                onRequestConfirmationCode(view.getRootView(), phone.toString());
            }
        }
    }

    /**
     * Chooses one of three paths from the typed number. Empty text or a detached fragment does
     * nothing. The keyboard is hidden before any path runs.
     */
    protected void onRequestConfirmationCode(View view, final String phone) {

        if (true == phone.isEmpty()) {
            return;
        }

        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        final ProgressBar progress = (ProgressBar)view.findViewById(android.R.id.progress);

        KeyboardHelper.hideSoftKeyboard(activity);

        final _Application command = (_Application)activity.getApplicationContext();

        // Equal means the user kept the prefilled, "+"-normalized number. For example, prefilled
        // "+7900" left untouched takes this branch, while editing it to "+7901" goes to the server
        // request.
        if (m_phone.compareTo(phone) == 0) {

            if (true == UserAuthorizationHelper.isAuthorized()) {

                // close() runs before the stored record is updated and the listener is notified.
                close();

                SocialNetworkAuthData authData = GlobalContext.getSocialNetAuthData();

                // The timestamp is set to the current time before the merge, so the database
                // record shows when this confirmation happened.
                authData.
                    upadatedAt = System.currentTimeMillis();

                DbUserAuthorizationHelper.
                    merge(command.getDbHelper().getWritableDatabase(), authData);

                // The listener gets the auth data read again from GlobalContext, with a null
                // error.
                m_authorizationCompleteListener.onAuthorizationComplete(GlobalContext.getSocialNetAuthData(), null);

            } else {
                // Opens confirmation without a code request and passes false as the flag; the
                // server path below passes true.
                openConfirmationFragment(phone, false);
            }

        } else {


            // The layout may have no progress bar, so it is null-checked here and in the callback.
            if (null != progress) {
                progress.setVisibility(View.VISIBLE);
            }

            command.
                getAsyncTaskExecutor().
                execute(
                        new HttpRequestTask<>(
                                new HttpRequestTask.HttpFunctor<Object>() {
                                    @Override
                                    public HttpClient.Result invoke(Object param) {
                                        // Runs on the executor and only returns the HTTP result;
                                        // all UI work stays in the callback.
                                        return AuthorizationApi.
                                                getConfirmationCodeByPhoneNumber(phone);
                                    }
                                },
                                new IResultCallback() {
                                    @Override
                                    public void onFinished(Result result, Throwable error) {

                                        if (null != progress) {
                                            // Hidden before the branch, so both success and
                                            // failure clear the spinner.
                                            progress.setVisibility(View.GONE);
                                        }

                                        // res is null whenever result is null, which the error
                                        // branch allows for.
                                        HttpRequestTask.Result res = (HttpRequestTask.Result)result;

                                        // Success needs no thrown error, a non-null result and rc
                                        // 0; any other rc counts as a failure.
                                        if (null == error && null != result && res.httpResult.rc == 0) {

                                            // The phone's status is recorded before the
                                            // confirmation screen opens.
                                            UserAuthorizationHelper.
                                                updatePhoneAuthorizationStatus(phone);

                                            // Not when the user has left this screen meanwhile.
                                            if (null != getActivity()) {
                                                openConfirmationFragment(phone, true);
                                            }

                                        } else {
                                            // The error is reported through the activity captured
                                            // before the request, and the HTTP result is passed
                                            // only when one exists.
                                            UserAuthorizationHelper.
                                                processAuthorizationError(error, null != res ? res.httpResult : null, activity);
                                        }
                                    }
                                }
                        ));
        }
    }

    /**
     * Prefilled number after "+" normalization; the typed text is compared with it to choose the
     * local path or the server path.
     */
    protected String                                       m_phone;
    protected CharSequence                                 m_title;
    protected UserAuthorizationController.AuthorizationCompleteListener m_authorizationCompleteListener;
    /**
     * Container passed to createView; its id is the target of the fragment replacement.
     */
    protected ViewGroup                                    m_viewGroup;

    /**
     * The FragmentManager is fetched before close(). The replacement is added to the back stack so
     * Back returns to this screen. commitAllowingStateLoss does not throw when the activity state
     * has already been saved, which can happen when this runs from the network callback.
     */
    private void openConfirmationFragment(String phone, boolean change_phone) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        close();

        UserAuthorizationPhoneConfirmFragment details =
                UserAuthorizationPhoneConfirmFragment.
                        getInstance(m_title, phone, change_phone, m_authorizationCompleteListener);

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(m_viewGroup.getId(), details, "UserAuthorizationPhoneConfirmFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void openUsernameFragment() {
        SocialNetworkAuthData authData = GlobalContext.getSocialNetAuthData();
        // The social-network user name is split on spaces. Arguments are evaluated left to right,
        // so the first token becomes the first name and the second the last name: "A B C" gives
        // "A" and "B", "A" gives "A" and null, and an empty name gives null for both.
        StringTokenizer tokenizer = new StringTokenizer(authData.socialNetworkUserName, " ");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        close();

        UserAuthorizationPhoneUsernameFragment details =
            UserAuthorizationPhoneUsernameFragment.
                getInstance(
                    m_title,
                    m_phone,
                    tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null,
                    tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null,
                    authData.userId,
                    authData.apiAccessToken,
                    m_authorizationCompleteListener);

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(m_viewGroup.getId(), details, UserAuthorizationPhoneUsernameFragment.NAME);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Resolves the string resource, then sets it as the action-bar title.
     */
    private void setTitle(int id) {
        setTitle(getText(id));
    }

    private void setTitle(CharSequence title) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            final ActionBar actionBar = activity.getSupportActionBar();

            // With no action bar or a null title, the current title is left unchanged.
            if (actionBar != null && null != title) {
                actionBar.setTitle(title);
            }
        }
    }

    private EditText getEditText(View view, int id) {
        return (EditText) view.findViewById(id);
    }
}
