/*
 * Runs a two-page intro in a ViewPager, first a notification opt-in and then a social login page,
 * while permission checks and data reading run alongside it. Three flags, introFinished,
 * permissionsChecked and dataRead, are set by onFinish, onGetPermissionResult or _start, and
 * onDataRead; whichever call completes the set invokes close, which records intro_shown, sends an
 * app/install tracker event, returns RESULT_OK and finishes. The background work starts from a
 * delayed runnable and may wait for a migration dialog to close. If the user finishes the intro
 * first, the pager is dropped and a splash with a loading text is shown until the work completes.
 */
package ru.cymevo;

import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.paolorotolo.appintro.DefaultIndicatorController;
import com.github.paolorotolo.appintro.IndicatorController;

import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbOptionsHelper;
import ru.cymevo.fragment.BaseFragment;
import ru.cymevo.fragment.InternalBrowser;
import ru.cymevo.fragment.MigrationDialog;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.CustomLinkMovementMethod;
import ru.beldelix.IOnLinkClick;
import ru.beldelix.URLColorSpan;

public class IntroActivity extends StartActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        IFragmentInterface {
    /**
     * Number of intro pages, so the last page index is PAGE_COUNT - 1; both the adapter's getCount
     * and onNextButton rely on it.
     */
    static final int PAGE_COUNT = 2;
    /**
     * Becomes null when onFinish switches to the splash; onConfigurationChanged and onNextButton
     * test for null to tell the intro mode from the splash mode.
     */
    ViewPager pager;
    /**
     * Set when the migration dialog is dismissed while the intro is not in front; the next
     * onResume then runs _start once and clears it.
     */
    boolean _startOnResume;

    /**
     * Either true straight from checkPermissions in _start, or set later by onGetPermissionResult;
     * one of the three conditions for close.
     */
    private boolean permissionsChecked;
    private boolean dataRead;
    /**
     * Set by onFinish, after the user leaves the last page or after a login completes.
     */
    private boolean introFinished;

    /**
     * Drives the page indicator dots; onPageSelected keeps the highlighted dot in step with the
     * pager.
     */
    private IndicatorController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content view is set, and init sets the
        // content view later in onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        init();
    }

    private void init() {
        setContentView(R.layout.intro);

        // One indicator dot is created per page, with white and grey drawables for the selected
        // and unselected states.
        initController(PAGE_COUNT);
        initViewPager();
        // Besides wiring the not-now button, this view serves as the view that the delayed start
        // is posted on.
        View nextButton = initNextButton();
        // Posted with a 50 ms delay. If the migration dialog opens, _start is not called here but
        // once it is dismissed.
        nextButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A true result means the migration dialog is now showing, so the start is left to
                // its dismiss listener.
                if (MigrationDialog.openIfNeeded(IntroActivity.this, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A dialog does not pause the intro: dismissed in front, it starts here.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                            _start();
                        else
                            _startOnResume = true;
                    }
                }))
                    return;

                _start();
            }
        }, 50);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_startOnResume) {
            _startOnResume = false;
            _start();
        }
    }

    /**
     * checkPermissions may report completion at once; if it returns false, the flag stays false
     * until onGetPermissionResult arrives. The completion of readData is reported through
     * onDataRead.
     */
    void _start() {
        permissionsChecked = checkPermissions();
        readData();
    }

    private View initNextButton() {
        View view = findViewById(R.id.intro_notifications_not_now_btn);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * If both background tasks are already done, the activity closes at once; otherwise the splash
     * replaces the pager and waits for the remaining callback to call close.
     */
    void onFinish() {
        introFinished = true;
        if (dataRead && permissionsChecked)
            close();
        else {
            initSplash();
            // Dropping the pager sends later rotations to showCityOnChangeOrientation and turns
            // the page buttons into no-ops.
            pager = null;
            TextView tv = (TextView) this.findViewById(R.id.data_loading_text);
            // The loading text is set only when the current layout contains that view; the timers
            // and animations start either way.
            if (tv != null)
                tv.setText(R.string.s11);

            startTimersAndAnimations();
        }
    }

    private void initViewPager() {
        pager = (ViewPager) findViewById(R.id.pager);
        // The activity is the adapter's click listener, so every button on both pages reaches
        // onClick.
        pager.setAdapter(new _PagerAdapter((_Application) getApplicationContext(), getSupportFragmentManager(), getLayoutInflater(), this));
        pager.addOnPageChangeListener(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // notifyDataSetChanged together with getItemPosition returning POSITION_NONE makes the
        // pager rebuild every page, so the landscape checks in instantiateItem run again after
        // rotation.
        if (pager != null) {
            pager.getAdapter().notifyDataSetChanged();
        } else {

            showCityOnChangeOrientation(newConfig.orientation);

        }
    }

    private void initController(int pageCount) {

        mController = new DefaultIndicatorController();
        mController.newInstance(this, (LinearLayout) findViewById(R.id.indicator));
        mController.initialize(pageCount,
                R.drawable.indicator_dot_white,
                R.drawable.indicator_dot_grey);


    }

    @Override
    protected void onDataRead() {
        // Each completion callback sets its own flag and then tests the other two, so close runs
        // exactly when the last of the three finishes, in whatever order they arrive.
        dataRead = true;
        if (introFinished && permissionsChecked)
            close();
    }

    @Override
    protected void onGetPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onGetPermissionResult(requestCode, permissions, grantResults);

        // grantResults are not inspected, so a denied permission also completes this step.
        permissionsChecked = true;
        if (introFinished && dataRead)
            close();
    }

    private void close() {
        // Stopping the splash timers first keeps them from firing while the activity finishes.
        stopTimersAndAnimations();
        Config.getSharedPreferences(this).edit().putBoolean("intro_shown", true).apply();

        TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(getApplication()), "app", "install"));

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Guarded because the controller is created in init, while page selection events come from
        // the pager.
        if (mController != null) {
            mController.selectPosition(position);
        }

    }

    private void onNextButton(View v) {
        // After onFinish the pager is null, so further clicks on the intro buttons do nothing.
        if (pager != null) {
            // currentPage is the index of the next page: from page 0 it is 1, so the pager moves
            // on to the login page; from page 1 it is 2, which equals PAGE_COUNT, so the intro
            // finishes. The final else is reached only if PAGE_COUNT exceeds 2.
            int currentPage = pager.getCurrentItem() + 1;
            if (1 == currentPage) {
                // pushEnable(false) is called only when pushEnabled is false; leaving page 0
                // through the allow button calls pushEnable(true) first.
                if (!pushEnabled)
                    pushEnable(false);

                // The login buttons are refreshed just before that page is shown, so the button
                // visibility follows the current option values.
                IntroActivity.refreshUserLoginPage((_Application) getApplicationContext(),
                        ((_PagerAdapter) pager.getAdapter()).getUserLoginView(), this);

                pager.setCurrentItem(currentPage);
            } else if (currentPage == PAGE_COUNT)
                onFinish();
            else
                pager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void onClick(View v) {
        // Each login button passes a numeric network type from 1 to 4 to onSocialLogin; both the
        // allow button and the not-now button end up advancing the pager.
        switch (v.getId()) {
            case R.id.button_login_vk: {
                onSocialLogin(1, v);
            }
            break;

            case R.id.button_login_ok: {
                onSocialLogin(2, v);
            }
            break;

            case R.id.button_login_fb: {
                onSocialLogin(3, v);
            }
            break;

            case R.id.button_login_phone: {
                onSocialLogin(4, v);
            }
            break;

            case R.id.intro_notifications_allow_button:
                allowNotification(v);
                break;

            case R.id.intro_notifications_not_now_btn:
                onNextButton(v);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Пытаемся получить фрагмент с таким тегом, если он не null,
        // значит передаем ему результат на обработку
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("SOCIAL_NETWORK_TAG");
        if (null != fragment) {
            try {
                fragment.onActivityResult(requestCode, resultCode, data);
            } catch (Throwable t) {
                // ошибки обработки результата игнорируются
            }
        }
    }

    private void onSocialLogin(final int socialNetworkType, final View view) {
        // Kept final so the callback can reach the tracker after this method returns.
        final _Application app = (_Application) getApplication();

        // The chosen network is stored globally before the authorization flow starts inside
        // intro_frame.
        GlobalContext.setSocialNetAuthData(new SocialNetworkAuthData(socialNetworkType));
        UserAuthorizationHelper.doActionWithRestoreAuthorization(this, R.id.intro_frame,
                new UserAuthorizationController.AuthorizationCompleteListener() {
                    @Override
                    public void onAuthorizationComplete(SocialNetworkAuthData authData, Throwable e) {
                        if (null != e) {
                            if (null == e)
                                e = new RuntimeException("Unexpected result in social network auth");

                            TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(app), e, false);
                            // On error the intro stays open, so the user can pick another login
                            // button.
                            UserAuthorizationHelper.processAuthorizationError(e, null, IntroActivity.this);
                        } else {
                            //Для телефона сразу закрываем
                            if (UserAuthorizationController.AuthorizationType.BY_PHONE_NUMBER == authData.socialNetworkId) {
                                onFinish();
                            } else {
                                //Для остальных берем небольшую паузу на просмотр результатов аутентификации
                                //И потом закрываем.
                                view.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onFinish();
                                    }
                                }, 600);
                            }
                        }
                    }
                });
    }

    /**
     * Builds the pages on demand: position 0 is the notification opt-in and every other position
     * is the login page, whose root view is kept in userLoginView. The page view is itself the key
     * object, and isViewFromObject depends on that.
     */
    public static final class _PagerAdapter extends PagerAdapter {
        private final _Application application;
        private final View.OnClickListener listener;
        private final FragmentManager fragmentManager;
        private View userLoginView;
        private LayoutInflater inflater;

        /**
         * Only affects pages instantiated after the call; the constructor sets the first inflater.
         */
        public void setInflater(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Null until the login page has been instantiated at least once.
         */
        public View getUserLoginView() {
            return userLoginView;
        }

        public _PagerAdapter(_Application application, FragmentManager fm, LayoutInflater inflater, View.OnClickListener listener) {
            super();
            this.application = application;
            this.inflater = inflater;
            this.listener = listener;
            this.fragmentManager = fm;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Read on every instantiation, so pages rebuilt after rotation pick up the value for
            // the new orientation.
            final boolean isLandscape = inflater.getContext().getResources().getBoolean(R.bool.is_landscape);
            View page;

            int resource;
            switch (position) {
                case 0:
                    resource = R.layout.intro_notifications;
                    page = inflater.inflate(resource, null);
                    if (isLandscape)
                        page.findViewById(R.id.intro_notification_icon).setVisibility(View.GONE);

                    page.findViewById(R.id.intro_notifications_allow_button).setOnClickListener(listener);
                    break;
                default:
                    resource = R.layout.intro_social_login;
                    page = inflater.inflate(resource, null);

                    // Kept so onNextButton can refresh this page's buttons later.
                    userLoginView = page;

                    if (isLandscape)
                        page.findViewById(R.id.icon_login).setVisibility(View.GONE);

                    initPolicyLinkTextView(page, fragmentManager);

                    refreshUserLoginPage(application, page, listener);
                    break;
            }

            ((ViewPager) container).addView(page, 0);

            return page;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public int getItemPosition(Object obj) {
            // POSITION_NONE marks every page stale on notifyDataSetChanged, which forces the
            // destroy-and-rebuild that onConfigurationChanged relies on.
            return POSITION_NONE;
        }


    }

    /**
     * Reads login options through the app database helper: authorization_by_phone defaults to 0
     * (hidden), while authorization_by_fb and authorization_by_ok default to 1 (shown). The fb and
     * ok options are forced to 0 when their app id string resource is empty; for example,
     * authorization_by_ok = 1 with an empty ok app id still hides the ok button. The vk button is
     * always wired and is never hidden here, and a hidden button keeps any listener it had before.
     */
    public static void refreshUserLoginPage(_Application application, View page, final View.OnClickListener listener) {
        int authorizationByPhone = DbOptionsHelper.getInt(application.getDbHelper().getWritableDatabase(), "authorization_by_phone", 0);
        int authorizationByFacebook = DbOptionsHelper.getInt(application.getDbHelper().getWritableDatabase(), "authorization_by_fb", 1);
        int authorizationByOdnoklassniki = DbOptionsHelper.getInt(application.getDbHelper().getWritableDatabase(), "authorization_by_ok", 1);
        if (true == TextUtils.isEmpty(application.getString(R.string.project_properties_social_net_fb_app_id))) {
            authorizationByFacebook = 0;
        }
        if (true == TextUtils.isEmpty(application.getString(R.string.project_properties_social_net_ok_app_id))) {
            authorizationByOdnoklassniki = 0;
        }


        page.findViewById(R.id.button_login_vk).setOnClickListener(listener);
        if (authorizationByOdnoklassniki != 0) {
            page.findViewById(R.id.button_login_ok).setOnClickListener(listener);
            page.findViewById(R.id.button_login_ok).setVisibility(View.VISIBLE);
        } else {
            // скрываем кнопку авторизации по одноклассникам
            page.findViewById(R.id.button_login_ok).setVisibility(View.GONE);
        }
        if (authorizationByFacebook != 0) {
            page.findViewById(R.id.button_login_fb).setOnClickListener(listener);
            page.findViewById(R.id.button_login_fb).setVisibility(View.VISIBLE);
        } else {
            // скрываем кнопку авторизации по фейсбуку
            page.findViewById(R.id.button_login_fb).setVisibility(View.GONE);
        }
        if (authorizationByPhone != 0) {
            page.findViewById(R.id.button_login_phone).setOnClickListener(listener);
            page.findViewById(R.id.button_login_phone).setVisibility(View.VISIBLE);
        } else {
            // скрываем кнопку авторизации по прозвону
            page.findViewById(R.id.button_login_phone).setVisibility(View.GONE);
        }
    }

    /**
     * Covers the whole policy text with a single colored URL span, from 0 to its length. The
     * custom movement method replaces the default link handling, so a tap opens an InternalBrowser
     * fragment in R.id.container instead of the URL leaving the app.
     */
    static void initPolicyLinkTextView(View parentView, final FragmentManager fragmentManager) {
        final TextView privacyPolicy = (TextView) parentView.findViewById(R.id.social_network_auth_privacy_policy);
        privacyPolicy.setClickable(true);
        privacyPolicy.setLinksClickable(true);
        SpannableString string = new SpannableString(privacyPolicy.getText());
        int color = privacyPolicy.getResources().getColor(R.color.auth_disclaimer);

        string.setSpan(new URLColorSpan("http://city-app.example/index-privacy.html", color, true), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyPolicy.setMovementMethod(new CustomLinkMovementMethod(new IOnLinkClick() {

            @Override
            public void onLinkClick(URLSpan link, View v) {
                InternalBrowser integratedBrowser = new InternalBrowser();
                integratedBrowser.setInitBackgroundColor(0xFF333333);
                integratedBrowser.setData("http://city-app.example/index-privacy.html", ((TextView) v).getText());
                // The back-stack entry lets onBackPressed close the browser before the activity
                // itself, and commitAllowingStateLoss lets the transaction run even after the
                // state has been saved.
                fragmentManager.beginTransaction().add(R.id.container, integratedBrowser, "InternalBrowser").addToBackStack(null).commitAllowingStateLoss();
            }
        }));
        privacyPolicy.setText(string);
    }

    void showIntroView(boolean show) {
        findViewById(R.id.intro_frame).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void showContainerView(boolean show) {
        findViewById(R.id.container).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Back first pops fragment transactions, such as the policy browser, and leaves the
        // activity only when none remain.
        if (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStack();
        else
            super.onBackPressed();
    }

    private void allowNotification(View notificationContainer) {
        pushEnable(true);
        onNextButton(notificationContainer);
    }

    @Override
    public CharSequence onOpenFragment(BaseFragment fragment, CharSequence title) {
        return "";
    }

    @Override
    public void onCloseFragment(BaseFragment fragment, CharSequence innerTitle) {
    }
}
