package ru.cymevo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import ru.cymevo.data.ApplicationVersion;
import ru.cymevo.data.PushData;
import ru.cymevo.fragment.AboutFragment;
import ru.cymevo.fragment.BaseFragment;
import ru.cymevo.fragment.InternalBrowser;
import ru.cymevo.fragment.NavigationItem;
import ru.cymevo.remote.server.api.ApplicationApi;
import ru.cymevo.svc.PushCheckServiceNew;
import ru.cymevo.utils.ApplicationUpdater;
import ru.cymevo.utils.BottomBarHideScrollListener;
import ru.cymevo.utils.GlobalContext;

/**
 * The launcher. It first runs the start screen, which loads the data; once that succeeds it shows
 * the toolbar, the content root that holds the screens and the bottom navigation bar. The push
 * that started the application is kept in the root data for the home screen to open.
 */
public class MainActivity extends _AppCompatActivity
{
    private static final int REQUEST_START = 1;

    private View contentRoot;

    private BottomNavigationBar bottomNavigationBar;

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
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        contentRoot = findViewById(R.id.content_root);
        bottomNavigationBar = (BottomNavigationBar)findViewById(R.id.bottom_navigation_bar);
        bottomNavigationBar
                .addItem(new NavigationItem(R.id.navigation_home, R.drawable.ic_navigation_home, R.string.menu_item_home))
                .addItem(new NavigationItem(R.id.navigation_posts, R.drawable.ic_navigation_posts, R.string.menu_item_posts))
                .addItem(new NavigationItem(R.id.navigation_ratings, R.drawable.ic_navigation_ratings, R.string.menu_item_ratings))
                .addItem(new NavigationItem(R.id.navigation_delivery, R.drawable.ic_navigation_delivery, R.string.menu_item_delivery))
                .addItem(new NavigationItem(R.id.navigation_profile, R.drawable.ic_navigation_profile, R.string.menu_item_profile))
                .initialise();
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
        if(null != contentRoot && PushCheckServiceNew.checkPushedAvailable())
        {
            PushCheckServiceNew.enqueueWork(this, new Intent(this, PushCheckServiceNew.class));
        }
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_about, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * "About" opens its screen over the current one; Back returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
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
}
