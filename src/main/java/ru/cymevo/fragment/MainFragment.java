/*
 * Builds the app's home screen: a header of paged shortcut buttons, a paged top-ratings strip and
 * a search field, placed above a news list, with search results held in list footers. createView
 * reads the shared RootData from the application, and init wires the header, news list, search
 * footers and search field in that order, because the later steps need the ListView and adapters
 * that the earlier steps create. Typing at least three characters swaps the list to the search
 * adapter and hides the header panels. Clearing the text, or pressing back while a filter is set,
 * brings back the news adapter and the panels. Clicks on news, ratings and search results open
 * detail fragments through the base class, and organization phones are loaded from the database
 * before use when they are not yet loaded.
 */
package ru.cymevo.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.github.paolorotolo.appintro.DefaultIndicatorController;
import com.github.paolorotolo.appintro.IndicatorController;

import java.util.ArrayList;
import java.util.List;

import ru.cymevo.IFragmentInterface;
import ru.cymevo.IOpenTableInterface;
import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.adapter.ActionsAdapter150;
import ru.cymevo.adapter.ButtonsPagerAdapter;
import ru.cymevo.adapter.EventsAdapter;
import ru.cymevo.adapter.MainSearchAdapter;
import ru.cymevo.adapter.NewsAdapter;
import ru.cymevo.adapter.OrganizationsAdapter;
import ru.cymevo.adapter.RatingTopPagerAdapter;
import ru.cymevo.adapter.RatingsAdapter;
import ru.cymevo.data.Action;
import ru.cymevo.data.Button;
import ru.cymevo.data.Category;
import ru.cymevo.data.Event;
import ru.cymevo.data.News;
import ru.cymevo.data.Organization;
import ru.cymevo.data.OrganizationPhone;
import ru.cymevo.data.PushData;
import ru.cymevo.data.Rating;
import ru.cymevo.data.RootData;
import ru.cymevo.database.DbNewsHelper;
import ru.cymevo.database.DbOrganizationsHelper;
import ru.cymevo.geo.LocationController;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.NewsApi;
import ru.cymevo.tasks.UpdateTask;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.BottomBarHideScrollListener;
import ru.beldelix.Density;
import ru.beldelix.ExpandableHeightListView;
import ru.beldelix.FilterTextWatcher;
import ru.beldelix.KeyboardHelper;
import ru.beldelix.LocationHelper;
import ru.beldelix.PermissionsUtils;
import ru.beldelix.PhoneUtils;
import ru.beldelix.PopupMenuHelper;
import ru.beldelix.ScreenHelper;

public class MainFragment<T extends ListAdapter> extends SearchableFragment implements OrganizationsAdapter.IPhoneClick,
        IOpenTableInterface, NewFragment.IOnNewRead, ISwipeRefreshing {

    public static final String NAME = "MainFragment";
    /**
     * Taken from the application's shared _rootData in createView, so writes through it, such as
     * clearing pushData, are seen by any other code that reads that object; it may be null, and
     * most readers fall back to empty lists.
     */
    protected RootData rootData = null;

    private ButtonsPagerAdapter buttonsPagerAdapter;
    /**
     * Width in pixels that the button grid was last laid out for; onConfigurationChanged rebuilds
     * the buttons only when the new full-screen width differs from it.
     */
    private int prevWidth;
    MainSearchAdapter searchAdapter;
    private OrganizationsAdapter organizationsAdapter;
    private NewsAdapter newsAdapterSearch;
    NewsAdapter newsAdapterMain;
    private EventsAdapter eventsAdapter;
    private ActionsAdapter150 actionsAdapter150;
    private RatingsAdapter ratingsAdapter;
    private LocationController locationController;
    private MainActivity main;
    private ListView listView;
    /**
     * True while the list shows searchAdapter; showSearchResult sets it and returns early if it is
     * already set, and restoreMain clears it.
     */
    private boolean searchMode;
    private View buttonsPanel;
    private View ratingPanel;

    /**
     * Footer holding the actions results, which is the last footer added; its minimum height is
     * adjusted so the final results can scroll clear of the bottom bar.
     */
    private View lastFooter;
    private EditText searchEditText;
    _Application application;
    /**
     * Lazily filled copy of the root data's top ratings, built once by getRatings and reused by
     * initRatings and restoreMain.
     */
    private ArrayList<Rating> ratings;

    /**
     * Вкладки новостей
     */
    private boolean tagsMode;
    /**
     * Created only when the application reports news tags support; it then decides tagsMode and
     * supplies the last footer's minimum height.
     */
    private NewsTabsController newsTabsController;

    /**
     * Время последнего возврата к главному экрану из поиска
     */
    private long restoreMainTime;

    public MainFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public CharSequence getTitle() {
        return getText(R.string.app_name);
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflated layout becomes the news list's header view in initNews; it is not the view
        // this method returns.
        View view = layoutInflater.inflate(R.layout.main_fragment_new, null, false);
        application = (_Application) view.getContext().getApplicationContext();
        rootData = application._rootData;
        //Buttons
        ArrayList<Button> buttons = rootData != null ? rootData.buttons : new ArrayList<Button>();
        //News
        ArrayList<News> news = (rootData != null ? rootData.topNews : null);
        if (news == null) {
            news = new ArrayList<>();
        }
        // Uses the content root's width, which can be 0 before layout; initButtons then falls back
        // to the display width. getWidth also sets the main field, which onOptionsItemSelected
        // relies on later.
        prevWidth = getWidth(false);
        return init(layoutInflater, view, viewGroup, prevWidth, buttons, news);
    }

    /**
     * Returns the full screen width when allScreen is true or the activity has no content root,
     * otherwise the content root's current width. It assigns main as a side effect, so it must run
     * before code that uses main.
     */
    private int getWidth(boolean allScreen) {
        main = (MainActivity) getActivity();
        View cr;
        if (allScreen || (cr = main.getContentRoot()) == null) {
            return ScreenHelper.getScreenSize(main).x;
        } else {
            return cr.getWidth();
        }
    }

    private View init(LayoutInflater layoutInflater, View rootView, ViewGroup viewGroup, int width,
                      ArrayList<Button> buttons, ArrayList<News> news) {
        // Order matters: initNews creates listView and newsAdapterMain, initSearch adds its
        // footers to that listView, initSearchPanel needs searchAdapter from initSearch, and the
        // tabs controller needs both the list and the news adapter.
        initButtons(rootView, layoutInflater, width, buttons);
        ratingPanel = initRatings(rootView, layoutInflater, width);
        // rootView is replaced by the list layout here; the original root lives on as the list
        // header, and both initSearchPanel and the tabs controller receive the list layout.
        rootView = initNews(rootView, news, viewGroup, layoutInflater);
        initSearch(layoutInflater);
        initSearchPanel(rootView);
        if (application.isNewsTagsSupported()) {
            newsTabsController = new NewsTabsController(this, listView, newsAdapterMain, this);
            tagsMode = newsTabsController.initNewsTabs(rootView);
        }
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Measured over the full screen, not the content root, so the result does not depend on a
        // layout pass that has not happened yet.
        int width = getWidth(true);
        super.onConfigurationChanged(newConfig);
        if (prevWidth != width) {
            prevWidth = width;
            initButtons(getRootView(), getActivity().getLayoutInflater(), width,
                    rootData != null ? rootData.buttons : new ArrayList<Button>());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final _Application application = this.application;
        // The controller is fetched only once per fragment instance and started only if location
        // is enabled at that moment; if location is turned on later, it is not started here.
        if (application != null && locationController == null) {
            LocationHelper.LocationEnabledStatus status = LocationHelper.getLocationStatus(application);
            this.locationController = application.getLocationController(status);
            if (status.isEnabled()) {
                this.locationController.start();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MainActivity activity = (MainActivity) getActivity();
        if (buttonsPagerAdapter != null) {
            // Sets this fragment as the table interface on the pager adapter created in
            // initButtons, so button taps reach openItem.
            buttonsPagerAdapter.setTableInterface(this);
        }
        if (buttonsPanel != null) {
            try {
                buttonsPanel.requestFocus();
            } catch (Throwable t) {
                //ignore
            }
        }
        // Records a page-open statistics event with category pages, action open and label main
        // each time the view is created.
        TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(view), "pages", "open", "page", "main"));
        // Показываем новость  если пришли с пушем
        PushData pushData = rootData != null ? rootData.pushData : null;
        if (pushData != null) {
            // A pending push is handled once and then cleared from the shared root data, so
            // recreating the view does not open the same item again. The initial news load is
            // skipped in that case and in tags mode.
            activity.openItem(pushData);
            rootData.pushData = null;
        } else if (!tagsMode && newsAdapterMain != null && newsAdapterMain.getCount() == 0) {
            loadSingleData();
        }
    }

    /**
     * Fetches news in the background through the application's executor, writes it to the news
     * database, and reads back the top DbNewsHelper.TOP_COUNT items so the list shows the stored
     * rows. It does nothing if the fragment is detached.
     */
    public void loadSingleData() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final _Application application = (_Application) activity.getApplicationContext();
        startSwipeRefreshing();
        application.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, ArrayList<News>>() {

            @Override
            protected ArrayList<News> doInBackground(Void... params) {
                HttpClient.Result result = NewsApi.getNews(60, 60, 10, 30, 15000);
                // An empty or failed response returns null, which leaves the existing list and
                // database untouched.
                if (result != null && result.parseData != null && !((ArrayList) result.parseData).isEmpty()) {
                    DbNewsHelper.update(application.getDbHelper().getWritableDatabase(), (ArrayList<News>) result.parseData);
                    return DbNewsHelper.get(application.getDbHelper().getReadableDatabase(),
                            false, DbNewsHelper.TOP_COUNT, 0, null);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<News> news) {
                stopSwipeRefreshing();
                // The refresh indicator is stopped before the empty check, so it also stops when
                // nothing was loaded.
                if (news == null || news.isEmpty()) {
                    return;
                }
                // Updates the shared root data even if the adapter is gone, so a later createView
                // starts with these news items. The unread count is refreshed only when the
                // adapter exists.
                application._rootData.topNews = news;
                if (newsAdapterMain != null) {
                    newsAdapterMain.setNews(news);
                    application._rootData.unReadNewsCount = DbNewsHelper.getUnreadCount(application.getDbHelper().getReadableDatabase());
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        beforeCreateOptionsMenu(menu);
        // The menu is cleared before main_new is inflated so items already in it do not stay
        // alongside this screen's items.
        menu.clear();
        inflater.inflate(R.menu.main_new, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuId = item.getItemId();
        if (R.id.action_add == menuId) {
            // The popup is anchored to the toolbar view whose id matches the pressed item, and its
            // picks go to the activity with the source label home.
            PopupMenu popupMenu = PopupMenuHelper.createPopupMenu(getContext(), main.findViewById(menuId),
                    new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            return main != null && main.handlePopupItem(menuItem.getItemId(), "home");
                        }
                    }, R.menu.main_add_menur, false);
            if (popupMenu != null) {
                popupMenu.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lays out the shortcut buttons as a ViewPager of pages that each hold two rows. An empty list
     * hides the panel and tags it false; restoreMain only re-shows the panel when its tag is null,
     * so an empty panel stays hidden.
     */
    void initButtons(View rootView, final LayoutInflater layoutInflater, int width, ArrayList<Button> buttons) {
        MainActivity activity = (MainActivity) getActivity();
        if (null == activity) {
            return;
        }
        int size = buttons != null ? buttons.size() : 0;
        buttonsPanel = rootView.findViewById(R.id.buttons_panel);
        if (size == 0) {
            buttonsPanel.setVisibility(View.GONE);
            buttonsPanel.setTag(false);
            return;
        }
        Resources resources = rootView.getResources();
        if (0 == width) {
            width = resources.getDisplayMetrics().widthPixels;
        }
        final int optimalItemSize = resources.getDimensionPixelSize(R.dimen.main_button_grid_width);
        final int horizontalSpacing = resources.getDimensionPixelSize(R.dimen.main_button_grid_horizontalSpacing);
        // The division is integer division, so perRow is already truncated. For example, a width
        // of 1080 with an item of 240 and spacing of 30 gives 1080 / 270 = 4 per row and 8 per
        // page.
        final int perRow = (int) Math.floor(width / (optimalItemSize + horizontalSpacing));
        final int perPage = 2 * perRow;
        // страниц
        int pages = size / perPage;
        // Rounds the page count up: 13 buttons at 8 per page gives 13 / 8 = 1, and 8 < 13 raises
        // it to 2.
        if (pages * perPage < size) {
            pages++;
        }
        ViewPager pager = (ViewPager) buttonsPanel.findViewById(R.id.pager);
        // Clears views left from an earlier layout, since this method runs again on width changes.
        pager.removeAllViews();
        // высота панели
        if (size > perRow) {
            int viewPagerHeight = resources.getDimensionPixelSize(R.dimen.main_buttons_panel_height);
            ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
            layoutParams.height = viewPagerHeight;
        }
        if (pages >= 1) {
            IndicatorController indicatorController = new DefaultIndicatorController();
            LinearLayout indicator = (LinearLayout) buttonsPanel.findViewById(R.id.indicator);
            // Dots are shown only when there are at least two pages. The listener moves the
            // highlighted dot to match the selected page.
            if (pages > 1) {
                indicator.removeAllViews();
                indicator.setVisibility(View.VISIBLE);
                indicatorController.newInstance(rootView.getContext(), indicator);
                indicatorController.initialize(pages, R.drawable.indicator_dot_white, R.drawable.indicator_dot_half_white);
                pager.setOnPageChangeListener(new IndicatorOnPageChangeListener(indicatorController));
            } else {
                indicator.setVisibility(View.GONE);
            }
        } else {
            pager.getLayoutParams().height += Density.getIntValue(resources, 6);
            buttonsPanel.findViewById(R.id.indicator).setVisibility(View.GONE);
        }
        // The adapter is kept in a field so onViewCreated can give it the table interface; a
        // rebuild on a width change passes this fragment directly.
        pager.setAdapter(buttonsPagerAdapter = new ButtonsPagerAdapter(layoutInflater, buttons, perRow,
                perPage, optimalItemSize, pages, width, this));
    }

    public void invalidateNews() {
        if (newsAdapterMain != null) {
            newsAdapterMain.notifyDataSetChanged();
        }
    }

    @Override
    protected String getTrackerLabel() {
        return TrackerEventHelper.makeLabel("section", "main");
    }

    @Override
    public void onClick(final Organization o) {
        // Phones are dialled only for organizations with a positive phones_count. If the phone
        // list is not loaded, it is read from the database first, and either path checks the call
        // permission.
        if (o.phones_count > 0) {
            List<OrganizationPhone> phones = o.phones;
            if (phones == null || phones.isEmpty()) {
                makePhoneCall(o);
            } else {
                makePhoneCall(o, true);
            }
        }
    }

    /**
     * Returns a non-null list: empty when the root data has no ratings, otherwise a new ArrayList
     * copying their references. After the first call the cached list is returned and later changes
     * to the root data are not seen.
     */
    private ArrayList<Rating> getRatings() {
        if (ratings == null) {
            ArrayList<Rating> rs = rootData.topOrganizationRatings;
            if (rs == null || rs.isEmpty()) {
                ratings = new ArrayList<>();
            } else {
                ratings = new ArrayList<>(rs);
            }
        }
        return ratings;
    }

    /**
     * Функция инициализирует вью с рейтингами.
     * Если рейтинги отсутсвуют или они пустые - скрываем панель.
     */
    View initRatings(View rootView, LayoutInflater layoutInflater, int width) {
        ArrayList<Rating> ratings = getRatings();
        View ratingPanel = rootView.findViewById(R.id.rating_panel);
        if (ratings != null) {
            int size = ratings.size();
            if (size > 0) {
                // The tag true marks the panel as holding ratings; restoreMain and
                // showSearchResult set it to true or null as they show or hide the panel.
                ratingPanel.setTag(true);
                IndicatorController indicatorController = new DefaultIndicatorController();
                View indicator = ratingPanel.findViewById(R.id.rating_indicator);
                indicatorController.newInstance(getContext(), (LinearLayout) indicator);
                // One indicator dot per rating, since the pager shows one rating per page.
                indicatorController.initialize(size,
                        R.drawable.indicator_dot_primary, R.drawable.indicator_dot_grey);
                View pager = ratingPanel.findViewById(R.id.rating_pager);
                ((ViewPager) pager).setAdapter(new RatingTopPagerAdapter(layoutInflater, ratings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pager adapter is expected to tag each clickable view with its
                        // Rating; an untagged view is ignored.
                        Rating rating = (Rating) v.getTag();
                        if (rating != null) {
                            openRating(rating);
                        }
                    }
                }));
                ((ViewPager) pager).setOnPageChangeListener(new IndicatorOnPageChangeListener(indicatorController));
                return ratingPanel;
            }
        }
        // Returns null so the ratingPanel field stays null, and restoreMain and showSearchResult
        // then skip the panel.
        ratingPanel.setTag(null);
        ratingPanel.setVisibility(View.GONE);
        return null;
    }

    private View initNews(View rootView, ArrayList<News> news, ViewGroup viewGroup, LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.main_fragment_new_lv, viewGroup, false);
        // Adds a density-scaled 8 to the existing bottom padding of the list layout.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                view.getPaddingBottom() + Density.getIntValue(view.getContext(), 8));

        listView = (ListView) view.findViewById(R.id.news_list);

        // The whole main header becomes list header position 0, so it scrolls with the news and
        // item clicks report positions shifted by one.
        listView.addHeaderView(rootView);

        listView.setAdapter(newsAdapterMain = new NewsAdapter(layoutInflater, news));
        setNewsOnClickListener();

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            BottomNavigationBar bottomBar = activity.getBottomNavigationBar();
            if (bottomBar != null) {
                // The bottom bar hides as the list scrolls, and scrolling also hides the soft
                // keyboard.
                listView.setOnScrollListener(new BottomBarHideScrollListener(listView, bottomBar).setHideSoftKeyboardWhenScroll(true));
            } else {
                // If the activity has not created its bottom bar yet, the lookup is retried once
                // after 500 ms; if the bar is still missing then, no scroll listener is set.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            BottomNavigationBar bottomBar = activity.getBottomNavigationBar();
                            if (bottomBar != null) {
                                listView.setOnScrollListener(new BottomBarHideScrollListener(listView, bottomBar).setHideSoftKeyboardWhenScroll(true));
                            }
                        }
                    }
                }, 500);
            }
        }
        return view;
    }

    private void setNewsOnClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has a header and footers, so ListView wraps the adapter in a
                // HeaderViewListAdapter. The news adapter is taken from inside it, and position -
                // 1 removes the header.
                NewsAdapter adapter = (NewsAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();
                News news = adapter.getItemAtPosition(position - 1);
                if (news != null) {
                    openNewFragment(news, adapter);
                }
            }
        });
    }

    /**
     * Marks an unread item as read in memory and refreshes the given adapter before opening it.
     * The original unread flag is passed on to NewFragment, and this fragment acts as the read
     * callback only in tags mode.
     */
    void openNewFragment(News news, NewsAdapter newsAdapterMain) {
        if (news == null) {
            return;
        }
        NewFragment fragment = new NewFragment();
        boolean unread = news.unread;
        if (unread) {
            news.unread = false;
            newsAdapterMain.notifyDataSetChanged();
        }

        fragment.setData(news, news.title, null, unread, tagsMode ? this : null, false);
        openDetailFragment(fragment, "NewFragment");
    }

    /**
     * Если checkPermission == true, необходимо проверить что приложение имеет право звонить
     * (всплывет Permission диалог)
     */
    private void makePhoneCall(Organization organization, boolean checkPermission) {
        if (organization == null) {
            return;
        }
        if (checkPermission) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Without the CALL_PHONE permission this requests it with request code 7 and returns
            // without dialling; this method does not retry the call itself.
            if (!PermissionsUtils.checkPermission(activity, "android.permission.CALL_PHONE")) {
                requestPermissions(NAME,
                        new String[]{"android.permission.CALL_PHONE"}, 7);
                return;
            }
        }
        // Only the first phone in the list is dialled; a missing list or a null number ends the
        // call quietly.
        String phone = (organization.phones != null && !organization.phones.isEmpty() ?
                organization.phones.get(0).phone : null);
        if (phone == null) {
            return;
        }
        final FragmentActivity activity = getActivity();
        // The call event carries the organization id and the number as label parameters, and it is
        // sent only when PhoneUtils reports the call as started.
        if (activity != null && true == PhoneUtils.makeCall(activity, phone)) {
            TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(activity), "pages", "call", "call", "organization",
                    TrackerEventHelper.appendLabelParameter(TrackerEventHelper.makeLabelParameter("entity_id",
                            String.valueOf(organization.id)),
                            TrackerEventHelper.makeLabelParameter("phone", phone)), organization.id));
        }
    }

    private void makePhoneCall(final Organization organization) {
        final View view = getView();
        if (view == null) {
            return;
        }
        // The database read is posted to the view's UI-thread queue, not run in the background,
        // and it is skipped if the fragment has no view.
        view.post(new Runnable() {
            @Override
            public void run() {
                organization.phones = DbOrganizationsHelper.getOrganizationPhones(application.getDbHelper().getReadableDatabase(), organization.id);
                makePhoneCall(organization, true);
            }
        });
    }

    /**
     * Builds one empty adapter per result type and the MainSearchAdapter that filters them, with
     * the root categories as its own rows. Each result adapter is then shown in its own footer
     * list.
     */
    private void initSearch(LayoutInflater layoutInflater) {
        organizationsAdapter = new OrganizationsAdapter(layoutInflater, new ArrayList<Organization>(), 0L,
                rootData != null ? rootData.organizationColorDrawables : new SparseArray<>(), this, 0, null);
        actionsAdapter150 = new ActionsAdapter150(layoutInflater, new ArrayList<Action>());
        eventsAdapter = new EventsAdapter(layoutInflater, new ArrayList<Event>());
        newsAdapterSearch = new NewsAdapter(layoutInflater, new ArrayList<News>());
        ratingsAdapter = new RatingsAdapter(layoutInflater, new ArrayList<Rating>(), false, false);
        searchAdapter = new MainSearchAdapter(layoutInflater,
                rootData != null ? rootData.categories : new ArrayList<Category>(),
                organizationsAdapter, actionsAdapter150, eventsAdapter, newsAdapterSearch, ratingsAdapter, null);
        addAdapterIntoFooter(layoutInflater, organizationsAdapter);
        addAdapterIntoFooter(layoutInflater, eventsAdapter);
        addAdapterIntoFooter(layoutInflater, newsAdapterSearch);
        addAdapterIntoFooter(layoutInflater, ratingsAdapter);
        // The footers are added in this order, so the actions footer is always last and gets the
        // extra minimum height that keeps its rows above the bottom bar.
        lastFooter = addAdapterIntoFooter(layoutInflater, actionsAdapter150);
        int limit = getLastFooterMinimumHeight();
        if (limit > 0) {
            lastFooter.setMinimumHeight(limit);
        }
    }

    private int getBottomBarHeight() {
        MainActivity activity = (MainActivity) getActivity();
        return activity != null ? activity.getBottomBarHeightWithSearchBar() : 0;
    }

    /**
     * Each footer is an ExpandableHeightListView set to expanded, so it shows all its rows inside
     * the outer list. It shows its empty view when it has no data, and sends clicks to
     * onFooterAdapterSearchItemClick.
     */
    private View addAdapterIntoFooter(LayoutInflater layoutInflater, ListAdapter adapter) {
        View footer = layoutInflater.inflate(R.layout.organizations_list, null);
        ExpandableHeightListView lvFooter = (ExpandableHeightListView) footer.findViewById(R.id.list);
        lvFooter.setEmptyView(footer.findViewById(android.R.id.text1));
        lvFooter.setAdapter(adapter);
        lvFooter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainFragment.this.onFooterAdapterSearchItemClick(parent.getItemAtPosition(position), parent.getAdapter());
            }
        });
        lvFooter.setExpanded(true);
        listView.addFooterView(footer);
        return footer;
    }

    /**
     * Сбрасываем адаптеры поиска: отдаем пустые листы
     */
    void resetAdapters() {
        // Each adapter gets a fresh empty list, and the last footer's minimum height is recomputed
        // for the main mode.
        organizationsAdapter.setObjects(new ArrayList<Organization>());
        eventsAdapter.setObjects(new ArrayList<Event>());
        newsAdapterSearch.setNews(new ArrayList<News>());
        actionsAdapter150.setObjects(new ArrayList<Action>());
        ratingsAdapter.setObjects(new ArrayList<Rating>());
        if (lastFooter != null) {
            lastFooter.setMinimumHeight(getLastFooterMinimumHeight());
        }
    }

    /**
     * In tags mode the tabs controller decides the height; otherwise it is the activity's bottom
     * bar plus search bar height plus a density-scaled 8, or only the 8 when detached.
     */
    private int getLastFooterMinimumHeight() {
        if (tagsMode && newsTabsController != null) {
            return newsTabsController.getLastFooterMinimumHeight();
        }
        return getBottomBarHeight() + Density.getIntValue(application, 8);
    }

    protected void initSearchPanel(View rootView) {
        final View searchPanel = rootView.findViewById(R.id.search_panel);
        final EditText searchEditText = createSearchPanel(searchPanel);
        this.searchEditText = searchEditText;
        if (searchAdapter != null) {
            Filter filter = searchAdapter.getFilter();
            if (filter != null) {
                // The watcher's own afterTextChanged is replaced by an empty method, so all
                // handling happens in onTextChanged.
                searchEditText.addTextChangedListener(new FilterTextWatcher(filter, searchEditText, rootView.findViewById(R.id.search_reset), this) {
                    private CharSequence prevFilter = "";

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                        if (onQueryTextListener != null) {
                            onQueryTextListener.onQueryTextChange(s != null ? s.toString() : null);
                        }
                        // The previous text is kept so filtering still runs when the text drops
                        // below three characters right after being three or longer, which
                        // refreshes the results.
                        CharSequence newPrevFilter = prevFilter;
                        prevFilter = s.toString();
                        // The main screen is restored whenever the text is empty.
                        if (s.length() == 0) {
                            // When the text is empty, the reset button is hidden and the keyboard
                            // closed if the button was visible; then the search adapters are
                            // cleared and the main screen returns.
                            if (clearView != null && clearView.getVisibility() == View.VISIBLE) {
                                clearView.setVisibility(View.GONE);
                                KeyboardHelper.hideSoftKeyboard(clearView);
                            }
                            MainFragment.this.resetAdapters();
                            MainFragment.this.restoreMain();
                            return;
                        } else if (clearView != null && clearView.getVisibility() == View.GONE) {
                            clearView.setVisibility(View.VISIBLE);
                        }
                        // For example, typing a and then ab does nothing. Typing abc filters and
                        // switches to results. Deleting back to ab filters again, because the
                        // previous text was three long. Deleting again to a does nothing.
                        if (s.length() < 3 && newPrevFilter.length() < 3) {
                            return;
                        }
                        filter.filter(s);
                        MainFragment.this.showSearchResult();
                    }
                });
            }
        }
    }

    /**
     * Puts the news adapter and its click listener back and stamps restoreMainTime for the click
     * guard in onFooterAdapterSearchItemClick. Panels are re-shown only if they hold content: the
     * buttons panel when untagged, the ratings panel when ratings exist.
     */
    private void restoreMain() {
        searchMode = false;
        restoreMainTime = System.currentTimeMillis();
        listView.setAdapter(newsAdapterMain);
        setNewsOnClickListener();
        if (buttonsPanel != null && buttonsPanel.getTag() == null) {
            buttonsPanel.setVisibility(View.VISIBLE);
        }
        ArrayList<Rating> ratings = getRatings();
        if (ratings != null && !ratings.isEmpty() && ratingPanel != null) {
            ratingPanel.setTag(true);
            ratingPanel.setVisibility(View.VISIBLE);
        } else if (ratingPanel != null) {
            ratingPanel.setTag(null);
        }
    }

    /**
     * Returns false when no position is visible (getLastVisiblePosition returns -1), and otherwise
     * true when the child at that index ends below the list's height.
     */
    private boolean willListScroll() {
        int pos = listView.getLastVisiblePosition();
        if (pos < 0) {
            return false;
        }
        View view = listView.getChildAt(pos);
        if (view.getBottom() > listView.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * After the next layout pass, this gives the list a bottom margin equal to the bottom bar
     * height when its content does not overflow, and no margin when it does. The one-shot listener
     * is removed in the finally block after it first runs.
     */
    private void handlerListViewScroll() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            if (!willListScroll()) {
                                requestChangeHeightListView(getBottomBarHeight());
                            } else {
                                requestChangeHeightListView(0);
                            }
                        } catch (NullPointerException ignored) {
                        } finally {
                            listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                    }
                });
            }
        });
    }

    /**
     * The margin is applied only when the list's layout params support margins; other layout
     * params leave the list unchanged.
     */
    private void requestChangeHeightListView(int bottom) {
        if (listView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) listView.getLayoutParams()).setMargins(0, 0, 0, bottom);
            listView.requestLayout();
            getLastFooterMinimumHeight();
        }
    }

    void showSearchResult() {
        if (searchMode) {
            return;
        }
        searchMode = true;
        if (lastFooter != null) {
            // In search mode the last footer's minimum height is just the bar height, without the
            // extra 8 used in main mode.
            lastFooter.setMinimumHeight(getBottomBarHeight());
        }
        listView.setAdapter(searchAdapter);
        // Only category rows of the search adapter are handled here; result rows sit in the
        // footers and use their own listeners.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = parent.getItemAtPosition(position);
                if (obj instanceof Category) {
                    // Sets the inherited saveView flag before leaving the screen, as
                    // openDetailFragment and openItem also do.
                    saveView = true;
                    KeyboardHelper.hideSoftKeyboard(getActivity());
                    CategoriesFragment.openCategory((Category) obj, main, getLocation(), 0);
                }
            }
        });
        if (buttonsPanel != null) {
            buttonsPanel.setVisibility(View.GONE);
        }
        if (ratingPanel != null) {
            ratingPanel.setTag(null);
            ratingPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the location through the application's controller, not the locationController field,
     * and passes an age argument of 10 * 60 * 1000 = 600000 ms. It returns null when detached or
     * when location is disabled.
     */
    Location getLocation() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        LocationHelper.LocationEnabledStatus status = LocationHelper.getLocationStatus(activity);
        if (status.isEnabled()) {
            LocationController locationController = application.getLocationController(status);
            if (locationController != null) {
                return locationController.getLocation(10 * 60 * 1000L);
            }
        }
        return null;
    }

    /**
     * Открывает страницу организации
     *
     * @param isOrganizationOverview -- переменная для определения открыдся ли обзор на организацию или просто страница компании
     */
    void showOrganization(final Organization organization, boolean isOrganizationOverview) {
        if (getActivity() == null) {
            return;
        }
        OrganizationFragment f = new OrganizationFragment();
        f.setData(organization, null, null);
        if (isOrganizationOverview) {
            // An overview request opens the organization fragment at page index 2; a normal open
            // keeps that fragment's default page.
            f.setInitPageIndex(2);
        }
        openDetailFragment(f, "OrganizationFragment");
    }

    /**
     * Подгружает телефоны для организации и открывает страницу организации
     */
    void resolveOrganizationPhones(final Organization organization) {
        // Loads the phones on the UI thread through a posted runnable, then opens the organization
        // page in normal mode; it is skipped if the fragment has no view.
        final View view = getView();
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                organization.phones = DbOrganizationsHelper.getOrganizationPhones(application.getDbHelper().getReadableDatabase(), organization.id);
                showOrganization(organization, false);
            }
        });
    }

    /**
     * Обработка клика в результатах поиска
     */
    void onFooterAdapterSearchItemClick(Object data, Adapter adapter) {
        // Clicks within 400 ms of restoreMain are dropped. For example, with restoreMainTime at T,
        // a click at T + 250 is ignored and a click at T + 400 is handled.
        boolean deltaTimeOk = (System.currentTimeMillis() - restoreMainTime) >= 400;
        if (!deltaTimeOk) {
            return;
        }
        // The row type decides the screen: organizations, search news, events, actions, and
        // ratings, which are resolved to an organization by entityId in the local database. Each
        // case hides the keyboard first.
        if (data instanceof Organization) {
            KeyboardHelper.hideSoftKeyboard(getActivity());
            Organization organization = (Organization) data;
            if (organization != null) {
                openOrganization(organization);
            }
        } else if (data instanceof NewsAdapter.NewsObject) {
            KeyboardHelper.hideSoftKeyboard(getActivity());
            NewsAdapter.NewsObject object = (NewsAdapter.NewsObject) data;
            if (object != null) {
                // The adapter is passed on so openNewFragment refreshes the search news list after
                // marking the item read.
                openNewFragment(object.news, (NewsAdapter) adapter);
            }
        } else if (data instanceof EventsAdapter.EventView) {
            KeyboardHelper.hideSoftKeyboard(getActivity());
            EventFragment f = new EventFragment();
            Event event = ((EventsAdapter.EventView) data).m_event;
            if (event != null) {
                f.setData(event, event.title, false, null);
                openDetailFragment(f, "NewFragment");
            }
        } else if (data instanceof Action) {
            KeyboardHelper.hideSoftKeyboard(getActivity());
            Action action = (Action) data;
            if (action != null) {
                EventFragment f = new EventFragment();
                f.setData(action, action.title, true, null);
                openDetailFragment(f, "EventFragment");
            }
        } else if (data instanceof RatingsAdapter.RatingView) {
            KeyboardHelper.hideSoftKeyboard(getActivity());
            Rating rating = ((RatingsAdapter.RatingView) data).m_rating;
            if (rating != null) {
                OrganizationFragment f = new OrganizationFragment();
                Organization organization = DbOrganizationsHelper.getOrganizationById(application.getDbHelper().getReadableDatabase(), rating.entityId);
                f.setData(organization, null, null);
                openDetailFragment(f, "OrganizationFragment");
            }
        }
    }

    /**
     * Phones are loaded first only when the organization reports phones that are not loaded yet;
     * otherwise the page opens at once.
     */
    void openOrganization(Organization organization) {
        if (organization.phones_count > 0 && organization.phones == null) {
            resolveOrganizationPhones(organization);
        } else {
            showOrganization(organization, false);
        }
    }

    @Override
    public boolean openDetailFragment(Fragment f, String name) {
        saveView = true;
        return super.openDetailFragment(f, name);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while a search filter is set. Clearing the text then fires the
        // watcher with empty text, which resets the adapters and restores the main screen.
        if (searchAdapter != null && searchAdapter.isFilterSet()) {
            doResetFilter();
            return true;
        }
        return false;
    }

    private void doResetFilter() {
        KeyboardHelper.hideSoftKeyboard(getActivity());
        searchAdapter.resetFilter();
        if (searchEditText != null) {
            searchEditText.getText().clear();
        }
    }

    /**
     * An entityId of 0 is ignored. The organization is looked up in the local database in the
     * background, with UpdateTask.loadOrganization as the fallback, and is shown at the overview
     * page if either finds it.
     */
    void openRating(Rating rating) {
        final long id = rating.entityId;
        if (0 == id) {
            return;
        }
        AsyncTask<Long, Void, Organization> t = new AsyncTask<Long, Void, Organization>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Organization doInBackground(Long... params) {
                long entityId = params[0];
                Organization organization = DbOrganizationsHelper.getOrganizationById(application.getDbHelper().getReadableDatabase(), entityId);
                if (organization == null) {
                    organization = UpdateTask.loadOrganization(application, entityId);
                }
                return organization;
            }

            @Override
            protected void onPostExecute(Organization organization) {
                if (organization != null) {
                    showOrganization(organization, true);
                }
            }
        };
        application.getAsyncTaskExecutor().execute(t, id);
    }

    @Override
    public boolean openItem(String activityName, long id, String option, String title, boolean requireTransparent) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return false;
        }
        saveView = true;
        return activity.openItem(activityName, id, option, title, requireTransparent);
    }

    @Override
    public void onSetRead(News news) {
        // Read updates are forwarded to the tabs controller only in tags mode, which is the only
        // mode where openNewFragment registers this callback.
        if (!tagsMode) {
            return;
        }
        if (newsTabsController != null) {
            newsTabsController.onSetRead(news);
        }
    }

    @Override
    protected void restoreBottomBar(IFragmentInterface _activity) {
        BottomNavigationBar bottomNavigationBar = _activity.getBottomNavigationBar();
        // Shows the bottom bar only if it is hidden, passing false to show.
        if (bottomNavigationBar != null && bottomNavigationBar.isHidden()) {
            bottomNavigationBar.show(false);
        }
    }

    @Override
    protected void restoreBottomBarState() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.showBottomBar(true, false);
        }
    }

    @Override
    public void onFragmentRestoredFromBackStack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.showBottomBar(true, false);
        }
    }

    /**
     * Drives the page dots of a pager; only onPageSelected does work, moving the highlighted dot
     * to the new page index.
     */
    private static final class IndicatorOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private final IndicatorController indicatorController;

        public IndicatorOnPageChangeListener(IndicatorController indicatorController) {
            this.indicatorController = indicatorController;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {
            indicatorController.selectPosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * No-op in this class; loadSingleData calls this pair around its background load.
     */
    @Override
    public void startSwipeRefreshing() {

    }

    @Override
    public void stopSwipeRefreshing() {
    }
}
