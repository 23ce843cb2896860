/*
 * Manages the news tab strip, which holds an "all" tab plus one tab per published, undeleted tag
 * of type 1. Selecting a tab swaps the contents of the one shared NewsAdapter, and refreshing or
 * paging a tab runs background tasks that write server results into the local database and then
 * re-read it. Each tab carries a TagData as its tag, holding its cached objects, news, unread
 * count and last refresh time; a null tag marks the all tab. initNewsTabs must run first, because
 * it sets newsTags, the switch views and the endless scroll listener that the other methods use.
 * The subscribe switch subscribes either every tag or the current one after authorization, and
 * reading a news item lowers the unread counts and hides the matching markers.
 */
package ru.cymevo.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.adapter.NewsAdapter;
import ru.cymevo.adapter.ViewObject;
import ru.cymevo.data.News;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.data.Tag;
import ru.cymevo.database.DbNewsHelper;
import ru.cymevo.database.DbTagsHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.NewsApi;
import ru.cymevo.utils.BottomBarHideScrollListener;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.ArrayUtils;
import ru.beldelix.Density;
import ru.beldelix.EndlessScrollListener;

/**
 * Acts as the listener for switch toggles, tab selection, read notifications and endless-scroll
 * load requests, so all four paths share currentTab, currentTag and tabData.
 */
class NewsTabsController implements CompoundButton.OnCheckedChangeListener, TabLayout.OnTabSelectedListener, NewFragment.IOnNewRead, EndlessScrollListener.EndlessListener {

    private final _Application application;
    /**
     * The one adapter shared by every tab; selecting a tab replaces its contents instead of
     * creating a new adapter.
     */
    private final NewsAdapter newsAdapter;
    private final ListView listView;
    /**
     * May be null; every use checks it first.
     */
    private final ISwipeRefreshing swipeRefreshing;

    /**
     * Supplies the activity, the root view and the error dialogs. Its activity can be null once it
     * is detached, which most async entry points check before starting work.
     */
    final BaseFragment parentFragment;


    /**
     * The last tab passed to onTabSelected; loadData pages this tab and returns early while it is
     * null.
     */
    TabLayout.Tab currentTab;
    /**
     * The filtered tag list built by initNewsTabs. It stays null if initialization returned false,
     * which subscribeAllTags and onSetRead check.
     */
    private ArrayList<Tag> newsTags;
    /**
     * Every tab added, in insertion order with the all tab first; onSetRead scans it to find the
     * tabs affected by a read item.
     */
    private ArrayList<TabLayout.Tab> tabData = new ArrayList<>();
    private SwitchCompat subscribeSwitchCompat;
    private TextView tabSubscribeTextView;
    /**
     * Null while the all tab is selected, so onCheckedChanged and onRefreshNews treat null as
     * meaning all tags.
     */
    Tag currentTag;

    private EndlessScrollListener endLessScrollListener;


    /**
     * Reads the application from the fragment's activity at once, so the fragment must already be
     * attached when this runs.
     */
    NewsTabsController(BaseFragment parentFragment, ListView listView, NewsAdapter newsAdapter, ISwipeRefreshing swipeRefreshing) {
        application = (_Application) parentFragment.getActivity().getApplication();
        this.newsAdapter = newsAdapter;
        this.listView = listView;
        this.parentFragment = parentFragment;
        this.swipeRefreshing = swipeRefreshing;
    }


    /**
     * Returns false without touching any view when the root tag list is null or empty or when no
     * tag passes the filter. Otherwise it builds the tabs, selects the all tab and attaches
     * paging, then returns true.
     */
    boolean initNewsTabs(View v) {
        ArrayList<Tag> tags = application._rootData.newsTags;
        if (tags == null) return false;
        if (tags.isEmpty()) return false;

        int subscribedCount = 0;
        ArrayList<Tag> customTags = new ArrayList<>();
        for (Tag tag : tags) {
            // Only tags that are not deleted, have published equal to 1 and have tagType equal to
            // 1 become tabs; subscribedCount counts those already subscribed.
            if (tag.isDeleted == false && 1 == tag.published) {
                if (1 == tag.tagType) {
                    if (tag.subscribed) ++subscribedCount;
                    customTags.add(tag);
                }
            }
        }

        if (customTags.isEmpty()) return false;

        this.newsTags = customTags;
        View newsTabsFrame = v.findViewById(R.id.news_tabs_frame);
        TabLayout tabs = (TabLayout) newsTabsFrame.findViewById(R.id.news_tabs);
        tabs.setSelectedTabIndicatorHeight(0);
        SwitchCompat subscribeSwitchCompat = (SwitchCompat) newsTabsFrame.findViewById(R.id.main_tabs_switch);
        this.subscribeSwitchCompat = subscribeSwitchCompat;
        this.tabSubscribeTextView = (TextView) newsTabsFrame.findViewById(R.id.main_tabs_switch_text);

        // When every tab tag is already subscribed (for example 3 of 3), the switch and its label
        // are hidden and no checked listener is attached, so the switch can never start a request.
        boolean hideSubscribeSwitch = (subscribedCount == customTags.size() ? true : false);
        if (hideSubscribeSwitch) {
            subscribeSwitchCompat.setVisibility(View.GONE);
            tabSubscribeTextView.setVisibility(View.GONE);
        } else subscribeSwitchCompat.setOnCheckedChangeListener(this);

        // The all tab reuses the adapter's current items and objects, so selecting it later needs
        // no database read; its unread count comes from the root data.
        TagData allNewsTag = new TagData();
        allNewsTag.unreadCount = application._rootData.unReadNewsCount;
        allNewsTag.news = newsAdapter.getItems();
        allNewsTag.objects = newsAdapter.getObjects();

        TabLayout.Tab allTab = this.addTab(tabs,
                application.getString(R.string.main_tabs_all),
                allNewsTag,
                allNewsTag.unreadCount > 0);

        for (Tag tag : customTags) {
            TagData tagData = new TagData();
            tagData.tag = tag;
            // Each tag tab's unread count is read once from the local database while the strip is
            // built.
            SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
            tagData.unreadCount = DbNewsHelper.getUnreadCount(db, tag.id);
            this.addTab(tabs, tag.name, tagData, (tagData.unreadCount > 0 ? true : false));
        }

        // The selection listener is attached only after all tabs exist, so the selection of the
        // first added tab does not reach onTabSelected; the explicit call below does that work
        // once.
        tabs.addOnTabSelectedListener(this);
        newsTabsFrame.setVisibility(View.VISIBLE);

        onTabSelected(allTab);
        // Attached after the first selection, so the endless listener is created once the adapter
        // already holds the all tab's news.
        setNewsScrollListener();
        return true;
    }

    /**
     * The unread marker starts shown when the tab has unread news.
     */
    private TabLayout.Tab addTab(TabLayout tabs, CharSequence label, Object tagData, boolean unSelected) {
        TabLayout.Tab tab = tabs.newTab().setCustomView(R.layout.news_tab).setTag(tagData).setText(label);
        setSelected(tab, unSelected);
        tab.setTag(tagData);
        tabs.addTab(tab);
        // Keeps insertion order, which onSetRead relies on when it walks the tabs.
        tabData.add(tab);
        return tab;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A null current tag means the all tab is shown, so the toggle applies to every tag;
        // otherwise only the selected tag changes.
        if (currentTag == null) {
            subscribeAllTags(isChecked, (SwitchCompat) buttonView);
        } else {
            subscribeTag(currentTag, isChecked);
        }
    }


    /**
     * Returns true as soon as the authorization flow has started; the real outcome arrives in the
     * callbacks. Returns false if there are no tags or the fragment is detached.
     */
    boolean subscribeAllTags(final boolean subscribe, SwitchCompat switchCompat) {
        if (newsTags == null) return false;
        if (newsTags.isEmpty()) return false;

        FragmentActivity fragmentActivity = parentFragment.getActivity();
        if (fragmentActivity == null) return false;
        final _Application app = (_Application) fragmentActivity.getApplicationContext();

        // The id of the fragment's parent container is handed to the authorization helper along
        // with the activity.
        final int containerViewId = ((ViewGroup) parentFragment.getView().getParent()).getId();

        UserAuthorizationHelper.doActionWithRestoreAuthorization(fragmentActivity, containerViewId, new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(final SocialNetworkAuthData socialNetworkAuthData, Throwable error) {
                // Null auth data means authorization did not succeed; an error dialog is shown and
                // no request is sent.
                if (socialNetworkAuthData == null) {
                    parentFragment.showAuthorizationErrorDialog(error, R.string.s7, null);
                    return;
                }
                app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {

                    private long startTime;

                    @Override
                    protected void onPreExecute() {
                        this.startTime = System.currentTimeMillis();
                    }

                    @Override
                    protected HttpClient.Result doInBackground(Void... voids) {
                        // When unsubscribing, an empty id array is sent; when subscribing, every
                        // id from newsTags is sent in list order.
                        long[] tagsList = new long[0];
                        if (true == subscribe) {
                            tagsList = new long[newsTags.size()];
                            int i = 0;
                            for (final Tag tag : newsTags) {
                                tagsList[i++] = tag.id;
                            }
                        }
                        return NewsApi.subscribeOnNewsTags(
                                tagsList,
                                socialNetworkAuthData.userId,
                                socialNetworkAuthData.apiAccessToken);
                    }

                    @Override
                    protected void onPostExecute(HttpClient.Result result) {
                        // An rc of 0 is treated as success; only then do the in-memory tags and
                        // the database change.
                        if (result != null && result.rc == 0) {
                            if (subscribe == true && result != null && result.rc == 0) {
                                // keep the switch on screen for at least 5 seconds since the request started
                                long elapsedTime = System.currentTimeMillis() - startTime;
                                // Example: a request that took 1200 ms gives a delay of 3800 ms;
                                // one that took 6000 ms gives -1000, which is clamped to 0 so the
                                // switch hides at once. The switch is hidden only after
                                // subscribing.
                                final int delay = (int) ((long) 5000 - elapsedTime);
                                hideTabsSwitch(delay < 0 ? 0 : delay);
                            }
                            for (final Tag tag : newsTags) {
                                tag.subscribed = subscribe;
                            }

                            // Every news tag row is written with the same flag, matching the loop
                            // above.
                            DbTagsHelper.setAllNewsTagsSubscribed(application.getDbHelper().getWritableDatabase(), subscribe);

                        } else UserAuthorizationHelper.processAuthorizationError(null, result, parentFragment.getActivity());
                    }
                }, new Void[0]);
            }
        });
        return true;
    }


    /**
     * A positive delay posts the hide to the root view so it runs on that view's thread after
     * delay milliseconds; zero or less hides immediately.
     */
    void hideTabsSwitch(final int delay) {
        if (delay > 0) {
            this.parentFragment.getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTabsSwitch();
                }
            }, delay);
        } else this.hideTabsSwitch();
    }


    /**
     * After this, onTabSelected skips all switch updates because it checks for GONE first.
     */
    void hideTabsSwitch() {
        tabSubscribeTextView.setVisibility(View.GONE);
        subscribeSwitchCompat.setVisibility(View.GONE);
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Every tab gets a TagData as its tag in addTab, and this cast relies on that.
        final TagData tagData = (TagData) tab.getTag();
        // Null objects means a tag tab that has never been shown: its first 30 cached news are
        // read from the database on this thread and setNews builds the objects. Otherwise the
        // cached objects are put back into the adapter.
        if (tagData.objects == null) {
            SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
            ArrayList<News> news = DbNewsHelper.getByTag(db, tagData.tag.id, 30, 0);
            this.setNews(tagData, news, false);
        } else this.newsAdapter.setObjects(tagData.objects);

        Tag tag = tagData.tag;
        final Tag selectedTag = (tag == null ? null : tag);
        this.currentTab = tab;
        this.currentTag = selectedTag;
        // Paging is re-enabled because an earlier tab may have disabled it after reaching its end.
        if (this.endLessScrollListener != null) this.endLessScrollListener.setEnabled(true);
        onTabsNewsChanged();

        // refreshTime starts at 0, so the first selection of a tab always refreshes; after that
        // only gaps above 30 s do. For example, returning to a tab after 20 s shows only the
        // cache.
        long elapsedTime = System.currentTimeMillis() - tagData.refreshTime;
        if (elapsedTime > 30000L) {
            refreshTab(tab, tagData);
        }

        // Only while the switch is visible are its label and checked state updated. On the all tab
        // it shows as checked only when every tag is subscribed, since the loop ANDs all flags.
        if (View.GONE != this.subscribeSwitchCompat.getVisibility()) {
            if (this.tabSubscribeTextView != null && View.GONE != this.tabSubscribeTextView.getVisibility()) {
                if (selectedTag == null) tabSubscribeTextView.setText(application.getString(R.string.main_tabs_switch_text));
                else tabSubscribeTextView.setText(application.getString(R.string.main_tabs_subscribe_on, selectedTag.name));
            }
            boolean allSubscribed = true;
            for (Tag newsTag : newsTags) allSubscribed &= newsTag.subscribed;
            setSwitchSubscribe(selectedTag != null ? selectedTag.subscribed : allSubscribed);
        }
    }


    /**
     * Null news counts as empty. In append mode the adapter grows and tagData.news points at the
     * adapter's items; otherwise the list replaces the tab's news and the adapter returns the new
     * objects. The unread count is then recomputed from the database for a tag tab, or from the
     * root data for the all tab.
     */
    private void setNews(TagData tagData, final ArrayList<News> news, final boolean append) {
        ArrayList<News> tagNews = news;
        if (tagNews == null) tagNews = new ArrayList<>();
        if (append) {
            this.newsAdapter.addNews(tagNews);
            tagData.news = newsAdapter.getItems();
        } else {
            tagData.news = tagNews;
            tagData.objects = newsAdapter.setNews(tagNews);
        }
        if (tagData.tag != null) tagData.unreadCount = DbNewsHelper.getUnreadCount(application.getDbHelper().getReadableDatabase(), tagData.tag.id);
        else tagData.unreadCount = application._rootData.unReadNewsCount;
    }


    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }


    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting only resets currentTag; it neither reloads nor refreshes the tab.
        final TagData tagData = (TagData) tab.getTag();
        final Tag tag = tagData.tag;
        final Tag selectedTag = (tag == null ? null : tag);
        this.currentTag = selectedTag;

    }


    private void refreshTab(TabLayout.Tab tab, TagData tagData) {
        // A null tag marks the all tab, which is refreshed from the general news feed instead of
        // by tag id.
        if (tagData.tag == null) onRefreshMainTab(tab, tagData);
        else onRefreshTab(tab, tagData);
    }


    /**
     * Returns without work when the fragment is detached.
     */
    private void onRefreshMainTab(final TabLayout.Tab tab, final TagData tagData) {
        FragmentActivity fragmentActivity = parentFragment.getActivity();
        if (fragmentActivity == null) return;
        final _Application app = (_Application) fragmentActivity.getApplicationContext();
        app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, ArrayList<News>>() {

            @Override
            protected ArrayList<News> doInBackground(Void... voids) {
                HttpClient.Result result = NewsApi.getNews(60, 60, 10, 30, 15000);
                if (result != null && result.parseData != null) {
                    ArrayList<News> news = (ArrayList<News>) result.parseData;
                    // Only non-empty server results are written, so a failed or empty request
                    // leaves the cache untouched.
                    if (news.isEmpty() == false) DbNewsHelper.update(app.getDbHelper().getWritableDatabase(), news);
                }

                // The list is always re-read from the database, so even when the network fails the
                // cached first 20 items are shown.
                SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
                return DbNewsHelper.get(db, false, 20, 0, null);
            }

            @Override
            protected void onPostExecute(ArrayList<News> news) {
                onRefreshNews(news, tab, tagData);
            }
        }, new Void[0]);
    }


    /**
     * Same flow as the all tab, but limited to this tag: the first page of 20 at offset 0 is
     * requested, cached and re-read.
     */
    private void onRefreshTab(final TabLayout.Tab tab, final TagData tagData) {
        FragmentActivity fragmentActivity = parentFragment.getActivity();
        if (fragmentActivity == null) return;
        final _Application app = application;
        app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, ArrayList<News>>() {

            @Override
            protected ArrayList<News> doInBackground(Void... params) {
                final long tagId = tagData.tag.id;

                HttpClient.Result result = NewsApi.getNewsByTag(tagId, 20, 0, 7000);
                if (result != null && result.parseData != null) {
                    ArrayList<News> news = (ArrayList<News>) result.parseData;
                    if (news.isEmpty() == false) DbNewsHelper.update(app.getDbHelper().getWritableDatabase(), news);
                }

                SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
                return DbNewsHelper.getByTag(db, tagId, 20, 0);
            }

            @Override
            protected void onPostExecute(ArrayList<News> news) {
                onRefreshNews(news, tab, tagData);
            }
        }, new Void[0]);
    }


    void onRefreshNews(ArrayList<News> news, TabLayout.Tab tab, TagData tagData) {
        // refreshTime moves only when a list came back, so a null result lets the next selection
        // after 30 s try again.
        if (news != null) tagData.refreshTime = System.currentTimeMillis();
        // Tags are compared by reference, and null equals null for the all tab. The adapter is
        // updated only if this tab is still the current one; otherwise the list is just stored on
        // the tab.
        if (tagData.tag == currentTag && news != null) {
            this.setNews(tagData, news, false);
            this.setSelected(tab, (tagData.unreadCount > 0 ? true : false));
            onTabsNewsChanged();
        } else tagData.news = news;

        MainActivity mainActivity = (MainActivity) parentFragment.getActivity();
        // After a refresh the bottom navigation bar is shown again through the main activity.
        if (mainActivity != null) mainActivity.getBottomNavigationBar().show(false);
    }


    /**
     * Reads the server's current subscription list, adds or removes this tag, and sends the whole
     * list back only if it changed. With no change, the result of the read itself is returned. A
     * failure puts the switch back to its previous state without firing a new request.
     */
    boolean subscribeTag(final Tag tag, final boolean subscribe) {
        FragmentActivity fragmentActivity = parentFragment.getActivity();
        if (fragmentActivity == null) return false;
        final _Application app = (_Application) fragmentActivity.getApplicationContext();

        final int containerViewId = ((ViewGroup) parentFragment.getView().getParent()).getId();

        UserAuthorizationHelper.doActionWithRestoreAuthorization(fragmentActivity, containerViewId, new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(final SocialNetworkAuthData socialNetworkAuthData, Throwable error) {
                if (socialNetworkAuthData == null) {
                    parentFragment.showAuthorizationErrorDialog(error, R.string.social_network_auth_error, null);
                    return;
                }
                app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {
                    @Override
                    protected HttpClient.Result doInBackground(Void... voids) {
                        HttpClient.Result result = NewsApi.getSubscribedNewsTags(
                                socialNetworkAuthData.userId,
                                socialNetworkAuthData.apiAccessToken);
                        if (result.rc != 0) return result;
                        ArrayList userTags = (ArrayList) result.parseData;
                        boolean change = false;

                        if (true == subscribe) {
                            // The tag id is cast to int and boxed so that it matches the Integer
                            // elements in the server list.
                            if (userTags.contains(Integer.valueOf((int) tag.id)) == false) {
                                userTags.add(Integer.valueOf((int) tag.id));
                                change = true;
                            }
                        } else {
                            // the server's ids are read as Integers
                            if (true == userTags.contains(Integer.valueOf((int) tag.id))) {
                                // A boxed Integer argument selects remove(Object), so the matching
                                // id is removed rather than the element at that index.
                                userTags.remove(Integer.valueOf((int) tag.id));
                                change = true;
                            }
                        }

                        if (true == change) {
                            // The updated list is converted to a long array and sent as the full
                            // set of subscribed tags.
                            final long[] subscribedTags = ArrayUtils.toPrimitive(userTags, new long[userTags.size()]);
                            result = NewsApi.subscribeOnNewsTags(subscribedTags, socialNetworkAuthData.userId, socialNetworkAuthData.apiAccessToken);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(HttpClient.Result result) {
                        // On success the tag and its database row take the new flag. On failure
                        // the switch is turned back without firing, because setSwitchSubscribe
                        // detaches the listener.
                        if (result != null && result.rc == 0) {
                            tag.subscribed = subscribe;
                            DbTagsHelper.setNewsTagsSubscribed(application.getDbHelper().getWritableDatabase(), tag.id, subscribe);

                        } else {
                            UserAuthorizationHelper.processAuthorizationError(null, result, parentFragment.getActivity());
                            setSwitchSubscribe(!subscribe);
                        }
                    }
                }, new Void[0]);
            }
        });
        return true;
    }


    /**
     * The listener is detached while checking, so this programmatic change never reaches
     * onCheckedChanged and never starts another request.
     */
    void setSwitchSubscribe(final boolean subscribe) {
        this.subscribeSwitchCompat.setOnCheckedChangeListener(null);
        this.subscribeSwitchCompat.setChecked(subscribe);
        this.subscribeSwitchCompat.setOnCheckedChangeListener(this);
    }


    @Override
    public void onSetRead(News newsItem) {
        if (newsTags == null) return;
        if (newsTags.isEmpty()) return;

        long tagsList[] = newsItem.tagsIds;
        if (tagsList == null) return;
        final int tagsNum = tagsList.length;
        if (0 == tagsNum) return;

        for (int i = 0; i < tagsNum; ++i) {
            final long id = tagsList[i];
            for (final TabLayout.Tab tab : tabData) {
                final TagData tagData = (TagData) tab.getTag();
                if (tagData.tag != null) {
                    if (id == tagData.tag.id) {
                        if (--tagData.unreadCount < 0) tagData.unreadCount = 0;
                        if (0 == tagData.unreadCount) setSelected(tab, false);
                        ArrayList<News> tagNews = tagData.news;
                        // continue moves on to the next tab, not the next tag id.
                        if (tagNews == null) continue;
                        if (tagNews.isEmpty()) continue;
                        for (final News news : tagNews) {
                            if (news.id == newsItem.id) {
                                newsItem.unread = false;
                                break;
                            }
                        }
                    }
                } else if (0 == i) {
                    ArrayList<News> tagNews = tagData.news;
                    if (tagNews == null) continue;
                    if (tagNews.isEmpty()) continue;
                    for (final News news : tagNews) {
                        if (news.id == newsItem.id) {
                            newsItem.unread = false;
                            if (--tagData.unreadCount < 0) tagData.unreadCount = 0;
                            if (0 == tagData.unreadCount) setSelected(tab, false);
                            break;
                        }
                    }
                }
            }
        }
        // Redraws the list so the read state shows.
        if (newsAdapter != null) newsAdapter.notifyDataSetChanged();
    }


    /**
     * A null or empty page ends paging: loading is cleared and the listener is disabled until the
     * next tab selection re-enables it. A non-empty page is appended to the adapter if its tab is
     * still current, or otherwise to the tab's cached news.
     */
    private void updateDataAfterScrollToBottom(_Application app, TabLayout.Tab tab, ArrayList<News> news) {
        if (news == null) {
            if (this.endLessScrollListener != null) {
                this.endLessScrollListener.setLoading(false);
                this.endLessScrollListener.setEnabled(false);
            }
        } else if (news.isEmpty()) {
            if (this.endLessScrollListener != null) {
                this.endLessScrollListener.setLoading(false);
                this.endLessScrollListener.setEnabled(false);
            }
        } else {
            TagData tagData = (TagData) tab.getTag();
            if (tagData == null) return;
            if (tagData.tag == currentTag && news != null) {
                this.setNews(tagData, news, true);
                this.setSelected(tab, (tagData.unreadCount > 0 ? true : false));
                onTabsNewsChanged();
            } else if (tagData.news != null) tagData.news.addAll(news);
            if (this.endLessScrollListener != null) this.endLessScrollListener.setLoading(false);
        }
        // The swipe indicator started in loadData stops here in every case except a tab without
        // TagData, which returns earlier.
        if (swipeRefreshing != null) swipeRefreshing.stopSwipeRefreshing();
    }


    /**
     * Shows the unread marker view when hasUnreadNews is true and stores the same flag as the
     * custom view's tag; it does not change which tab is selected.
     */
    private void setSelected(TabLayout.Tab tab, boolean hasUnreadNews) {
        View tabView = tab.getCustomView();
        View selected = tabView.findViewById(R.id.selected);
        tabView.setTag(hasUnreadNews);
        selected.setVisibility(hasUnreadNews ? View.VISIBLE : View.GONE);
    }


    /**
     * The endless listener is chained into the bottom bar's scroll listener instead of being set
     * on the list directly, and only while the activity is attached.
     */
    private void setNewsScrollListener() {
        this.endLessScrollListener = new EndlessScrollListener(newsAdapter, this);
        MainActivity mainActivity = (MainActivity) parentFragment.getActivity();
        if (mainActivity != null) {
            BottomBarHideScrollListener scrollListener = mainActivity.hideBottomBarOnScroll(listView);
            scrollListener.setHideSoftKeyboardWhenScroll(true);
            if (scrollListener != null) {
                scrollListener.addScrollListener(this.endLessScrollListener);
            }
        }
    }


    @Override
    public void loadData() {
        if (newsAdapter != null) {
            if (newsAdapter.isFilterSet() == true) return;
        }

        FragmentActivity fragmentActivity = parentFragment.getActivity();
        if (fragmentActivity == null) return;

        final TabLayout.Tab tab = this.currentTab;
        if (tab == null) return;

        final _Application application = (_Application) fragmentActivity.getApplicationContext();
        // lastItem may be null, in which case 0 is used as the date cursor below.
        final News lastItem = newsAdapter.getNewsItem(newsAdapter.getItemsCount() - 1);

        if (this.endLessScrollListener != null) {
            this.endLessScrollListener.setEnabled(true);
            this.endLessScrollListener.setLoading(true);
        }

        // The indicator started here is stopped in updateDataAfterScrollToBottom.
        if (this.swipeRefreshing != null) this.swipeRefreshing.startSwipeRefreshing();

        application.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, ArrayList<News>>() {
            @Override
            protected ArrayList<News> doInBackground(Void... params) {
                final TagData tagData = (TagData) tab.getTag();

                if (tagData.tag == null) {

                    SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
                    // The local database is tried first, for up to 20 non-promoted items after
                    // lastItem's date; if any exist, no network request is made.
                    ArrayList<News> newsOutList = DbNewsHelper.getNoPromoted(db, lastItem != null ? lastItem.date : 0L, 20);

                    if (newsOutList != null) {
                        if (newsOutList.isEmpty() == false) return newsOutList;
                    }

                    // nothing cached locally: load the next page from the server
                    SQLiteDatabase readableDatabase = application.getDbHelper().getReadableDatabase();
                    int countNoPromoted = DbNewsHelper.getCountNoPromoted(readableDatabase);
                    // The page number comes from the local count using integer division; for
                    // example, 45 cached items give 45 / 20 + 1 = 3.
                    HttpClient.Result result = NewsApi.getNews(0, 99, 0, 20, countNoPromoted / 20 + 1, false, 7000);
                    if (result != null && result.parseData != null) {
                        ArrayList<News> news = (ArrayList<News>) result.parseData;
                        if (news.isEmpty() == false)
                            DbNewsHelper.merge(application.getDbHelper().getWritableDatabase(), news);
                    }

                    SQLiteDatabase readableDatabase2 = application.getDbHelper().getReadableDatabase();
                    // The same date cursor is re-queried after the merge, so only items newer to
                    // the cache past lastItem come back.
                    newsOutList = DbNewsHelper.getNoPromoted(readableDatabase2, lastItem != null ? lastItem.date : 0L, 20);
                    return newsOutList;

                } else {
                    final long tagId = tagData.tag.id;

                    // Example: 40 cached news on this tab request 20 items from offset 40 on the
                    // server, and the same window is then read from the database.
                    int offset = (tagData.news != null ? tagData.news.size() : 0);

                    HttpClient.Result result = NewsApi.getNewsByTag(tagId, 20, offset, 10000);
                    if (result != null && result.parseData != null) {
                        ArrayList<News> news = (ArrayList<News>) result.parseData;
                        if (news.isEmpty() == false) DbNewsHelper.update(application.getDbHelper().getWritableDatabase(), news);
                    }

                    SQLiteDatabase readableDatabase2 = application.getDbHelper().getReadableDatabase();
                    ArrayList<News> newsOutList = DbNewsHelper.getByTag(readableDatabase2, tagId, 20, offset);
                    return newsOutList;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<News> news) {
                updateDataAfterScrollToBottom(application, tab, news);
            }
        }, new Void[0]);
    }


    @SuppressWarnings("all")
    static final class TagData {
        Tag tag;
        ArrayList<ViewObject> objects;
        ArrayList<News> news;
        int unreadCount;
        long refreshTime;
    }


    /**
     * Sets the list's bottom margin to the footer minimum plus 9 dp, applied after every change to
     * a tab's news.
     */
    void onTabsNewsChanged() {
        ((ViewGroup.MarginLayoutParams) this.listView.getLayoutParams()).setMargins(0, 0, 0, this.getLastFooterMinimumHeight() + Density.getIntValue(this.listView.getContext(), 9));
    }


    /**
     * Returns the bottom bar height plus 8 dp when the adapter holds fewer than 3 objects, and 0
     * otherwise. Example: 2 objects, a 168 px bar and 8 dp equal to 24 px give 192.
     */
    int getLastFooterMinimumHeight() {
        final ArrayList<ViewObject> objects = (this.newsAdapter != null ? this.newsAdapter.getObjects() : null);
        if (objects != null && objects.size() < 3) return getBottomBarHeight() + Density.getIntValue(this.application, 8);
        else return 0;
    }


    /**
     * Returns 0 while the fragment is detached.
     */
    private int getBottomBarHeight() {
        MainActivity activityParent = (MainActivity) parentFragment.getActivity();
        return (activityParent != null ? activityParent.getBottomBarHeightWithSearchBar() : 0);
    }

}
