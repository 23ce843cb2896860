package ru.cymevo;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BadgeItem;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import java.util.ArrayList;

import ru.cymevo.data.Basket;
import ru.cymevo.data.ApplicationVersion;
import ru.cymevo.data.PushData;
import ru.cymevo.fragment.AboutFragment;
import ru.cymevo.fragment.AddActionFragment;
import ru.cymevo.fragment.AddEventFragment;
import ru.cymevo.fragment.AddNewsFragment;
import ru.cymevo.fragment.AddOrganizationFragment;
import ru.cymevo.fragment.AddRatingFragment;
import ru.cymevo.fragment.BaseFragment;
import ru.cymevo.fragment.DeliveriesFragment;
import ru.cymevo.fragment.InternalBrowser;
import ru.cymevo.fragment.NavigationItem;
import ru.cymevo.fragment.PostsFragment;
import ru.cymevo.fragment.OrganizationFragment;
import ru.cymevo.fragment.CategoriesFragment;
import ru.cymevo.data.Category;
import ru.cymevo.fragment.RatingsFragment;
import ru.cymevo.data.Organization;
import ru.cymevo.database.DbOrganizationsHelper;
import android.database.sqlite.SQLiteDatabase;
import ru.cymevo.fragment.MainFragment;
import ru.cymevo.fragment.NewFragment;
import ru.cymevo.fragment.EventFragment;
import ru.cymevo.fragment.DeliveryOrganizationFragment;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.EntityComment;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Event;
import ru.cymevo.data.News;
import ru.cymevo.data.Post;
import ru.cymevo.database.DbCommentsHelper;
import ru.cymevo.database.DbNewsHelper;
import ru.cymevo.database.DbPostsHelper;
import ru.cymevo.menu.NewsMenuItem;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.MarketApi;
import ru.cymevo.remote.server.api.ApplicationPostApi;
import android.os.AsyncTask;
import android.text.TextUtils;
import ru.cymevo.menu.DeliveryMenuItem;
import ru.cymevo.utils.BottomBarHideScrollListener;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.LocationHelper;
import ru.beldelix.PermissionsUtils;
import ru.beldelix.PhoneUtils;
import ru.cymevo.remote.server.api.ApplicationApi;
import ru.cymevo.svc.PushCheckServiceNew;
import ru.cymevo.utils.ApplicationUpdater;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.fragment.SettingsFragment;

/**
 * The launcher. It first runs the start screen, which loads the data; once that succeeds it shows
 * the toolbar, the content root that holds the screens and the bottom navigation bar. The push
 * that started the application is kept in the root data for the home screen to open.
 */
public class MainActivity extends _AppCompatActivity implements IOpenTableInterface
{
    private static final int REQUEST_START = 1;

    private View contentRoot;

    private BottomNavigationBar bottomNavigationBar;

    /**
     * The unread-posts count on the discussions item.
     */
    private final BadgeItem unreadPostsBadge = new BadgeItem().hide();

    /**
     * The number a call waits to dial until the call permission is answered.
     */
    private String phoneToCall;

    /**
     * The bottom bar's items in the order added: a tab's position gives its section.
     */
    private final ArrayList<NavigationItem> navigationItems = new ArrayList<>();

    /**
     * The basket sum at the right of the toolbar.
     */
    private TextView orderSumView;

    /**
     * The menu's delivery item, with the basket sum after its title.
     */
    private final DeliveryMenuItem deliveryMenuItem = new DeliveryMenuItem();

    /**
     * The menu's news item, with the unread-news count after its title.
     */
    private final NewsMenuItem newsMenuItem = new NewsMenuItem();

    /**
     * The menu item deliveryMenuItem shows its sum on.
     */
    private MenuItem deliveryItem;

    /**
     * The post (and comment) the discussions section opens when it is next shown.
     */
    private Post openPost;
    private EntityComment openComment;

    /**
     * Whether the state is saved, and whether the discussions section waits to be shown on resume.
     */
    private boolean stateSaved;
    private boolean postsSectionPending;

    /**
     * The profile item's own icon, shown when the user has no picture.
     */
    private Drawable profileIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The start screen runs again on every creation, so no screen is restored from the saved
        // state: the content root is not there yet.
        super.onCreate(null);
        ((_Application)getApplication())._rootData.pushData = PushData.extract(getIntent());
        // The intro, with the sign-in, on the first run; the splash after.
        startActivityForResult(new Intent(this, Config.getSharedPreferences(this).getBoolean("intro_shown", false)
                ? SplashScreen.class : IntroActivity.class), REQUEST_START);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(REQUEST_START != requestCode)
        {
            return;
        }
        if(RESULT_OK != resultCode)
        {
            finish();
            return;
        }
        setContentView(R.layout.main_activity);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        orderSumView = (TextView)getLayoutInflater().inflate(R.layout.order_sum_indicator, toolbar, false);
        toolbar.addView(orderSumView);
        orderSumView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_root);
                if(fragment instanceof BaseFragment)
                {
                    ((BaseFragment)fragment).onRightIndicatorClick(view);
                }
            }
        });
        contentRoot = findViewById(R.id.content_root);
        bottomNavigationBar = (BottomNavigationBar)findViewById(R.id.bottom_navigation_bar);
        bottomNavigationBar
                .addItem(navigationItem(R.id.navigation_home, R.drawable.ic_navigation_home, R.string.menu_item_home))
                .addItem(navigationItem(R.id.navigation_posts, R.drawable.ic_navigation_posts, R.string.menu_item_posts)
                        .setTextBadgeItem(unreadPostsBadge))
                .addItem(navigationItem(R.id.navigation_ratings, R.drawable.ic_navigation_ratings, R.string.menu_item_ratings))
                .addItem(navigationItem(R.id.navigation_delivery, R.drawable.ic_navigation_delivery, R.string.menu_item_delivery))
                .addItem(navigationItem(R.id.navigation_profile, R.drawable.ic_navigation_profile, R.string.menu_item_profile))
                .initialise();
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.SimpleOnTabSelectedListener()
        {
            @Override
            public void onTabSelected(int position)
            {
                openSection(navigationItems.get(position).getId());
            }
        });
        setUnreadPostsCount(((_Application)getApplication())._rootData.unReadPostsCount);
        setUserPic(GlobalContext.getSocialNetAuthData());
        // The home section, the bar's first item, is shown first.
        openSection(R.id.navigation_home);
        // The interests are asked once, until some are chosen.
        if(!Config.getSharedPreferences(this).contains("usp"))
        {
            startActivity(new Intent(this, UserPrecedencyActivity.class));
        }
        offerUpdate(((_Application)getApplication())._rootData.lastApkVersion);
    }

    /**
     * Once the start is done, and on each return, the pushes missed meanwhile are fetched, at
     * most every 20 minutes.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        stateSaved = false;
        if(postsSectionPending)
        {
            postsSectionPending = false;
            selectSection(R.id.navigation_posts);
        }
        if(null != contentRoot && PushCheckServiceNew.checkPushedAvailable())
        {
            PushCheckServiceNew.enqueueWork(this, new Intent(this, PushCheckServiceNew.class));
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ((_Application)getApplication()).getTracker().onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /**
     * A newer version on the server is offered after the start: the private build is downloaded,
     * otherwise the store's page opens.
     */
    private void offerUpdate(final ApplicationVersion lastVersion)
    {
        try
        {
            if(null == lastVersion || Long.parseLong(lastVersion.version_number)
                    <= Long.parseLong(GlobalContext.getApplicationVersion().version_number))
            {
                return;
            }
        }
        catch(NumberFormatException e)
        {
            return;
        }
        DialogHelper.show(this, getString(R.string.application_update_title),
                getString(R.string.application_update_message, lastVersion.version_name), 0,
                getString(R.string.application_update_load), getString(R.string.application_update_later), true,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(DialogInterface.BUTTON_POSITIVE != which)
                        {
                            return;
                        }
                        if(ApplicationUpdater.UpdateType.Private == ApplicationUpdater.getUpdateType((_Application)getApplication()))
                        {
                            ApplicationApi.getApk(MainActivity.this);
                        }
                        else
                        {
                            openUrlInExternalBrowser("market://details?id=" + getPackageName());
                        }
                    }
                });
    }

    private NavigationItem navigationItem(int id, int icon, int title)
    {
        NavigationItem item = new NavigationItem(id, icon, title);
        navigationItems.add(item);
        return item;
    }

    /**
     * Shows the root screen of the bottom bar's section in the content root, in place of the
     * screens there, with an empty back stack. A section with no screen leaves the content root
     * empty.
     */
    private void openSection(int id)
    {
        BaseFragment fragment = null;
        String tag = null;
        if(R.id.navigation_home == id)
        {
            fragment = new MainFragment();
            tag = MainFragment.NAME;
        }
        else if(R.id.navigation_posts == id)
        {
            fragment = new PostsFragment();
            tag = PostsFragment.NAME;
            ((PostsFragment)fragment).setOpenPost(openPost, openComment);
            openPost = null;
            openComment = null;
        }
        else if(R.id.navigation_delivery == id)
        {
            fragment = new DeliveriesFragment();
            tag = DeliveriesFragment.NAME;
        }
        else if(R.id.navigation_ratings == id)
        {
            fragment = new RatingsFragment();
            tag = RatingsFragment.NAME;
        }
        else if(R.id.navigation_profile == id)
        {
            fragment = new SettingsFragment();
            tag = SettingsFragment.NAME;
            ((SettingsFragment)fragment).setTitle(getString(R.string.menu_item_profile));
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment current = fragmentManager.findFragmentById(R.id.content_root);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(null != fragment)
        {
            transaction.replace(R.id.content_root, fragment, tag);
        }
        else if(null != current)
        {
            transaction.remove(current);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * The unread count on the discussions item; none shown at 0.
     */
    public void setUnreadPostsCount(int count)
    {
        if(count > 0)
        {
            unreadPostsBadge.setText(String.valueOf(count)).show();
        }
        else
        {
            unreadPostsBadge.hide();
        }
    }

    /**
     * The profile item of the bottom bar shows the user's picture; without one, its own icon.
     */
    public void setUserPic(SocialNetworkAuthData data)
    {
        for(int i = 0; i < navigationItems.size(); ++i)
        {
            if(R.id.navigation_profile != navigationItems.get(i).getId())
            {
                continue;
            }
            ImageView icon = (ImageView)((ViewGroup)bottomNavigationBar.findViewById(R.id.bottom_navigation_bar_item_container))
                    .getChildAt(i).findViewById(R.id.shifting_bottom_navigation_icon);
            if(null == profileIcon)
            {
                profileIcon = icon.getDrawable();
            }
            ((_Application)getApplication()).getImageLoader().cancelDisplayTask(icon);
            if(null != data && !TextUtils.isEmpty(data.userpicUrl))
            {
                ((_Application)getApplication()).getImageLoader().displayImage(data.userpicUrl, icon);
            }
            else
            {
                icon.setImageDrawable(profileIcon);
            }
        }
    }

    /**
     * Dials the number; with checkPermission the call permission is asked first when missing.
     */
    public void makePhoneCall(String phone, boolean checkPermission)
    {
        if(checkPermission && !PermissionsUtils.checkPermission(this, Manifest.permission.CALL_PHONE))
        {
            phoneToCall = phone;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                    IPermissionCodes.PERMISSION_CALL_PHONE_RC);
            return;
        }
        PhoneUtils.makeCall(this, phone);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(IPermissionCodes.PERMISSION_CALL_PHONE_RC == requestCode
                && PermissionsUtils.isAllPermissionsGranted(permissions, grantResults))
        {
            makePhoneCall(phoneToCall, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_about, menu);
        getMenuInflater().inflate(R.menu.main_delivery, menu);
        deliveryMenuItem.init(menu);
        deliveryItem = menu.findItem(R.id.menu_item_delivery);
        getMenuInflater().inflate(R.menu.main_news, menu);
        newsMenuItem.init(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The delivery item, where a screen left it in the menu, shows the basket's sum.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem delivery = menu.findItem(R.id.menu_item_delivery);
        if(null != delivery)
        {
            // the home screen's menu has its own delivery item in place of this one's
            if(delivery != deliveryItem)
            {
                deliveryMenuItem.init(menu);
                deliveryItem = delivery;
            }
            Basket basket = GlobalContext.getRootData().basket;
            deliveryMenuItem.setValue(null != basket ? basket.getSumText(this, false) : null);
            deliveryMenuItem.show();
        }
        if(null != menu.findItem(R.id.menu_item_news))
        {
            newsMenuItem.setValue(GlobalContext.getRootData().unReadNewsCount);
            newsMenuItem.show();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * "About" opens its screen over the current one; Back returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(R.id.menu_item_delivery == item.getItemId())
        {
            for(int i = 0; i < navigationItems.size(); ++i)
            {
                if(R.id.navigation_delivery == navigationItems.get(i).getId())
                {
                    bottomNavigationBar.selectTab(i);
                }
            }
            return true;
        }
        if(R.id.menu_item_news == item.getItemId())
        {
            selectSection(R.id.navigation_home);
            return true;
        }
        if(R.id.menu_item_about != item.getItemId())
        {
            return super.onOptionsItemSelected(item);
        }
        AboutFragment fragment = new AboutFragment();
        fragment.setData(item.getTitle());
        getSupportFragmentManager().beginTransaction().replace(R.id.content_root, fragment, AboutFragment.NAME)
                .addToBackStack(AboutFragment.NAME).commit();
        return true;
    }

    /**
     * The current screen handles Back first.
     */
    @Override
    public void onBackPressed()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_root);
        if(fragment instanceof BaseFragment && ((BaseFragment)fragment).onBackPressed())
        {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows the screen's title and returns the one it replaced.
     */
    @Override
    public CharSequence onOpenFragment(BaseFragment fragment, CharSequence title)
    {
        CharSequence backTitle = getSupportActionBar().getTitle();
        setTitleText(title);
        return backTitle;
    }

    @Override
    public void onCloseFragment(BaseFragment fragment, CharSequence backTitle)
    {
        setTitleText(backTitle);
    }

    @Override
    public BottomNavigationBar getBottomNavigationBar()
    {
        return bottomNavigationBar;
    }

    /**
     * The view that holds the screens; the bottom bar lies over its lower edge.
     */
    public View getContentRoot()
    {
        return contentRoot;
    }

    public int getBottomBarHeight()
    {
        return bottomNavigationBar.getHeight();
    }

    /**
     * The room a list leaves below its last row for the bottom bar and a screen's search bar.
     */
    public int getBottomBarHeightWithSearchBar()
    {
        return getBottomBarHeight() + getResources().getDimensionPixelSize(R.dimen.search_bar_height);
    }

    public void showBottomBar(boolean show, boolean animate)
    {
        if(show)
        {
            bottomNavigationBar.show(animate);
        }
        else
        {
            bottomNavigationBar.hide(animate);
        }
    }

    /**
     * Hides the bottom bar while the list scrolls down and shows it when it scrolls up.
     */
    public BottomBarHideScrollListener hideBottomBarOnScroll(ListView listView)
    {
        BottomBarHideScrollListener listener = new BottomBarHideScrollListener(listView, bottomNavigationBar);
        listView.setOnScrollListener(listener);
        return listener;
    }

    /**
     * Shows the basket sum at the right of the toolbar; a click on it is the current screen's
     * onRightIndicatorClick. An empty sum hides it.
     */
    public void showOrderSum(String sumText)
    {
        if(null == sumText || sumText.length() == 0)
        {
            hideOrderSum(false);
            return;
        }
        orderSumView.animate().cancel();
        orderSumView.setAlpha(1f);
        orderSumView.setText(sumText);
        orderSumView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the basket sum; animate fades it out.
     */
    public void hideOrderSum(boolean animate)
    {
        orderSumView.animate().cancel();
        if(!animate || View.VISIBLE != orderSumView.getVisibility())
        {
            orderSumView.setVisibility(View.GONE);
            return;
        }
        orderSumView.animate().alpha(0f).withEndAction(new Runnable()
        {
            @Override
            public void run()
            {
                orderSumView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Puts the screen in place of the current one in the content root, on the back stack under the
     * tag; on Back the current one is made again and shown (the hide brings its onHiddenChanged).
     */
    public boolean openDetailFragment(Fragment fragment, String tag)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_root);
        if(null != current)
        {
            transaction.hide(current);
        }
        transaction.replace(R.id.content_root, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
        return true;
    }

    /**
     * Opens the link in the in-app browser over the current screen, on the back stack; external
     * hands it to the system's browser instead.
     */
    public void openUrl(String url, CharSequence title, boolean external)
    {
        if(external)
        {
            openUrlInExternalBrowser(url);
            return;
        }
        InternalBrowser browser = new InternalBrowser();
        browser.setData(url, title);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_root);
        if(null != current)
        {
            transaction.hide(current);
        }
        transaction.add(R.id.content_root, browser, InternalBrowser.FRAGMENT_TAG)
                .addToBackStack(InternalBrowser.FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Hands the link to the system; nothing happens when no application can open it.
     */
    public void openUrlInExternalBrowser(String url)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            startActivity(intent);
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Selects the bottom bar's item of the section, which shows the section.
     */
    private void selectSection(int id)
    {
        for(int i = 0; i < navigationItems.size(); ++i)
        {
            if(id == navigationItems.get(i).getId())
            {
                bottomNavigationBar.selectTab(i);
            }
        }
    }

    /**
     * Opens what a button or a push names: a table's record by id over the current screen (an
     * organization on its page, a category with its sub-categories and organizations), the
     * delivery section, or, with no table, the link (option) or dials the phone (title). False
     * when nothing is opened or the record is not stored.
     */
    @Override
    public boolean openItem(String tableName, long id, String option, String title, boolean requireTransparent)
    {
        final _Application application = (_Application)getApplication();
        if(TextUtils.isEmpty(tableName))
        {
            if(!TextUtils.isEmpty(option))
            {
                openUrl(option, null, false);
                return true;
            }
            if(!TextUtils.isEmpty(title))
            {
                makePhoneCall(title, true);
                return true;
            }
            return false;
        }
        if(PushTableNames.NEWS.equals(tableName))
        {
            News news = findById(application._rootData.news, id);
            if(null == news)
            {
                news = findById(application._rootData.topNews, id);
            }
            if(null == news)
            {
                return false;
            }
            NewFragment fragment = new NewFragment();
            boolean unread = news.unread;
            news.unread = false;
            fragment.setData(news, news.title, null, unread, null, false);
            return openDetailFragment(fragment, NewFragment.NAME);
        }
        if(PushTableNames.EVENTS_TABLE.equals(tableName)
                || tableName.startsWith(PushTableNames.ACTION_PREFIX) || tableName.startsWith(PushTableNames.PROMOTION_PREFIX))
        {
            boolean isAction = !PushTableNames.EVENTS_TABLE.equals(tableName);
            Event event = isAction ? findById(application._rootData.actions, id) : findById(application._rootData.events, id);
            if(null == event)
            {
                return false;
            }
            EventFragment fragment = new EventFragment();
            fragment.setData(event, event.title, isAction, null);
            return openDetailFragment(fragment, EventFragment.NAME);
        }
        if(PushTableNames.DELIVERY_TABLE.equals(tableName))
        {
            selectSection(R.id.navigation_delivery);
            return true;
        }
        if(PushTableNames.DELIVERY_ORGANIZATIONS_TABLE.equals(tableName)
                || PushTableNames.POSTS_TABLE.equals(tableName) || PushTableNames.COMMENTS_TABLE.equals(tableName))
        {
            loadAndOpen(tableName, id);
            return true;
        }
        if(PushTableNames.ORGANIZATIONS_TABLE.equals(tableName))
        {
            SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
            Organization organization = DbOrganizationsHelper.getOrganizationById(db, id);
            if(null == organization)
            {
                return false;
            }
            organization.phones = DbOrganizationsHelper.getOrganizationPhones(db, id);
            OrganizationFragment fragment = new OrganizationFragment();
            fragment.setData(organization, null, null);
            return openDetailFragment(fragment, OrganizationFragment.NAME);
        }
        if(PushTableNames.CATEGORY.equals(tableName))
        {
            Category category = findCategory(application._rootData.categories, id);
            if(null == category)
            {
                return false;
            }
            // The app's last location, as the search gives it.
            LocationHelper.LocationEnabledStatus status = LocationHelper.getLocationStatus(this);
            CategoriesFragment.openCategory(category, this,
                    status.isEnabled() ? application.getLocationController(status).getLocation(10 * 60 * 1000L) : null, 0);
            return true;
        }
        return false;
    }

    /**
     * The category with the id in the tree of categories, or null.
     */
    private static Category findCategory(ArrayList<Category> categories, long id)
    {
        if(null == categories)
        {
            return null;
        }
        for(Category category : categories)
        {
            Category found = id == category.id ? category : findCategory(category.subCategories, id);
            if(null != found)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * A delivery shop, a post or a comment: taken from the database where stored, else from the
     * server, then its screen opens; nothing opens when it cannot be had.
     */
    private void loadAndOpen(final String tableName, final long id)
    {
        final _Application application = (_Application)getApplication();
        application.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, Object[]>()
        {
            @Override
            protected Object[] doInBackground(Void... params)
            {
                if(PushTableNames.DELIVERY_ORGANIZATIONS_TABLE.equals(tableName))
                {
                    HttpClient.Result result = MarketApi.getOrganization(id);
                    return new Object[]{null != result ? result.parseData : null};
                }
                EntityComment comment = null;
                long postId = id;
                if(PushTableNames.COMMENTS_TABLE.equals(tableName))
                {
                    comment = DbCommentsHelper.getById(application.getDbHelper().getReadableDatabase(), null, EntityType.Post, id);
                    if(null == comment)
                    {
                        HttpClient.Result result = ApplicationPostApi.getPostComment(id);
                        comment = null != result ? (EntityComment)result.parseData : null;
                    }
                    if(null == comment)
                    {
                        return null;
                    }
                    postId = comment.parentEntityId;
                }
                Post post = DbPostsHelper.getById(application.getDbHelper().getReadableDatabase(), postId);
                if(null == post)
                {
                    HttpClient.Result result = ApplicationPostApi.getPost(postId);
                    post = null != result ? (Post)result.parseData : null;
                }
                return new Object[]{post, comment};
            }

            @Override
            protected void onPostExecute(Object[] item)
            {
                if(null == item || null == item[0] || isFinishing())
                {
                    return;
                }
                if(item[0] instanceof DeliveryOrganization)
                {
                    DeliveryOrganizationFragment fragment = new DeliveryOrganizationFragment();
                    fragment.setData((DeliveryOrganization)item[0]);
                    openDetailFragment(fragment, DeliveryOrganizationFragment.NAME);
                    return;
                }
                openPost = (Post)item[0];
                openComment = (EntityComment)item[1];
                if(stateSaved)
                {
                    postsSectionPending = true;
                    return;
                }
                selectSection(R.id.navigation_posts);
            }
        });
    }

    private static <T extends ru.cymevo.data.Entity> T findById(ArrayList<T> items, long id)
    {
        if(null != items)
        {
            for(T item : items)
            {
                if(id == item.id)
                {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Opens the item a push names (see openItem).
     */
    public boolean openItem(PushData pushData)
    {
        return openItem(pushData.table, pushData.id, null, null, false);
    }

    /**
     * The unread-news count on the menu's news item; fromDatabase counts it again first.
     */
    public void updateNewsUnreadCount(boolean fromDatabase)
    {
        if(fromDatabase)
        {
            GlobalContext.getRootData().unReadNewsCount =
                    DbNewsHelper.getUnreadCount(((_Application)getApplication()).getDbHelper().getReadableDatabase());
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * An item of the home "+" menu: its form opens over the current screen, which becomes the
     * form's target (a form hides the target's menu while it is shown). from names the caller.
     */
    public boolean handlePopupItem(int id, String from)
    {
        BaseFragment fragment;
        String tag;
        if(R.id.menu_add_news == id)
        {
            AddNewsFragment form = new AddNewsFragment();
            form.setData(getText(R.string.main_add_news));
            fragment = form;
            tag = AddNewsFragment.NAME;
        }
        else if(R.id.menu_add_event == id)
        {
            AddEventFragment form = new AddEventFragment();
            form.setData(getText(R.string.main_add_event));
            fragment = form;
            tag = AddEventFragment.NAME;
        }
        else if(R.id.menu_add_action == id)
        {
            AddActionFragment form = new AddActionFragment();
            form.setData(getText(R.string.main_add_action));
            fragment = form;
            tag = AddActionFragment.NAME;
        }
        else if(R.id.menu_add_organization == id)
        {
            AddOrganizationFragment form = new AddOrganizationFragment();
            form.setData(getText(R.string.main_add_organization), null);
            fragment = form;
            tag = AddOrganizationFragment.NAME;
        }
        else if(R.id.menu_add_rating == id)
        {
            // no organization given: the form asks for one
            AddRatingFragment form = new AddRatingFragment();
            form.setData(getText(R.string.a84), 0L, EntityType.Organizations, from);
            fragment = form;
            tag = AddRatingFragment.NAME;
        }
        else
        {
            return false;
        }
        fragment.setTargetFragment(getSupportFragmentManager().findFragmentById(R.id.content_root), 0);
        return openDetailFragment(fragment, tag);
    }
}
