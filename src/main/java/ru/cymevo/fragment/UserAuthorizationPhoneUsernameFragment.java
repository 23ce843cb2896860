/*
 * Collects a first and last name to finish a phone sign-in. The factories store the phone,
 * optional prefilled names (null becomes ""), the server user id, the access token and the
 * completion listener. The commit button is enabled only while both fields are non-empty.
 * Unchanged names are committed locally through commitPhoneAuthorization; changed names are first
 * sent with putUserName on the application's executor and committed only if that succeeds. Each
 * path that reaches the end pops the whole back stack through exit and then notifies the listener:
 * with the committed auth data on success, or with null data and the error on failure.
 */
package ru.cymevo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.AuthorizationApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.KeyboardHelper;

public class UserAuthorizationPhoneUsernameFragment extends BaseFragment implements View.OnClickListener {

    public static final String NAME = "UserAuthorizationPhoneUsernameFragment";

    /**
     * With no names given, both fields start blank and the button starts disabled. Any name typed
     * later differs from "", so this variant always takes the server path in onApply.
     */
    public static UserAuthorizationPhoneUsernameFragment getInstance(CharSequence title,
                                                             String phone,
                                                             String userIdOnServer,
                                                             String accessToken,
                                                             UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
        return new UserAuthorizationPhoneUsernameFragment().setData(title,
                phone,
                null,
                null,
                userIdOnServer,
                accessToken,
                authorizationCompleteListener);
    }

    public static UserAuthorizationPhoneUsernameFragment getInstance(CharSequence title,
                                                                     String phone,
                                                                     String firstName,
                                                                     String lastName,
                                                                     String userIdOnServer,
                                                                     String accessToken,
                                                                     UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
        return new UserAuthorizationPhoneUsernameFragment().setData(title,
                                                                    phone,
                                                                    firstName,
                                                                    lastName,
                                                                    userIdOnServer,
                                                                    accessToken,
                                                                    authorizationCompleteListener);
    }

    private UserAuthorizationPhoneUsernameFragment setData(CharSequence title,
                                           String phone,
                                           String firstName,
                                           String lastName,
                                           String userIdOnServer,
                                           String accessToken,
                                           UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
        m_title = title;
        m_phone = phone;
        m_userId = userIdOnServer;
        m_token = accessToken;
        // Null names become "", so onApply's compareTo always gets a non-null argument and setText
        // fills the fields with empty text.
        m_firstName = firstName == null ? "" : firstName;
        m_lastName = lastName == null ? "" : lastName;
        m_authorizationCompleteListener = authorizationCompleteListener;
        return this;
    }

    @Override
    @Nullable
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.authorization_phone_username, container, false);
        setTitle(R.string.social_network_auth);

        // The commit button starts disabled and dimmed; the two watchers below turn it on.
        view.findViewById(R.id.authorization_phone_username_button_commit).setOnClickListener(this);
        view.findViewById(R.id.authorization_phone_username_button_commit).setEnabled(false);
        view.findViewById(R.id.authorization_phone_username_button_commit).setAlpha(0.3F);

        final EditText fnEdit = getEditText(view, R.id.authorization_phone_username_firstname);
        final EditText lnEdit = getEditText(view, R.id.authorization_phone_username_lastname);
        fnEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each watcher checks its own text and the other field's text, so the button
                // follows both fields whichever one changes. For example, first "A" with last ""
                // stays disabled, and typing "B" into last name enables it.
                if (1 <= editable.toString().length() && 1 <= lnEdit.getText().toString().length()) {
                    view.findViewById(R.id.authorization_phone_username_button_commit).setEnabled(true);
                    view.findViewById(R.id.authorization_phone_username_button_commit).setAlpha(1.0F);
                } else {
                    view.findViewById(R.id.authorization_phone_username_button_commit).setEnabled(false);
                    view.findViewById(R.id.authorization_phone_username_button_commit).setAlpha(0.3F);
                }
            }
        });
        // Same rule as the first-name watcher, seen from the last-name field.
        lnEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (1 <= editable.toString().length() && 1 <= fnEdit.getText().toString().length()) {
                    view.findViewById(R.id.authorization_phone_username_button_commit).setEnabled(true);
                    view.findViewById(R.id.authorization_phone_username_button_commit).setAlpha(1.0F);
                } else {
                    view.findViewById(R.id.authorization_phone_username_button_commit).setEnabled(false);
                    view.findViewById(R.id.authorization_phone_username_button_commit).setAlpha(0.3F);
                }
            }
        });

        // These setText calls fire the watchers. With prefilled "A" and "B", the first call leaves
        // the button disabled because last name is still empty, and the second call enables it.
        fnEdit.setText(m_firstName);
        lnEdit.setText(m_lastName);
        // The keyboard is forced open only if the first-name field takes focus; onDetach hides it
        // again.
        if (true == fnEdit.requestFocus()) {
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
        if (R.id.authorization_phone_username_button_commit == view.getId()) {
            // Both fields are found from the window's root view, because the clicked view is the
            // button.
            Editable firstName = getEditText(view.getRootView(), R.id.authorization_phone_username_firstname).getText();
            Editable lastName = getEditText(view.getRootView(), R.id.authorization_phone_username_lastname).getText();
            if (firstName != null && lastName != null) {
                onApply(view.getRootView(), firstName.toString(), lastName.toString());
            }
        }
    }

    /**
     * Both names must be non-empty and the fragment must still be attached; otherwise nothing
     * happens. The keyboard is hidden before either path runs.
     */
    protected void onApply(View view, final String firstName, final String lastName) {

        if (true == firstName.isEmpty() || true == lastName.isEmpty()) {
            return;
        }

        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        KeyboardHelper.hideSoftKeyboard(activity);

        // Names equal to the prefilled ones skip the network. For example, prefilled "A" and "B"
        // left untouched commit at once, while changing "B" to "C" sends putUserName first.
        if (firstName.compareTo(m_firstName) == 0 && lastName.compareTo(m_lastName) == 0) {

            // On this path exit runs before the commit and the listener call; on the
            // server-success path the commit runs first.
            exit(activity);

            // The committed auth data comes back from the helper and is passed to the listener.
            SocialNetworkAuthData authData =
                UserAuthorizationHelper.
                    commitPhoneAuthorization(m_phone, firstName, lastName, m_userId, m_token);

            m_authorizationCompleteListener.
                onAuthorizationComplete(authData, null);

        } else {

            // The progress bar is optional in the layout, hence the null checks here and in the
            // callback.
            final ProgressBar progress = (ProgressBar)view.findViewById(android.R.id.progress);

            if (null != progress) {
                progress.setVisibility(View.VISIBLE);
            }

            ((_Application)activity.getApplicationContext()).
                    getAsyncTaskExecutor().
                    execute(
                            new HttpRequestTask<>(
                                    new HttpRequestTask.HttpFunctor<Object>() {
                                        @Override
                                        public HttpClient.Result invoke(Object param) {
                                            // Runs on the executor and uses the server user id and
                                            // token given to the factory.
                                            return AuthorizationApi.
                                                putUserName(m_userId, m_token, firstName, lastName);
                                        }
                                    },
                                    new IResultCallback() {
                                        @Override
                                        public void onFinished(Result result, Throwable error) {

                                            if (null != progress) {
                                                progress.setVisibility(View.GONE);
                                            }

                                            HttpRequestTask.Result res = (HttpRequestTask.Result)result;

                                            // Success needs no thrown error, a non-null result and
                                            // rc 0.
                                            if (null == error && null != result && res.httpResult.rc == 0) {

                                                SocialNetworkAuthData authData =
                                                    UserAuthorizationHelper.
                                                        commitPhoneAuthorization(m_phone, firstName, lastName, m_userId, m_token);

                                                // The data is committed before the screens are
                                                // popped and the listener is notified.
                                                exit(activity);

                                                m_authorizationCompleteListener.
                                                    onAuthorizationComplete(authData, null);

                                            } else {
                                                // When the server answers with a nonzero rc and
                                                // nothing was thrown, error is null, so the listener
                                                // below gets null data and a null error.
                                                UserAuthorizationHelper.
                                                    processAuthorizationError(error, null != res ? res.httpResult : null, activity);

                                                exit(activity);

                                                m_authorizationCompleteListener.
                                                    onAuthorizationComplete(null, error);
                                            }
                                        }
                                    }
                            ));
        }
    }

    /**
     * Pops every entry on the activity's back stack, not just this screen. popBackStack only
     * queues the pop, so the listener calls that follow exit run before the pop takes effect.
     */
    void exit(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Phone as given to the factory, passed on unchanged to commitPhoneAuthorization.
     */
    protected String                                       m_phone;
    /**
     * Prefilled names, never null after setData; onApply compares the typed names with them to
     * choose its path.
     */
    protected String                                       m_firstName;
    protected String                                       m_lastName;
    protected CharSequence                                 m_title;
    /**
     * Server user id and access token, used by putUserName and commitPhoneAuthorization.
     */
    protected String                                       m_userId;
    protected String                                       m_token;
    protected UserAuthorizationController.AuthorizationCompleteListener m_authorizationCompleteListener;

    private void setTitle(int id) {
        setTitle(getText(id));
    }

    private void setTitle(CharSequence title) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            final ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null && null != title) {
                actionBar.setTitle(title);
            }
        }
    }

    private EditText getEditText(View view, int id) {
        return (EditText) view.findViewById(id);
    }
}
