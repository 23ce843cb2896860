/*
 * Shows the about screen: createView reads the About record from the app database and, when one
 * exists, initOwners fills in the project text with clickable links, an owners pager (with page
 * dots when there is more than one owner), a tappable phone number and a version line. A tap on
 * the phone goes through makePhoneCall, which first asks for CALL_PHONE and is called again from
 * onRequestPermissionsResult once the permission is granted. A quick run of taps on the version
 * line opens a developer popup menu. That menu switches an extended-log flag in shared preferences
 * and can mail the log archive, the database file or the push token through a chooser. The
 * instance is retained, so the record, the phone and the tap counter outlive activity recreation.
 */
package ru.cymevo.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.github.paolorotolo.appintro.DefaultIndicatorController;
import com.github.paolorotolo.appintro.IndicatorController;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

import ru.cymevo.ApplicationFileProvider;
import ru.cymevo.BuildConfig;
import ru.cymevo.Config;
import ru.cymevo.DialogHelper;
import ru.cymevo.IPermissionCodes;
import ru.cymevo.InputClickListener;
import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.adapter.AboutAppPagerAdapter;
import ru.cymevo.data.About;
import ru.cymevo.database.DbAboutHelper;
import ru.cymevo.svc.CollectLogsHelper;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UrlReplacer;
import ru.beldelix.CustomLinkMovementMethod;
import ru.beldelix.IOnLinkClick;
import ru.beldelix.PermissionsUtils;
import ru.beldelix.PhoneUtils;
import ru.beldelix.PopupMenuHelper;

/**
 * Serves as the click listener for the phone and version views, and as the link handler for the
 * description's movement method.
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener, IOnLinkClick {
    public static final String NAME = "AboutFragment";
    /**
     * Set only by setData; returned by getTitle and passed to openUrl as the title of pages opened
     * from links in the description.
     */
    private CharSequence title;
    /**
     * Loaded in createView; when the database holds no record it is null and initOwners is
     * skipped.
     */
    private About about;

    /**
     * Number of taps counted in the current run on the version line; it holds 5 just before the
     * tap that opens the menu.
     */
    private int count = 0;
    /**
     * Time in milliseconds of the last counted tap, or 0 when no run is in progress.
     */
    private long prevTime = 0;

    /**
     * Copied from the record in initOwners; read both by the click handler and by the retry after
     * the permission is granted.
     */
    private String phone;

    public void setData(CharSequence title) {
        this.title = title;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public boolean isSupportsBottomBar() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the phone view and the version line register this listener, both in initOwners.
        switch (v.getId()) {
            case R.id.phone: {
                makePhoneCall(phone, true);
                break;
            }

            case R.id.app_version: {
                // The view is disabled only while the tap is handled; onAppVersionClick may clear
                // the clickable flag itself and restore it a second later.
                v.setEnabled(false);
                onAppVersionClick(v);
                v.setEnabled(true);
                break;
            }
        }
    }

    /**
     * Counts taps that come less than 3000 ms apart. Starting from count 0, taps one to five raise
     * count to 5. A sixth tap within the window finds count at 5, resets it, opens the menu and
     * then leaves count at 1 after the increment below.
     */
    private void onAppVersionClick(final View v) {
        long currentTime = System.currentTimeMillis();

        // A gap of 3000 ms or more ends the run: that tap resets both fields and is not counted
        // itself, so the next tap starts again from 0. A prevTime of 0 means there was no earlier
        // tap, so the first tap is never treated as a gap.
        if (0 != prevTime && currentTime - prevTime >= 3000L) {
            count = 0;
            prevTime = 0;
        } else {
            if (5 == count) {
                count = 0;

                // Blocks taps while the menu opens; the second posted runnable restores the view
                // after 1000 ms.
                v.setEnabled(false);
                v.setClickable(false);

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The menu is anchored at the view with id android.R.id.text2 inside the
                        // version line's parent, and is shown 200 ms after the tap.
                        final View anchor = ((View) v.getParent()).findViewById(android.R.id.text2);
                        showPopupMenu(anchor);
                    }
                }, 200);

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                        v.setClickable(true);
                    }
                }, 1000);
            }

            // Reached on every tap inside a run, including the one that opened the menu.
            count++;
            prevTime = currentTime;
        }
    }

    /**
     * Builds dev_menu anchored at v. The listener returns true for every id it handles, even when
     * it does nothing, and false for any other id. Which items are visible depends on the
     * extended-log flag as read when the menu is shown.
     */
    void showPopupMenu(View v) {
        PopupMenu popupMenu = PopupMenuHelper.createPopupMenu(getActivity(), v, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.enable_delivery:
                        // This item is always hidden below, and a click on it is consumed without
                        // any action.
                        return true;

                    case R.id.enable_extended_log: {
                        SharedPreferences prefs = Config.getSharedPreferences(v.getContext());
                        // The boolean under this key is the extended-log flag; the disable case
                        // and the visibility code below read the same key.
                        if (prefs.getBoolean("sf35dWmN", false)) {
                            showErrorToast("Extended logs already enabled", true);
                            return true;
                        }

                        // onPositiveClick returns true on every path, whether the password
                        // matched, failed or was empty.
                        DialogHelper.showInput(getActivity(), "Input password", "password", "Ok", "Cancel",
                                true, new InputClickListener() {
                                    @Override
                                    public boolean onPositiveClick(EditText input) {
                                        String pwd = input.getText().toString();

                                        int len = pwd.length();
                                        // Empty input is ignored silently, with no toast.
                                        if (0 < len) {
                                            // The expected password is assembled at run time from
                                            // a prefix, a parsed number plus an offset, and a
                                            // suffix. If parsing threw, the number part would
                                            // simply be missing.
                                            String validPwd = "dev";
                                            try {
                                                validPwd = "dev" + (Integer.parseInt("201") + 77);
                                            } catch (Throwable ex) {
                                                // игнор
                                            }

                                            validPwd += "log";

                                            // Passes only when the length is equal and every
                                            // character matches, which is exact, case-sensitive
                                            // equality.
                                            if (validPwd.length() == len && pwd.regionMatches(0, validPwd, 0, len)) {
                                                _Application app = (_Application) (input.getContext().getApplicationContext());
                                                // The logger starts right away, and the stored flag
                                                // makes the setting persist; the toast asks for a
                                                // restart.
                                                app.initExtendedLogger();

                                                showInfoToast("Extended logs enabled. Please restart", true);
                                                Config.putBoolean(prefs, "sf35dWmN", true);
                                            } else {
                                                showErrorToast("Invalid password", false);
                                            }
                                        }
                                        return true;
                                    }

                                    @Override
                                    public void onNegativeClick() {
                                    }
                                });
                        return true;
                    }

                    case R.id.disable_extended_log: {
                        SharedPreferences prefs = Config.getSharedPreferences(v.getContext());
                        if (!prefs.getBoolean("sf35dWmN", false)) {
                            showErrorToast("Extended logs not enabled", true);
                            return true;
                        }

                        showInfoToast("Extended logs disabled. Please restart", true);
                        // Only the flag is cleared; nothing here stops a logger that is already
                        // running, hence the prompt to restart.
                        Config.remove(prefs, "sf35dWmN");
                        return true;
                    }

                    case R.id.send_extended_log: {
                        FragmentActivity activity = getActivity();
                        // Returns true even when detached, so the click still counts as handled.
                        if (null == activity) {
                            return true;
                        }

                        final _Application app = (_Application) activity.getApplicationContext();
                        // Packing and sending run on the application's executor, off the main
                        // thread.
                        app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Packs the extended log and then looks up the archive; a null
                                // file ends the task with no message to the user.
                                CollectLogsHelper.packLogs(app, app.getExtendedLog(), 0L);

                                File file = CollectLogsHelper.getLogZipFile(app, app.getExtendedLog());
                                if (null == file) {
                                    return null;
                                }

                                Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);
                                sendEmail.setType("vnd.android.cursor.dir/email");
                                sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                                sendEmail.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://" +
                                        ApplicationFileProvider.getAuthority(app) + file.getAbsolutePath()));
                                sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Logs - " + app.getPackageName());

                                SharedPreferences preferences = Config.getSharedPreferences(app);
                                long now = System.currentTimeMillis();

                                // The send time is stored under this key before the chooser opens;
                                // the database case writes the same key.
                                Config.putLong(preferences, "sW5cVcCTY", now);
                                Intent chooser = Intent.createChooser(sendEmail, "Send email...");
                                // The chooser is started from the application context, not from an
                                // activity, so it needs FLAG_ACTIVITY_NEW_TASK.
                                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                app.startActivity(chooser);
                                return null;
                            }
                        }, new Void[0]);

                        return true;
                    }

                    // Sends the database file named mg.dat as it is, with no packing. The toast is
                    // shown before the background task starts.
                    case R.id.send_db_to_email: {
                        FragmentActivity activity = getActivity();
                        if (null == activity) {
                            return true;
                        }

                        final _Application app = (_Application) activity.getApplicationContext();
                        showInfoToast("Send db dump!", true);
                        app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);
                                sendEmail.setType("vnd.android.cursor.dir/email");
                                sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                                sendEmail.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://" +
                                        ApplicationFileProvider.getAuthority(app) + app.getDatabasePath("mg.dat").getAbsolutePath()));
                                sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "db - " + app.getPackageName());

                                SharedPreferences preferences = Config.getSharedPreferences(app);
                                Config.putLong(preferences, "sW5cVcCTY", System.currentTimeMillis());

                                Intent chooser = Intent.createChooser(sendEmail, "Send email...");
                                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                app.startActivity(chooser);
                                return null;
                            }
                        }, new Void[0]);

                        return true;
                    }

                    case R.id.send_push_token: {
                        // This case runs on the main thread and starts the chooser through the
                        // fragment, so it needs no NEW_TASK flag. The token goes into the message
                        // body, not into an attachment.
                        Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);
                        sendEmail.setType("vnd.android.cursor.dir/email");
                        sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                        sendEmail.putExtra(android.content.Intent.EXTRA_TEXT, FirebaseInstanceId.getInstance().getToken());
                        sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Token - " + getContext().getPackageName());

                        startActivity(Intent.createChooser(sendEmail, "Send email..."));
                        return true;
                    }

                    default:
                        return false;
                }
            }
        }, R.menu.dev_menu, false);

        // When the helper returns null, no menu is shown.
        if (null != popupMenu) {
            MenuItem item = popupMenu.getMenu().findItem(R.id.enable_delivery);
            if (null != item) {
                item.setVisible(false);
            }

            SharedPreferences prefs = Config.getSharedPreferences(v.getContext());
            // The flag picks which items appear: the enable item only while logging is off, and
            // the send and disable items only while it is on.
            boolean enabled = prefs.getBoolean("sf35dWmN", false);

            item = popupMenu.getMenu().findItem(R.id.enable_extended_log);
            if (null != item) {
                if (enabled) {
                    item.setVisible(false);
                }
            }

            item = popupMenu.getMenu().findItem(R.id.send_extended_log);
            if (null != item) {
                if (!enabled) {
                    item.setVisible(false);
                }
            }

            item = popupMenu.getMenu().findItem(R.id.disable_extended_log);
            if (null != item) {
                if (!enabled) {
                    item.setVisible(false);
                }
            }

            popupMenu.show();
        }
    }

    /**
     * With request true, a missing CALL_PHONE permission triggers a permission request and the
     * method stops. The permission callback calls it again with request false, so a second check
     * cannot start another request. The call is tracked only when PhoneUtils.makeCall reports
     * true. Nothing happens while the fragment is detached.
     */
    private void makePhoneCall(String phone, boolean request) {
        FragmentActivity context = getActivity();
        if (null == context) {
            return;
        }

        if (request && !PermissionsUtils.checkPermission(context, Manifest.permission.CALL_PHONE)) {
            requestPermissions(NAME, new String[]{Manifest.permission.CALL_PHONE}, IPermissionCodes.PERMISSION_CALL_PHONE_RC);
            return;
        }

        if (true == PhoneUtils.makeCall(context, phone)) {
            TrackerEvent event = new TrackerEvent(TrackerHelper.getTracker(context), "pages",
                    "call", "call", "about",
                    TrackerEventHelper.makeLabelParameter("phone", phone));
            TrackerEventHelper.sendEventStatistics(event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result with missing arrays is dropped; no call is attempted.
        if (null == permissions || null == grantResults) {
            return;
        }

        switch (requestCode) {
            case IPermissionCodes.PERMISSION_CALL_PHONE_RC: {
                // Only a grant of every requested permission retries the call; a denial does
                // nothing. The retry uses the phone field, which the retained instance keeps.
                if (PermissionsUtils.isAllPermissionsGranted(permissions, grantResults)) {
                    makePhoneCall(phone, false);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation, so about, phone and the tap counter
        // survive configuration changes.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_fragment, container, false);

        _Application app = (_Application) (inflater.getContext()).getApplicationContext();
        MainActivity mainActivity = (MainActivity) getActivity();

        NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.scrollView);
        // Nested scrolling is turned off. Scroll changes go instead to a listener bound to the
        // bottom bar, when the activity has one.
        scrollView.setNestedScrollingEnabled(false);

        BottomNavigationBar bar = mainActivity.getBottomNavigationBar();
        if (null != bar) {
            BottomBarScrollNestedViewOnScrollChangeListener controller = new BottomBarScrollNestedViewOnScrollChangeListener(bar);
            scrollView.setOnScrollChangeListener(controller);
        }

        View bodyRoot = scrollView.findViewById(R.id.body);
        View contentRoot = mainActivity.getContentRoot();
        if (null != contentRoot) {
            // Makes the body at least one pixel taller than the content area's current height, so
            // the scroll view has room to scroll.
            bodyRoot.setMinimumHeight(contentRoot.getHeight() + 1);
        }

        // Reads the record synchronously from the readable database. A null result leaves the
        // views as they were laid out.
        about = DbAboutHelper.read(app.getDbHelper().getReadableDatabase());
        if (null != about) {
            initOwners(rootView, app);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sends a section-open tracking event each time the view is created.
        TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(view), "section",
                "open", "section", "about", null));
    }

    /**
     * Requires about to be non-null; it fills the description, the owners pager, the phone and the
     * version line from the record.
     */
    private void initOwners(View rootView, _Application app) {
        ArrayList<About.Owner> owners = about.owners;

        final TextView cityNameDesc = (TextView) rootView.findViewById(R.id.city_name_desc);

        CharSequence aboutProject = about.about_project;
        // Null text leaves the view untouched; empty text is set as it is, with no link
        // processing.
        if (null != aboutProject) {
            if (0 != aboutProject.length()) {
                SpannableString spannable = SpannableString.valueOf(aboutProject);
                // Email addresses and phone numbers become link spans first, and UrlReplacer then
                // rewrites the text. The custom movement method, which sends link taps to
                // onLinkClick, is installed only when the replacer reports URLs.
                Linkify.addLinks(spannable, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

                UrlReplacer replacer = new UrlReplacer(spannable, false);
                aboutProject = replacer.doReplace();

                if (replacer.foundUrls()) {
                    CustomLinkMovementMethod lm = new CustomLinkMovementMethod(this);
                    cityNameDesc.setLinksClickable(true);
                    cityNameDesc.setMovementMethod(lm);
                }
            }

            cityNameDesc.setText(aboutProject);
        }

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.owner_pager);
        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        AboutAppPagerAdapter adapter = new AboutAppPagerAdapter(getActivity().getLayoutInflater(), owners);
        viewPager.setAdapter(adapter);

        // The dot indicator is built only when there is more than one owner. Its listener forwards
        // the selected page, so the highlighted dot follows the pager.
        if (owners.size() > 1) {
            IndicatorController newIndicator = new DefaultIndicatorController();
            newIndicator.newInstance(getContext(),
                    (LinearLayout) rootView.findViewById(R.id.owner_indicator));

            newIndicator.initialize(
                    owners.size(),
                    R.drawable.indicator_dot_primary,
                    R.drawable.indicator_dot_grey);

            viewPager.setOnPageChangeListener(new IndicatorOnPageChangeListener(newIndicator));
        }

        phone = about.phone;
        // The phone is shown bold and underlined, and made clickable, only when it is non-empty.
        // Otherwise the phone view keeps its layout text and gets no listener.
        if (null != phone && 0 != phone.length()) {
            TextView tv = (TextView) rootView.findViewById(R.id.phone);

            SpannableString ss = new SpannableString(phone);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan(), 0, ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv.setText(ss);
            tv.setOnClickListener(this);
        }

        TextView tv = (TextView) rootView.findViewById(R.id.app_version);
        // The version line always gets the listener, because its tap run is the only way into the
        // developer menu.
        tv.setOnClickListener(this);

        // The build date is formatted in short style for the application's current locale.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT,
                app.getCurrentLocale());

        String buildTime = format.format(BuildConfig.BUILD_TIME);
        tv.setText("v. " + GlobalContext.getApplicationVersion().version_name + " " + buildTime);
    }

    @Override
    public void onLinkClick(URLSpan span, View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (null == activity) {
            return;
        }

        activity.openUrl(span.getURL(), getTitle(), false);
        TrackerEvent event = new TrackerEvent(TrackerHelper.getTracker(v),
                "pages", "site-click",
                "open-link", "event",
                TrackerEventHelper.appendLabelParameter(
                        TrackerEventHelper.makeLabelParameter("url", span.getURL()),
                        null),
                0L);
        TrackerEventHelper.sendEventStatistics(event);
    }

    /**
     * Forwards only page selection to the indicator and ignores the scroll callbacks. Being
     * static, it holds no reference to the fragment, only the controller.
     */
    private static final class IndicatorOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final IndicatorController indicatorController;

        public IndicatorOnPageChangeListener(IndicatorController controller) {
            indicatorController = controller;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            indicatorController.selectPosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
