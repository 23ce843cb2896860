/*
 * Shows the sign-in choices (VK always; OK, Facebook and phone depending on stored options and
 * configured app ids) and reports the outcome to the listener given to a factory method. A
 * social-network tap goes through onApply to UserAuthorizationController.requestAuthorization. A
 * phone tap puts the stored phone authorization record into GlobalContext and replaces this screen
 * with UserAuthorizationPhoneFragment. Both paths finish the same way: on success they pop the
 * back stack using the exit name and flags from setData, then call the listener. While resumed,
 * the target fragment's menu is hidden; onStop shows it again.
 */
package ru.cymevo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbOptionsHelper;
import ru.cymevo.database.DbUserAuthorizationHelper;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.CustomLinkMovementMethod;
import ru.beldelix.IOnLinkClick;
import ru.beldelix.KeyboardHelper;
import ru.beldelix.URLColorSpan;

public class UserAuthorizationFragment extends BaseFragment implements View.OnClickListener {

  public static final String NAME = "UserAuthorizationFragment";

  /**
   * Uses the default exit: once authorization succeeds, the back stack is popped through this
   * screen's own entry (NAME, as the sign-in gate adds it), with any steps opened over it.
   */
  public static UserAuthorizationFragment getInstance(final CharSequence title, final UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
    return new UserAuthorizationFragment()
            .setData(title, authorizationCompleteListener);
  }

  /**
   * Lets the caller choose where the back stack is popped to on success:
   * exitPopBackStackFragmentName and exitPopBackStackFlags are passed unchanged to
   * FragmentManager.popBackStack.
   */
  public static UserAuthorizationFragment getInstance(final CharSequence title, final String exitPopBackStackFragmentName, final int exitPopBackStackFlags,
                                                      final UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
    return new UserAuthorizationFragment()
            .setData(title, exitPopBackStackFragmentName, exitPopBackStackFlags, authorizationCompleteListener);
  }

  protected CharSequence m_title;
  protected UserAuthorizationController m_userAuthorizationController;
  protected ViewGroup m_viewGroup;
  protected UserAuthorizationController.AuthorizationCompleteListener m_authorizationCompleteListener;
  /**
   * Exit entry name and flags used by both success paths; each factory overwrites them through
   * setData, and the first factory always uses NAME with POP_BACK_STACK_INCLUSIVE.
   */
  protected String m_exitPopBackStackFragmentName = null;
  protected int m_exitPopBackStackFlags = FragmentManager.POP_BACK_STACK_INCLUSIVE;

  private UserAuthorizationFragment setData(final CharSequence title, final UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
    m_title = title;
    m_authorizationCompleteListener = authorizationCompleteListener;
    m_exitPopBackStackFragmentName = NAME;
    m_exitPopBackStackFlags = FragmentManager.POP_BACK_STACK_INCLUSIVE;
    return this;
  }

  private UserAuthorizationFragment setData(final CharSequence title, final String exitPopBackStackFragmentName, final int exitPopBackStackFlags,
                                            final UserAuthorizationController.AuthorizationCompleteListener authorizationCompleteListener) {
    m_title = title;
    m_authorizationCompleteListener = authorizationCompleteListener;
    m_exitPopBackStackFragmentName = exitPopBackStackFragmentName;
    m_exitPopBackStackFlags = exitPopBackStackFlags;
    return this;
  }

  @Nullable
  @Override
  public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View root_view = inflater.inflate(R.layout.socialnet_login, container, false);
    m_viewGroup = container;
    setTitle(R.string.social_network_auth);
    setUserIcon((ImageView) root_view.findViewById(R.id.icon_login));

    final _Application application = (_Application)getActivity().getApplicationContext();
    // Option defaults differ: phone sign-in is off unless the option is stored as non-zero, while
    // Facebook and OK are on unless stored as 0.
    boolean authorizationByPhone = 0 != DbOptionsHelper.getInt(application.getDbHelper().getReadableDatabase(), "authorization_by_phone", 0);
    boolean authorizationByFB = 0 != DbOptionsHelper.getInt(application.getDbHelper().getReadableDatabase(), "authorization_by_fb", 1);
    boolean authorizationByOK = 0 != DbOptionsHelper.getInt(application.getDbHelper().getReadableDatabase(), "authorization_by_ok", 1);
    // A network that is enabled by its option is still hidden when its app id string is empty. For
    // example, if authorization_by_fb is absent (read as 1) but the Facebook app id string is
    // empty, the Facebook button gets GONE.
    authorizationByFB = authorizationByFB && !TextUtils.isEmpty(application.getString(R.string.project_properties_social_net_fb_app_id));
    authorizationByOK = authorizationByOK && !TextUtils.isEmpty(application.getString(R.string.project_properties_social_net_ok_app_id));

    // VK is not gated by any option or app id, so its button is always visible and wired.
    root_view.findViewById(R.id.button_login_vk).setOnClickListener(this);

    // Hidden buttons never get this listener, so onClick only sees ids of buttons that were shown.
    if (authorizationByOK) {
      root_view.findViewById(R.id.button_login_ok).setOnClickListener(this);
      root_view.findViewById(R.id.button_login_ok).setVisibility(View.VISIBLE);
    } else {
      root_view.findViewById(R.id.button_login_ok).setVisibility(View.GONE);
    }

    if (authorizationByFB) {
      root_view.findViewById(R.id.button_login_fb).setOnClickListener(this);
      root_view.findViewById(R.id.button_login_fb).setVisibility(View.VISIBLE);
    } else {
      root_view.findViewById(R.id.button_login_fb).setVisibility(View.GONE);
    }

    if (authorizationByPhone) {
      root_view.findViewById(R.id.button_login_phone).setOnClickListener(this);
      root_view.findViewById(R.id.button_login_phone).setVisibility(View.VISIBLE);
    } else {
      root_view.findViewById(R.id.button_login_phone).setVisibility(View.GONE);
    }

    final TextView textViewSocialNetworkAuthPrivacyPolicy = (TextView)root_view.findViewById(R.id.social_network_auth_privacy_policy);
    textViewSocialNetworkAuthPrivacyPolicy.setClickable(true);
    textViewSocialNetworkAuthPrivacyPolicy.setLinksClickable(true);
    SpannableString string = new SpannableString(textViewSocialNetworkAuthPrivacyPolicy.getText());
    // The span runs from 0 to the text's length, so a tap anywhere in the disclaimer counts as a
    // tap on the link; the colour comes from R.color.auth_disclaimer.
    string.setSpan(new URLColorSpan("http://privacy-host.example/index-privacy.html", textViewSocialNetworkAuthPrivacyPolicy.getResources().getColor(R.color.auth_disclaimer), true), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    // The custom movement method passes link taps to onLinkClick, which opens the address inside
    // the app as a detail fragment instead of leaving the app.
    textViewSocialNetworkAuthPrivacyPolicy.setMovementMethod(new CustomLinkMovementMethod(new IOnLinkClick() {
      @Override
      public void onLinkClick(URLSpan urlSpan, View widget) {
        InternalBrowser internalBrowser = new InternalBrowser();
        internalBrowser.setInitBackgroundColor(0xFF333333);
        internalBrowser.setData("http://privacy-host.example/index-privacy.html", ((TextView)widget).getText());
        openDetailFragment(internalBrowser, "InternalBrowser");
      }
    }));
    // The spanned copy replaces the original text; without this call the span built above would
    // never be displayed.
    textViewSocialNetworkAuthPrivacyPolicy.setText(string);

    // The controller is built on each createView, and onApply needs it. The buttons only get their
    // listeners in createView, so a tap cannot come before it exists. The container's id is also
    // the target for the phone-step replace in onClick.
    m_userAuthorizationController = new UserAuthorizationController(getActivity(), m_viewGroup.getId());
    return root_view;
  }

  @Override
  public void onResume() {
    // While this screen is resumed the target fragment's menu is hidden. It is restored in onStop,
    // not onPause, so the menu stays hidden while the screen is merely paused.
    if (null != getTargetFragment()) {
      getTargetFragment().setMenuVisibility(false);
    }
    super.onResume();
  }

  @Override
  public void onStop() {
    if (null != getTargetFragment()) {
      getTargetFragment().setMenuVisibility(true);
    }
    super.onStop();
  }


  /**
   * Loads the user picture from the auth data in GlobalContext into the login icon. It returns
   * early when there is no icon, no auth data, or an empty or null URL, leaving the layout's own
   * image in place.
   */
  private void setUserIcon(final ImageView icon) {
    if (null == icon) {
      return;
    }

    final SocialNetworkAuthData socialNetworkAuthData = GlobalContext.getSocialNetAuthData();

    if (null == socialNetworkAuthData) {
      return;
    }

    final String userpicUrl = socialNetworkAuthData.userpicUrl;

    if (null == userpicUrl || 0 == userpicUrl.length()) {
      return;
    }

    final _Application application = (_Application)icon.getContext().getApplicationContext();
    application.getImageLoader().displayImage(userpicUrl, icon);
  }

  @Override
  public void onDetach() {
    // Closes any soft keyboard opened on this screen before the fragment leaves its activity.
    KeyboardHelper.hideSoftKeyboard(getActivity());
    super.onDetach();
  }

  @Override
  public boolean isSupportsBottomBar() {
    return false;
  }

  @Override
  public CharSequence getTitle() {
    return m_title;
  }

  @Override
  public void onClick(final View view) {
    if (R.id.button_login_fb == view.getId()) {
      onApply(UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_FB);
    } else if (R.id.button_login_vk == view.getId()) {
      onApply(UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_VK);
    } else if (R.id.button_login_ok == view.getId()) {
      onApply(UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_OK);
    } else if (R.id.button_login_phone == view.getId()) {

      final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
      final _Application application = (_Application)view.getContext().getApplicationContext();

      // 4 is the phone authorization type
      SocialNetworkAuthData socialNetworkAuthData = DbUserAuthorizationHelper.getUserAuthorization(application.getDbHelper().getReadableDatabase(), 4);
      // A non-empty base user id from GlobalContext overrides the one in the stored record, so the
      // phone step works with the current base user.
      if (null != GlobalContext.getBaseUserId() && !GlobalContext.getBaseUserId().isEmpty()) {
        socialNetworkAuthData.baseUserId = GlobalContext.getBaseUserId();
      }
      // Must come before the factory call below, which reads the user id back from GlobalContext
      // rather than from the local record.
      GlobalContext.setSocialNetAuthData(socialNetworkAuthData);

      final UserAuthorizationPhoneFragment userAuthorizationPhoneFragment = UserAuthorizationPhoneFragment.getInstance(
              m_title,
              GlobalContext.getSocialNetAuthData().getSocialNetworkUserIdAsString(),
              new UserAuthorizationController.AuthorizationCompleteListener() {
                @Override
                public void onAuthorizationComplete(final SocialNetworkAuthData authorizationData, final Throwable error) {
                  // The phone step's completion pops using this fragment's exit settings and then
                  // forwards data and error unchanged. Unlike onApply, it does not check for
                  // errors itself.
                  getActivity().getSupportFragmentManager().popBackStack(m_exitPopBackStackFragmentName, m_exitPopBackStackFlags);
                  m_authorizationCompleteListener.onAuthorizationComplete(authorizationData, error);
                }
              });
      final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.replace(m_viewGroup.getId(), userAuthorizationPhoneFragment, "UserAuthorizationPhoneFragment");
      // The entry is unnamed, so popping by the exit name (inclusive by default) also removes it
      // along with the phone screens above it.
      fragmentTransaction.addToBackStack(null);
      fragmentTransaction.commitAllowingStateLoss();

    }
  }

  /**
   * Runs the social-network flow for the given AuthorizationType and does nothing once the
   * fragment is detached. On success the back stack is popped and the listener gets the data with
   * a null error. On failure the screen stays in place: a non-null error is shown through
   * processAuthorizationError and sent to the tracker, then the listener gets null data and the
   * error, which may itself be null.
   */
  protected void onApply(final int socialNetworkType) {
    final FragmentActivity activity = getActivity();
    if (null == activity) {
      return;
    }

    final _Application application = (_Application)activity.getApplicationContext();
    KeyboardHelper.hideSoftKeyboard(activity);
    m_userAuthorizationController.requestAuthorization(socialNetworkType, new UserAuthorizationController.AuthorizationCompleteListener() {
      @Override
      public void onAuthorizationComplete(final SocialNetworkAuthData authorizationData, final Throwable error) {
        if (null != authorizationData) {
          activity.getSupportFragmentManager().popBackStack(m_exitPopBackStackFragmentName, m_exitPopBackStackFlags);
          // Success is judged by non-null data alone, so any error from the controller is dropped
          // here.
          m_authorizationCompleteListener.onAuthorizationComplete(authorizationData, null);
        } else {
          if (null != error) {
            UserAuthorizationHelper.processAuthorizationError(error, null, activity);
            TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(application), error, false);
          }
          m_authorizationCompleteListener.onAuthorizationComplete(null, error);
        }
      }
    });
  }

  private void setTitle(int titleId) {
    setTitle(getText(titleId));
  }

  /**
   * Sets the action bar title only when the activity, its support action bar and the title are all
   * present; otherwise it returns silently.
   */
  private void setTitle(CharSequence title) {
    final AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity == null) return;
    final ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar == null) return;
    if (title == null) return;

    actionBar.setTitle(title);
  }

}
