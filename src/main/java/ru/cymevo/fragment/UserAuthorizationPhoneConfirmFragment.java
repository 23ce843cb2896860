/*
 * Second step of phone sign-in: it shows the phone number, takes the SMS code and exchanges it
 * through AuthorizationApi.getTokenByConfirmationCode. On success it commits the authorization and
 * replaces itself with UserAuthorizationPhoneUsernameFragment, handing on the same completion
 * listener. A 180-second countdown keeps the repeat-SMS link inert. It runs as m_timerTask on
 * m_timer's background thread and updates the text on the UI thread once a second. makeTimerTask
 * must build a fresh task before startTimerTask schedules it, and onConfirm and onDetach cancel
 * whatever task is current. Next is enabled only once the code has at least three characters.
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

import java.util.Timer;
import java.util.TimerTask;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.AuthorizationApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.KeyboardHelper;

public class UserAuthorizationPhoneConfirmFragment extends BaseFragment implements View.OnClickListener
{
  public static final String NAME = "UserAuthorizationPhoneConfirmFragment";

  /**
   * When deferSmsRequest is true the countdown starts as soon as the view is created; when false
   * the repeat link is clickable straight away.
   */
  public static UserAuthorizationPhoneConfirmFragment getInstance(final CharSequence title, final String phone, boolean deferSmsRequest, final UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener)
  {
    return new UserAuthorizationPhoneConfirmFragment()
            .setData(title, phone, deferSmsRequest, authorizationCompleteListener);
  }

  protected CharSequence m_title;
  protected String m_phone;
  protected boolean m_deferSmsRequest;
  protected ViewGroup m_viewGroup;
  protected UserAuthorizationController.AuthorizationCompleteListener m_authorizationCompleteListener;
  /**
   * The countdown currently in use. makeTimerTask cancels it before creating a new one, so at most
   * one task from this fragment is left counting.
   */
  protected TimerTask m_timerTask;
  /**
   * One Timer per fragment. A TimerTask cannot be scheduled twice, so each countdown needs a new
   * task, not a restart of the old one.
   */
  protected final Timer m_timer = new Timer();

  private UserAuthorizationPhoneConfirmFragment setData(final CharSequence title, final String phone, boolean deferSmsRequest, final UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener)
  {
    m_title = title;
    m_phone = phone;
    m_deferSmsRequest = deferSmsRequest;
    m_authorizationCompleteListener = authorizationCompleteListener;
    return this;
  }

  @Nullable
  @Override
  public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    final View view = inflater.inflate(R.layout.authorization_phone_confirm, container, false);
    m_viewGroup = container;

    setTitle(R.string.social_network_auth);
    ((TextView)view.findViewById(R.id.authorization_phone_confirm_phone)).setText(m_phone);
    view.findViewById(R.id.authorization_phone_confirm_sms_repeat).setOnClickListener(this);
    view.findViewById(R.id.authorization_phone_confirm_button_next).setOnClickListener(this);
    // Next starts disabled and at 0.3 alpha. The watcher below changes both once the code is long
    // enough.
    view.findViewById(R.id.authorization_phone_confirm_button_next).setEnabled(false);
    view.findViewById(R.id.authorization_phone_confirm_button_next).setAlpha(0.3f);

    final EditText editTextCode = getEditText(view, R.id.authorization_phone_confirm_code);
    editTextCode.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // The threshold is three characters: "12" keeps Next disabled, "123" enables it, and
        // deleting back to two disables it again.
        if (3 <= s.toString().length()) {
          view.findViewById(R.id.authorization_phone_confirm_button_next).setEnabled(true);
          view.findViewById(R.id.authorization_phone_confirm_button_next).setAlpha(1f);
        } else {
          view.findViewById(R.id.authorization_phone_confirm_button_next).setEnabled(false);
          view.findViewById(R.id.authorization_phone_confirm_button_next).setAlpha(0.3f);
        }
      }
    });
    // The keyboard is forced open only if the code field actually took focus.
    if (true == editTextCode.requestFocus()) {
      final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    if (true == m_deferSmsRequest) {
      final TextView textViewRepeat = (TextView) view.findViewById(R.id.authorization_phone_confirm_sms_repeat);
      makeTimerTask(textViewRepeat);
      startTimerTask(textViewRepeat);
    }

    return view;
  }

  @Override
  public void onResume()
  {
    if (null != getTargetFragment())
      getTargetFragment().setMenuVisibility(false);
    super.onResume();
  }

  @Override
  public void onStop()
  {
    if (null != getTargetFragment())
      getTargetFragment().setMenuVisibility(true);
    super.onStop();
  }

  @Override
  public void onDetach()
  {
    // Stops the countdown so no later tick calls getActivity() on a fragment that is no longer
    // attached.
    if (null != m_timerTask) {
      m_timerTask.cancel();
    }

    KeyboardHelper.hideSoftKeyboard(getActivity());
    super.onDetach();
  }

  @Override
  public boolean isSupportsBottomBar()
  {
    return false;
  }

  @Override
  public CharSequence getTitle()
  {
    return m_title;
  }

  @Override
  public void onClick(final View view)
  {
    if (R.id.authorization_phone_confirm_button_next == view.getId()) {
      // The code field is looked up from the root view, because the view passed in is the button
      // itself.
      View root_view = view.getRootView();
      final EditText editTextCode = getEditText(root_view, R.id.authorization_phone_confirm_code);
      final Editable editablePhone = editTextCode.getText();
      if (null != editablePhone) {
        onConfirm(view.getRootView(), editablePhone.toString());
      }
    } else if (R.id.authorization_phone_confirm_sms_repeat == view.getId()) {
      onRepeatRequestConfirmationCode(view.getRootView());
    }
  }

  /**
   * An empty code is ignored. A running countdown is stopped and the repeat link is reset and made
   * clickable again, so a new code can be requested after any confirmation attempt.
   */
  protected void onConfirm(final View view, final String code)
  {
    if (true == code.isEmpty())
      return;

    if (null != m_timerTask) {
      m_timerTask.cancel();
      final TextView textViewRepeat = (TextView) view.findViewById(R.id.authorization_phone_confirm_sms_repeat);
      textViewRepeat.setText(getText(R.string.authorization_phone_confirm_button_sms_repeat_desc));
      textViewRepeat.setOnClickListener(this);
    }

    final FragmentActivity activity = getActivity();
    if (null == activity) {
      return;
    }

    // The progress bar is optional in the layout. It is shown for the request and hidden again in
    // the callback whatever the outcome.
    final ProgressBar progress = (ProgressBar) view.findViewById(android.R.id.progress);
    if (null != progress) {
      progress.setVisibility(View.VISIBLE);
    }

    KeyboardHelper.hideSoftKeyboard(activity);

    final _Application application = (_Application) activity.getApplicationContext();

    application.getAsyncTaskExecutor().execute(new HttpRequestTask<Object>(
            new HttpRequestTask.HttpFunctor<Object>() {
              @Override
              public HttpClient.Result invoke(Object o) {
                return AuthorizationApi.getTokenByConfirmationCode(m_phone, code, GlobalContext.getBaseUserId());
              }
            },
            new IResultCallback() {
              @Override
              public void onFinished(IResultCallback.Result result, Throwable error) {
                if (null != progress) {
                  progress.setVisibility(View.GONE);
                }

                final HttpRequestTask.Result httpRequestTaskResult = (HttpRequestTask.Result) result;
                // Success needs no error, a non-null result and an rc of 0; anything else goes to
                // processAuthorizationError.
                if (null == error && null != result && httpRequestTaskResult.httpResult.rc == 0) {
                  final SocialNetworkAuthData socialNetworkAuthData = (SocialNetworkAuthData)httpRequestTaskResult.httpResult.parseData;
                  // The social-network token field is set to the literal "none" before the data is
                  // checked and committed.
                  socialNetworkAuthData.socialNetworkAccessToken = "none";
                  // Without both a user id and an API token, the screen is closed and the listener
                  // gets a RuntimeException instead of data.
                  if (null == socialNetworkAuthData.userId || socialNetworkAuthData.userId.isEmpty() || null == socialNetworkAuthData.apiAccessToken || socialNetworkAuthData.apiAccessToken.isEmpty()) {
                    close();
                    m_authorizationCompleteListener.onAuthorizationComplete(null, new RuntimeException("No authorization data"));
                  } else {
                    UserAuthorizationHelper.commitUserAuthorization(socialNetworkAuthData);
                    // The authorization is committed even when the fragment has detached in the
                    // meantime. The next screen is opened only while an activity is present,
                    // because openUsernameFragment needs its fragment manager.
                    if (null != getActivity()) {
                      openUsernameFragment(socialNetworkAuthData.firstName, socialNetworkAuthData.lastName, socialNetworkAuthData.userId, socialNetworkAuthData.apiAccessToken);
                    }
                  }
                } else {
                  // On failure the result may be null, so the HTTP result is passed only when
                  // present. The listener is not called here and the user stays on this screen.
                  UserAuthorizationHelper.processAuthorizationError(error, null != httpRequestTaskResult ? httpRequestTaskResult.httpResult : null, activity);
                }
              }
            }
    ));
  }

  /**
   * Builds the username step with this screen's title and phone plus the new user id and token,
   * and passes m_authorizationCompleteListener on so that step reports completion. The step
   * replaces the content of the same container as an unnamed back-stack entry.
   */
  protected void openUsernameFragment(final String firstName, final String lastName, final String userId, final String apiAccessToken)
  {
    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    close();
    final CharSequence title = m_title;
    final String phone = m_phone;
    final UserAuthorizationPhoneUsernameFragment userAuthorizationFragment = UserAuthorizationPhoneUsernameFragment.getInstance(title, phone, firstName, lastName, userId, apiAccessToken, m_authorizationCompleteListener);
    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(m_viewGroup.getId(), userAuthorizationFragment, "UserAuthorizationPhoneUsernameFragment");
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * Creates, but does not schedule, a 180-tick countdown for the repeat link. Its click listener
   * is removed first, so the link cannot be tapped until the count ends or a failure path restores
   * it.
   */
  protected void makeTimerTask(final TextView confirmText)
  {
    confirmText.setOnClickListener(null);

    if (null != m_timerTask)
      m_timerTask.cancel();

    m_timerTask = new TimerTask() {
      private int m_count = 180;

      @Override
      public void run() {

        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The count is changed only on the UI thread. The first tick shows 179, because
            // startTimerTask has already shown 180. The tick that reaches 0 restores the plain
            // repeat text and the click listener.
            m_count--;
            if (m_count > 0) {
              String description = getText(R.string.authorization_phone_confirm_button_sms_repeat_desc1) + " " +
                      String.valueOf(m_count) + " " + getText(R.string.authorization_phone_confirm_button_sms_repeat_desc1_suffix);
              confirmText.setText(description);
            } else {
              confirmText.setText(getText(R.string.authorization_phone_confirm_button_sms_repeat_desc));
              confirmText.setOnClickListener(UserAuthorizationPhoneConfirmFragment.this);
            }
          }
        });

        // The timer thread stops further runs once the count it reads is zero or below.
        if (m_count <= 0) {
          cancel();
        }
      }
    };
  }

  /**
   * Shows 180 at once so the label is correct before the first tick, then schedules the current
   * m_timerTask at a fixed rate of 1000 ms with no delay. It must follow makeTimerTask, since a
   * task that is already scheduled or cancelled cannot be scheduled again.
   */
  protected void startTimerTask(final TextView confirmText)
  {
    String description = getText(R.string.authorization_phone_confirm_button_sms_repeat_desc1) + " " +
            String.valueOf(180) + " " + getText(R.string.authorization_phone_confirm_button_sms_repeat_desc1_suffix);
    confirmText.setText(description);

    final int delay = 0;
    final int period = 1000;
    m_timer.scheduleAtFixedRate(m_timerTask, delay, period);
  }

  /**
   * Requests a new SMS code for m_phone. makeTimerTask runs first, so the link is inert while the
   * request is pending and a second tap cannot send a duplicate.
   */
  protected void onRepeatRequestConfirmationCode(final View view)
  {
    final FragmentActivity activity = getActivity();
    if (null == activity) {
      return;
    }

    final _Application application = (_Application) activity.getApplicationContext();

    final TextView confirmText = (TextView) view.findViewById(R.id.authorization_phone_confirm_sms_repeat);

    makeTimerTask(confirmText);

    application.getAsyncTaskExecutor().execute(new HttpRequestTask<Object>(
            new HttpRequestTask.HttpFunctor<Object>() {
              @Override
              public HttpClient.Result invoke(Object o) {
                return AuthorizationApi.getConfirmationCodeByPhoneNumber(m_phone);
              }
            },
            new IResultCallback() {
              @Override
              public void onFinished(IResultCallback.Result result, Throwable error) {
                final HttpRequestTask.Result httpRequestTaskResult = (HttpRequestTask.Result) result;
                // On success the phone authorization status is updated and the countdown starts,
                // but only if the fragment is still attached.
                if (null == error && null != result && httpRequestTaskResult.httpResult.rc == 0) {
                  UserAuthorizationHelper.updatePhoneAuthorizationStatus(m_phone);
                  if (null != getActivity()) {
                    startTimerTask(confirmText);
                  }
                } else {
                  // On failure the link gets its plain text and click listener back so the user
                  // can retry, and the error is shown.
                  confirmText.setText(getText(R.string.authorization_phone_confirm_button_sms_repeat_desc));
                  confirmText.setOnClickListener(UserAuthorizationPhoneConfirmFragment.this);
                  UserAuthorizationHelper.processAuthorizationError(error, null != httpRequestTaskResult ? httpRequestTaskResult.httpResult : null, activity);
                }
              }
            }
    ));
  }

  private void setTitle(int titleId)
  {
    setTitle(getText(titleId));
  }

  private void setTitle(CharSequence title)
  {
    // Same guards as the title setter in the sign-in choice screen: a missing activity, action bar
    // or title leaves the title unchanged.
    final AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity == null) return;
    final ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar == null) return;
    if (title == null) return;

    actionBar.setTitle(title);
  }

  private EditText getEditText(final View view, int Id)
  {
    return (EditText) view.findViewById(Id);
  }
}
