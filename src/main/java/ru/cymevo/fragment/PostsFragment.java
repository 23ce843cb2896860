/*
 * Shows the list of posts, fills it from the local database page by page, and pulls newer or
 * changed posts from the server into that database before reading it again. A refresh or first
 * view runs loadDataFromDb in mode 0, which replaces the list. Endless scrolling runs it in mode
 * 1, which appends a page. Each database pass can chain one server pass, and a server pass that
 * inserted rows chains one more database pass. The dbLoaded and serverLoaded flags, and the two
 * task fields, keep these passes from overlapping or repeating. Likes, shares, tag filters and
 * opening comments are driven from the adapter's click callbacks.
 */
package ru.cymevo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.adapter.PostsAdapter;
import ru.cymevo.data.EntityComment;
import ru.cymevo.data.Post;
import ru.cymevo.data.PostPublishedAtComparator;
import ru.cymevo.data.RootData;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.data.Tag;
import ru.cymevo.database.DBHelper;
import ru.cymevo.database.DbDataHelper;
import ru.cymevo.database.DbPostsHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.ApplicationPostApi;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.BottomBarHideScrollListener;
import ru.cymevo.utils.DataReplicationHelper;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.EndlessScrollListener;
import ru.beldelix.KeyboardHelper;

public class PostsFragment extends SearchableListFragment implements SwipeRefreshLayout.OnRefreshListener, EndlessScrollListener.EndlessListener, PostsAdapter.IOnClickListener, AdapterView.OnItemClickListener {
    public static final String NAME = "PostsFragment";

    protected ListView listView;
    /**
     * Database page task still running, if any; while it is unfinished, loadDataFromDb drops new
     * requests instead of queuing them.
     */
    private AsyncTask<Void, Void, ArrayList<Post>> m_scrollTask;
    /**
     * Server sync task still running, if any; it guards loadDataFromServer the same way
     * m_scrollTask guards loadDataFromDb.
     */
    private AsyncTask<Void, Void, ArrayList<Post>> m_updateTask;
    private EndlessScrollListener endLessScrollListener;
    /**
     * Last row the database query returned, taken before the page is re-sorted by publish time. It
     * is the anchor for the next page, so paging follows the query's order and not the displayed
     * order.
     */
    Post _lastPost;
    /**
     * True once a database page came back shorter than the page size. Together with serverLoaded
     * it makes loadData stop scrolling loads.
     */
    boolean dbLoaded;
    /**
     * Set on a worker thread only when a server sync finishes without being cancelled. onRefresh
     * clears it, so the next database pass syncs again.
     */
    boolean serverLoaded;

    private SwipeRefreshLayout swipeRefreshLayout;
    private CharSequence title;

    /**
     * Set by setPostChanged; the list is redrawn once when the fragment comes back from the back
     * stack.
     */
    private boolean updateAfterReturn;
    /**
     * Post and time of the last accepted like tap. Both are used to drop a repeated tap on the
     * same post within one second; the post is also the one re-applied by a load that overlapped a
     * like.
     */
    private Post lastLikePost;
    private long lastLikePostTime;
    /**
     * Raised by each like count stored. A load that ends after a like stored one shows that
     * like's count, since its rows may have been read before it.
     */
    private volatile int storedLikes;
    /**
     * Pending share request read by onActivityResult; it is cleared after every share result.
     */
    ShareSendData shareSendData;

    private EntityComment openComment;
    private Post openPost;
    boolean onlyMyPosts;

    public PostsFragment() {
        hasOptionsMenu();
    }

    @Override
    public CharSequence getTitle() {
        // The title is built once and cached. Fragment.getText needs the fragment attached, so an
        // unattached fragment reads the string through the application context.
        if (title == null) {
            if (isAdded())
                title = getText(R.string.menu_item_posts);
            else
                title = GlobalContext.getApplication().getText(R.string.menu_item_posts);
        }
        return title;
    }

    public void setOpenPost(Post post, EntityComment comment) {
        openPost = post;
        openComment = comment;
    }

    public void setPostChanged(Post category) {
        // Only the flag is recorded; the argument is not used.
        updateAfterReturn = true;
    }

    @Override
    public void onFragmentRestoredFromBackStack() {
        // The flag is cleared before redrawing, so one change causes one redraw.
        if (updateAfterReturn) {
            updateAfterReturn = false;
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.posts, container, false);

        // The refresh layout calls onRefresh on a pull-down gesture, which reloads from the first
        // page.
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color1, R.color.swipe_color2, R.color.swipe_color3, R.color.swipe_color4);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = (ListView) swipeRefreshLayout.findViewById(R.id.list);

        initListView(inflater);


        initSearchPanel(v.findViewById(R.id.search_panel));
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item counts as handled even when there is no activity or container, so it never
        // falls through to the superclass.
        if (R.id.action_add == item.getItemId()) {
            FragmentActivity activity = getActivity();
            if (activity == null)
                return true;

            int containerViewId = getContainerViewId();
            if (containerViewId == 0)
                return true;

            UserAuthorizationHelper.doActionWithRestoreAuthorization(activity, containerViewId, new UserAuthorizationController.AuthorizationCompleteListener() {
                @Override
                public void onAuthorizationComplete(SocialNetworkAuthData authData, Throwable error) {
                    // A null result means authorization failed or was dropped, and no add screen
                    // is opened.
                    if (authData == null)
                        return;

                    AddPostFragment f = new AddPostFragment();
                    f.setData(getText(R.string.add_post_fragment_title));
                    // This fragment is the add screen's target, so that screen can report back to
                    // this list.
                    f.setTargetFragment(PostsFragment.this, 0);
                    openDetailFragment(f, "AddPostFragment");
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must be called before the view is created, because initListView and every database query
     * read this flag.
     */
    public void setOnlyMyPosts() {
        onlyMyPosts = true;
    }

    protected void initListView(LayoutInflater inflater) {
        // The adapter starts from data already in memory. Later loads replace or extend it through
        // loadDataFromDb.
        _Application app = (_Application) inflater.getContext().getApplicationContext();
        RootData rootData = app._rootData;

        listView.setOnItemClickListener(this);

        ArrayList<Post> posts = null;

        // A "my posts" list reads its first 20 rows from the database on the calling thread. Other
        // lists reuse the application's shared post list, which mode 0 loads later replace.
        if (onlyMyPosts){
            DBHelper dbHelper = app.getDbHelper();
            posts = DbPostsHelper.get(dbHelper.getReadableDatabase(), 20, 0, onlyMyPosts,
                    new GenericCollectionAppendAdapter<Post, ArrayList<Post>>(new ArrayList<Post>()){
                        @Override
                        public void add(Post item) {
                            getCollection().add(item);
                        }
                    });
        }else {
            posts = rootData.posts;
        }

        if (posts == null)
            posts = new ArrayList<>();
        // The adapter gets an empty list rather than null when nothing is cached yet.
        adapter = new PostsAdapter(inflater, posts, rootData.postTags, this);
        listView.setAdapter(adapter);

        endLessScrollListener = new EndlessScrollListener(adapter, this);
        // The endless listener stays off until a load task turns it on in onPreExecute, so
        // scrolling cannot request a page before the first load.
        endLessScrollListener.setEnabled(false); // скрываем сразу
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The endless listener is chained behind the bottom bar's scroll listener, so one
            // scroll feeds both. If there is no activity or no such listener, endless paging is
            // never hooked up.
            BottomBarHideScrollListener scrll = activity.hideBottomBarOnScroll(listView);
            if (scrll != null)
                scrll.addScrollListener(endLessScrollListener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        beforeCreateOptionsMenu(menu);
        inflater.inflate(R.menu.talks, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRefresh() {
        // Both flags are cleared so the mode 0 pass reads the database from the top and then syncs
        // with the server again.
        serverLoaded = false;
        dbLoaded = false;
        loadDataFromDb(0, true);
    }

    /**
     * The swipe layout is read into a local once. Both helpers only change the spinner when its
     * state actually differs.
     */
    private void startSwipeRefreshing() {
        SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(true);
    }

    private void stopSwipeRefreshing() {
        SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected String getTrackerLabel() {
        return TrackerEventHelper.makeLabel("section", "applications_posts");
    }

    @Override
    public void loadData() {
        // Called by the endless listener near the list's end. Once both sources are exhausted, the
        // listener is switched off instead of loading.
        if (dbLoaded && serverLoaded) {
            endLessScrollListener.setEnabled(false);
            return;
        }

        PostsAdapter tagsAdapter = (PostsAdapter) adapter;
        // No page is appended while the adapter has a filter set.
        if (tagsAdapter != null && tagsAdapter.isFilterSet())
            return;

        // Mode 1 appends the next page after the current last post and may also sync newer rows
        // from the server.
        loadDataFromDb(1, true);
    }

    @Override
    public void onShareClick(final View view, final Post post, final PostsAdapter.IOnFinishListener onFinishListener) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        int containerViewId = getContainerViewId();
        if (containerViewId == 0)
            return;

        // The tap is tracked before authorization, so it is counted even when authorization or the
        // share request fails.
        TrackerEvent e = new TrackerEvent(TrackerHelper.getTracker(view),
                "pages", "button-click", "share", "applications_posts",
                TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf(post.id)), post.id
        );
        TrackerEventHelper.sendEventStatistics(e);

        final _Application app = (_Application) activity.getApplicationContext();

        UserAuthorizationHelper.doActionWithRestoreAuthorization(activity, containerViewId, new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(final SocialNetworkAuthData authData, Throwable error) {
                if (authData == null) {
                    showAuthorizationErrorDialog(error, R.string.s7, null);
                    return;
                }

                app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {
                    @Override
                    protected void onPreExecute() {
                        view.setEnabled(false);
                    }

                    @Override
                    protected HttpClient.Result doInBackground(Void... params) {
                        // The new count is sent as the current count plus one. The in-memory count
                        // rises only when both the server call and the database update succeed.
                        // For example, 7 shares become 8 only after both steps; otherwise it stays
                        // 7.
                        HttpClient.Result result = ApplicationPostApi.postPostShare(authData.userId, authData.apiAccessToken, post.id, post.sharedCount + 1);
                        if (result != null && result.rc == 0)
                            if (true == DbPostsHelper.setSharedCount(app.getDbHelper().getWritableDatabase(), post.id, post.sharedCount + 1))
                                post.sharedCount += 1;

                        return result;
                    }

                    @Override
                    protected void onPostExecute(HttpClient.Result result) {
                        // Success means a non-null result with rc 0; any other result is passed to
                        // the authorization error handler.
                        boolean success = result != null && result.rc == 0;
                        if (success) {
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            if (onFinishListener != null)
                                onFinishListener.onFinished(true);
                        } else {
                            UserAuthorizationHelper.processAuthorizationError(null, result, getActivity());
                            if (onFinishListener != null)
                                onFinishListener.onFinished(false);
                        }

                        // The system share of the link runs after the request whether it succeeded
                        // or not.
                        ShareHelper.shareLink(activity, null, post);

                        // The button was disabled in onPreExecute so repeated taps cannot send a
                        // second request while one is in flight.
                        view.setEnabled(true);
                    }
                }, new Void[0]);
            }
        });
    }

    /**
     * Chooses likePostWithToggle over likePostOld in onLikeClick; as set here it is true.
     */
    private boolean USE_TOGGLE = true;

    @Override
    public void onLikeClick(final View view, final Post post, final PostsAdapter.IOnFinishListener onFinishListener) {
        if (USE_TOGGLE){
            likePostWithToggle(view, post, onFinishListener);
        } else
            likePostOld(view, post, onFinishListener);
    }

    private void likePostOld(final View view, final Post post, final PostsAdapter.IOnFinishListener onFinishListener) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        if (post == null)
            return;

        long now = System.currentTimeMillis();
        // A second tap on the same post within one second is ignored. For example, taps at 5000 ms
        // and 5600 ms on post 12 differ by 600 ms, so the second returns here. A tap on another
        // post always passes.
        if (now - lastLikePostTime < 1000 && lastLikePost != null && lastLikePost.id == post.id)
            return;

        int containerViewId = getContainerViewId();
        if (containerViewId == 0)
            return;

        // The tap time and post are recorded before authorization runs, so the one-second window
        // starts from the accepted tap.
        lastLikePostTime = now;
        lastLikePost = post;
        final _Application app = (_Application) activity.getApplicationContext();

        UserAuthorizationHelper.doActionWithRestoreAuthorization(activity, containerViewId, new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(final SocialNetworkAuthData authData, Throwable error) {
                if (authData == null) {
                    showAuthorizationErrorDialog(error, R.string.social_network_auth_error, null);
                    return;
                }

                app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {
                    @Override
                    protected void onPreExecute() {
                        view.setEnabled(false);
                    }

                    @Override
                    protected HttpClient.Result doInBackground(Void... params) {
                        // The vote is sent as a like. The count goes up by one locally only after
                        // the server returns rc 0 and the database row is updated.
                        HttpClient.Result result = ApplicationPostApi.postPostVote(authData.userId, authData.apiAccessToken, post.id, true);
                        if (result != null && result.rc == 0)
                            if (true == DbPostsHelper.setPostLikeCount(app.getDbHelper().getWritableDatabase(), post.id, post.likeCount + 1))
                                post.likeCount += 1;

                        return result;
                    }

                    @Override
                    protected void onPostExecute(HttpClient.Result result) {
                        if (result != null && result.rc == 0){
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            if (onFinishListener != null)
                                onFinishListener.onFinished(true);
                        } else {
                            // A missing result is treated as status -1. Status 400 is shown as an
                            // already-liked notice; other failures go to the authorization error
                            // handler.
                            int statusCode = result != null ? result.getStatus() : -1;
                            if (400 == statusCode){
                                showInfoToast(R.string.duplicate_post_like, true);
                            }
                            else
                                UserAuthorizationHelper.processAuthorizationError(null, result, getActivity());
                            if (onFinishListener != null)
                                onFinishListener.onFinished(false);
                        }
                        view.setEnabled(true);
                    }
                }, new Void[0]);
            }
        });
    }

    /**
     * Gives the row that stands for the liked post now its like count.
     */
    private void showLikeCount(Post liked) {
        // Matching is by id, because a load may have replaced the row object that was tapped with
        // a new one for the same post.
        for (Post shown : ((PostsAdapter) adapter).getPosts()) {
            if (shown.id == liked.id)
                shown.likeCount = liked.likeCount;
        }
    }

    @Override
    public boolean onBackPressed() {
        PostsAdapter postsAdapter = (PostsAdapter) adapter;
        // Back is consumed only to leave tag filtering. Any other state returns false, so the
        // press is handled elsewhere.
        if (postsAdapter != null && (PostsAdapter.FILTER_MODE_BY_TAGS == postsAdapter.getFilterMode())) {
            postsAdapter.filterByDefault("");
            return true;
        }
        return false;
    }

    @Override
    public void onTagClick(View view, Tag tag) {
        if (getActivity() == null)
            return;

        PostsAdapter tagsAdapter = (PostsAdapter) adapter;
        Tag current = tagsAdapter.getCurrentFilterTag();
        // Tags are compared by reference. Tapping the tag that is already the filter clears it;
        // tapping any other tag filters by that tag.
        if (tag == current)
            tagsAdapter.filterByDefault("");
        else
            tagsAdapter.filterByTags(tag.name, tag);
    }

    @Override
    public void onImageClick(View view, Post post) {
        onTextClick(view, post);
    }

    @Override
    public void onTextClick(View view, Post post) {
        _openComments(post, null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The keyboard is hidden first, since the search panel may have left it open before the
        // comments screen opens.
        KeyboardHelper.hideSoftKeyboard(getActivity());

        PostsAdapter a = (PostsAdapter) adapterView.getAdapter();
        Post post = a.getPostItem(i);
        if (post != null)
            _openComments(post, null);
    }

    void _openComments(Post post, EntityComment comment) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;

        final CommentsFragment f = new CommentsFragment();
        // An unread post is marked read in memory, in the database and in the shared unread
        // counter before its comments open. For example, a counter of 3 drops to 2 and the badge
        // shows 2.
        if (post.unread){
            post.unread = false;
            adapter.notifyDataSetChanged();

            _Application app = (_Application) activity.getApplicationContext();
            DbPostsHelper.markAsRead(app.getDbHelper().getWritableDatabase(), post.id);

            app._rootData.unReadPostsCount--;
            activity.setUnreadPostsCount(app._rootData.unReadPostsCount);
        }
        // The adapter's text drawable cache is handed to the comments screen, together with this
        // fragment.
        f.setData(post, comment, ((PostsAdapter)adapter).getTextDrawableCache(), this);
        openDetailFragment(f, "CommentsFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each time the view is created, the list reloads, and a post requested through
        // setOpenPost has its comments opened.
        openComments();
    }

    public void openComments() {
        // The refresh runs in both branches. openPost is cleared after opening, so a later view
        // creation does not open the same comments again.
        if (openPost != null) {
            onRefresh();
            _openComments(openPost, openComment);
            openPost = null;
        } else {
            onRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only share results are handled here; every other request code goes to the superclass.
        if (ShareHelper.REQUEST_SHARE_RESULT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // An OK result reports the share to the server. Any other result only re-enables
                // the button, and a failure there is ignored.
                if (shareSendData != null)
                    onSharePost(shareSendData.authData, shareSendData.post, shareSendData.view);
            } else {
                if (shareSendData != null && shareSendData.view != null)
                    try {
                        shareSendData.view.setEnabled(true);
                    } catch (Throwable e) {
                    }
            }

            // The pending share is dropped after every share result, OK or not.
            shareSendData = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
    }

    private void onSharePost(final SocialNetworkAuthData authData, final Post post, final View view) {
        if (post == null)
            return;

        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        final _Application app = (_Application) activity.getApplicationContext();
        app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {
            @Override
            protected void onPreExecute() {
                view.setEnabled(false);
            }

            @Override
            protected HttpClient.Result doInBackground(Void... params) {
                // Same rule as onShareClick: the count rises by one only when the server and the
                // database update both succeed. No share link is opened from here.
                HttpClient.Result result = ApplicationPostApi.postPostShare(authData.userId, authData.apiAccessToken, post.id, post.sharedCount + 1);
                if (result != null && result.rc == 0)
                    if (true == DbPostsHelper.setSharedCount(app.getDbHelper().getWritableDatabase(), post.id, post.sharedCount + 1))
                        post.sharedCount += 1;
                return result;
            }

            @Override
            protected void onPostExecute(HttpClient.Result result) {
                boolean success = result != null && result.rc == 0;
                if (success) {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    UserAuthorizationHelper.processAuthorizationError(null, result, getActivity());

                // The button may be null here, and errors from re-enabling it are ignored.
                if (view != null)
                    try {
                        view.setEnabled(true);
                    } catch (Throwable e) {
                    }
            }
        }, new Void[0]);
    }

    /**
     * Holds the authorization, button and post of a share so onActivityResult can finish it after
     * the share screen returns.
     */
    private static final class ShareSendData {
        public ShareSendData(SocialNetworkAuthData authData, View view, Post post) {
            this.authData = authData;
            this.view = view;
            this.post = post;
        }

        public SocialNetworkAuthData authData;
        public Post post;
        public View view;
    }

    @Override
    public void onFilterSet(int filterMode) {
        if (PostsAdapter.FILTER_MODE_BY_TAGS == filterMode) {
            // The scroll to the top is posted to the list, so it runs after the adapter's new
            // filtered contents are applied. It only happens when at least one row is shown.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (listView.getAdapter().getCount() > 0)
                        listView.setSelection(0);
                }
            });
        }
    }

    @Override
    public void onLinkClick(View view, String text, String link) {
        MainActivity a = (MainActivity) getActivity();
        if (a != null) {
            // saveView is set before the URL is opened.
            saveView = true;
            a.openUrl(link, text, false);
        }
    }

    @Override
    public void onPhoneClick(View view, String phone) {
        MainActivity app = (MainActivity) getActivity();
        if (app != null)
            app.makePhoneCall(phone, true);
    }

    /**
     * Reads up to limit posts with an id bound of lastId and an optional text filter, and returns
     * a new list. Without an activity it returns an empty list.
     */
    public ArrayList<Post> loadDataFromDb(long lastId, String filter, int limit, boolean onlyMyPosts){
        Activity activity = getActivity();
        if (activity == null)
            return new ArrayList<>();

        _Application app = (_Application) activity.getApplicationContext();
        DBHelper dbHelper = app.getDbHelper();
        // A "my posts" query keeps rows whose user_id or base_user_id appears in social_net_auth;
        // otherwise no extra condition is passed.
        String cond = onlyMyPosts ?
                " user_id in (select user_id from social_net_auth) or base_user_id in (select base_user_id from social_net_auth) "
                : null;
        return DbPostsHelper.get1(dbHelper.getWritableDatabase(), "id", lastId, limit, filter, cond,
                new GenericCollectionAppendAdapter<Post, ArrayList<Post>>(new ArrayList<Post>()){
                    @Override
                    public void add(Post item) {
                        getCollection().add(item);
                    }
                });
    }

    /**
     * Mode 0 loads the first page and replaces the list; mode 1 loads the page after the last
     * shown post and appends it. When updateFromServer is true and the server is not yet synced,
     * one server pass follows.
     */
    private void loadDataFromDb(final int mode, final boolean updateFromServer) {
        final int pageSize = 40;

        if (m_scrollTask != null && AsyncTask.Status.FINISHED != m_scrollTask.getStatus())
            return;

        final _Application app = (_Application) GlobalContext.getApplication();
        final PostsAdapter listViewAdapter = ((PostsAdapter) adapter);
        // A non-zero mode on an empty adapter falls back to mode 0. For example, loadData's mode 1
        // with no posts shown becomes a first-page load, and the server pass that follows is a
        // full sync.
        boolean wrongMode = mode == 0 || listViewAdapter.getPostsCount() == 0;
        final int viewMode = wrongMode ? 0 : mode;
        final int count = viewMode == 0 ? 0 : listViewAdapter.getPostsCount();
        // The anchor is null on a first page. Otherwise the query's own last row (_lastPost) is
        // preferred over the adapter's last shown row.
        final Post lastPost = count == 0 ? null : _lastPost != null ? _lastPost : listViewAdapter.getPostItemInternal(viewMode < 0 ? 0 : count - 1);
        // With no anchor post, the maximum long is passed as the id bound.
        final long __lastId = lastPost != null ? lastPost.id : Long.MAX_VALUE;

        app.getAsyncTaskExecutor().execute(m_scrollTask = new AsyncTask<Void, Void, ArrayList<Post>>() {
            boolean replace;
            // Likes stored before the task is created are captured here. A different value in
            // onPostExecute means a like was saved while this page loaded.
            final int stored = storedLikes;

            @Override
            protected void onPreExecute() {
                // Marking the listener as loading and enabled during the read lets scrolling show
                // progress without starting another page.
                endLessScrollListener.setLoading(true);
                endLessScrollListener.setEnabled(true);
            }

            @Override
            protected ArrayList<Post> doInBackground(Void... params) {
                ArrayList<Post> posts = loadDataFromDb(__lastId, null, pageSize, onlyMyPosts);
                if (posts == null)
                    return posts;

                int postsCount = posts.size();
                if (postsCount == 0)
                    return posts;

                // _lastPost is taken before the sort, while the list is still in query order, and
                // is written from the worker thread.
                _lastPost = posts.get(postsCount - 1);
                Collections.sort(posts, new PostPublishedAtComparator());
                return posts;
            }

            @Override
            protected void onPostExecute(ArrayList<Post> posts) {
                stopSwipeRefreshing();

                // An empty page disables endless scrolling only when no server pass will follow.
                // If a sync is still due, the listener stays on so newly synced rows can be paged
                // in.
                if (posts == null || posts.isEmpty()) {
                    if (updateFromServer && !serverLoaded)
                        ;
                    else
                        endLessScrollListener.setEnabled(false);
                } else {
                    // A page shorter than 40 rows marks the database as exhausted. For example, 40
                    // rows leave dbLoaded false, and 39 rows set it.
                    if (posts.size() < pageSize)
                        dbLoaded = true;

                    // Replacing also stores the list as the application's shared posts, which
                    // initListView reuses for a new view. Appending inserts at the row count
                    // captured when the task started.
                    if (viewMode == 0 || replace) {
                        app._rootData.posts = posts;
                        listViewAdapter.setPosts(posts, false);
                        listViewAdapter.notifyDataSetChanged();
                    } else {
                        if (viewMode < 0) {
                            listViewAdapter.addPosts(0, posts, false);
                            listViewAdapter.notifyDataSetChanged();
                        } else {
                            listViewAdapter.addPosts(count, posts, false);
                            listViewAdapter.notifyDataSetChanged();
                        }
                    }
                    // Applies the newest liked post's count to its shown row. A row read before
                    // that like was saved would otherwise show the old count.
                    if (stored != storedLikes) {
                        showLikeCount(lastLikePost);
                        listViewAdapter.notifyDataSetChanged();
                    }
                    // After a server sync, the unread count is read again from the database and
                    // pushed to the shared data and the badge.
                    if (serverLoaded){
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null){
                            _Application app = (_Application) activity.getApplicationContext();
                            int unreadPostsCount = DbPostsHelper.getUnreadCount(app.getDbHelper().getReadableDatabase());
                            app._rootData.unReadPostsCount = unreadPostsCount;
                            activity.setUnreadPostsCount(unreadPostsCount);
                        }
                    }
                }
                endLessScrollListener.setLoading(false);
                stopSwipeRefreshing();

                // The server pass gets the same mode and anchor the database pass used. Its own
                // follow-up database pass passes false here, so the chain stops after one round
                // trip.
                if (true == updateFromServer && false == serverLoaded)
                    loadDataFromServer(viewMode, lastPost);

                // The task field is cleared last, after any server pass has been queued, so a new
                // database pass can start.
                m_scrollTask = null;
            }
        }, new Void[0]);
    }

    /**
     * Mode 0 fetches posts updated after the newest stored update time. Mode 1 fetches posts
     * created after the anchor post's creation time. Both store every page and then clear the
     * posts table through DbDataHelper.
     */
    void loadDataFromServer(final int mode, final Post lastPost) {
        if (m_updateTask != null && AsyncTask.Status.FINISHED != m_updateTask.getStatus())
            return;

        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        final _Application app = (_Application) activity.getApplicationContext();
        app.getAsyncTaskExecutor().execute(m_updateTask = new AsyncTask<Void, Void, ArrayList<Post>>() {
            boolean m_updateFromDb = false;
            // Server pages are 45 rows, and any page shorter than that ends the loop.
            int pageSize = 45;

            @Override
            protected void onPreExecute() {
                endLessScrollListener.setLoading(true);
                endLessScrollListener.setEnabled(true);
                startSwipeRefreshing();
            }

            @Override
            protected ArrayList<Post> doInBackground(Void... params) {
                DBHelper dbHelper = app.getDbHelper();
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                // Mode 0 writes each page without a transaction around the loop, unlike mode 1.
                if (mode == 0) {
                    try {
                        DataReplicationHelper.PagingContext pagingContext = new DataReplicationHelper.PagingContext(
                                DbDataHelper.getMaxUpdatedAt(database, DbPostsHelper.TABLE_NAME), 1, "gt:");

                        while (true) {
                            if (isCancelled())
                                break;
                            HttpClient.Result result = ApplicationPostApi.getPosts1("updated_at", pagingContext.condition, pagingContext.startWith, pageSize, pagingContext.page);

                            // parseData is cast to a post list; a null or empty page ends the
                            // loop.
                            ArrayList<Post> posts = (ArrayList<Post>) result.parseData;
                            if (posts == null || true == posts.isEmpty())
                                break;

                            // Marks that rows were written, so onPostExecute reloads the list from
                            // the database.
                            m_updateFromDb = true;
                            DbPostsHelper.insert(database, false, posts);

                            if (posts.size() < pageSize)
                                break;

                            // The last two rows' update times are handed to the paging context
                            // before the next request.
                            DataReplicationHelper.nextPage(posts.get(posts.size() - 2).updatedAt, posts.get(posts.size() - 1).updatedAt, pagingContext);
                        }
                        DbDataHelper.clearTable(database, null, DbPostsHelper.TABLE_NAME, false);

                        // A cancelled task leaves serverLoaded false, so a later database pass
                        // syncs again.
                        if (!isCancelled() )
                            serverLoaded = true;
                    } catch (Throwable e) {
                        throw e;
                    }
                }else if (1 == mode){
                    try {
                        DataReplicationHelper.PagingContext pagingContext = new DataReplicationHelper.PagingContext(
                                lastPost.createdAt / 1000, 1, "gt:");

                        // Every page insert and the table clear share one transaction.
                        // setTransactionSuccessful is reached only when they all finish without
                        // throwing.
                        database.beginTransaction();
                        while (true) {
                            if (isCancelled())
                                break;
                            HttpClient.Result result = ApplicationPostApi.getPosts1("created_at", pagingContext.condition, pagingContext.startWith, pageSize, pagingContext.page);

                            ArrayList<Post> posts = (ArrayList<Post>) result.parseData;
                            if (posts == null || true == posts.isEmpty())
                                break;

                            m_updateFromDb = true;
                            DbPostsHelper.insert(database, false, posts); // весь процесс в рамках транзакции

                            if (posts.size() < pageSize)
                                break;

                            DataReplicationHelper.nextPage(posts.get(posts.size() - 2).createdAt / 1000, posts.get(posts.size() - 1).createdAt / 1000, pagingContext);

                        }

                        DbDataHelper.clearTable(database, null, DbPostsHelper.TABLE_NAME, false);

                        if (!isCancelled() )
                            serverLoaded = true;

                        database.setTransactionSuccessful();
                    } finally {
                        // The transaction is ended in finally, so it is closed even when a request
                        // or insert throws.
                        DBHelper.endTransaction(database);
                    }
                }
                // The task returns no posts. The list is refilled only through the database pass
                // started in onPostExecute.
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<Post> posts) {
                // The task field is cleared first, so a server pass can be started again later.
                m_updateTask = null;

                stopSwipeRefreshing();
                endLessScrollListener.setLoading(false);
                if (true == m_updateFromDb) {
                    // dbLoaded is cleared because new rows were stored. The list is then read
                    // again in the same mode, with no further server pass.
                    dbLoaded = false; /* переоткрыть загрузку из БД */
                    endLessScrollListener.setEnabled(true);
                    loadDataFromDb(mode, false);
                }
            }
        }, new Void[0]);
    }

    /**
     * Applies the same one-second repeat-tap rule and authorization as likePostOld. The difference
     * is that the server returns the resulting like count, which is stored as given instead of
     * being raised by one.
     */
    protected void likePostWithToggle(final View view, final Post post, final PostsAdapter.IOnFinishListener onFinishListener) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        if (post == null)
            return;

        long now = System.currentTimeMillis();
        if (now - lastLikePostTime < 1000 && lastLikePost != null && lastLikePost.id == post.id)
            return;

        int containerViewId = getContainerViewId();
        if (containerViewId == 0)
            return;

        lastLikePostTime = now;
        lastLikePost = post;
        final _Application app = (_Application) activity.getApplicationContext();

        UserAuthorizationHelper.doActionWithRestoreAuthorization(activity, containerViewId, new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(final SocialNetworkAuthData authData, Throwable error) {
                if (authData == null) {
                    showAuthorizationErrorDialog(error, R.string.social_network_auth_error, null);
                    return;
                }

                app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {
                    @Override
                    protected void onPreExecute() {
                        view.setEnabled(false);
                    }

                    @Override
                    protected HttpClient.Result doInBackground(Void... params) {
                        // This vote call sends only the post id.
                        HttpClient.Result result = ApplicationPostApi.postPostVote(post.id);
                        if (result != null && result.rc == 0){
                            JSONObject json = (JSONObject) result.parseData;
                            if (json != null) {
                                // -1 marks a missing like_count. In that case neither the post,
                                // the database nor storedLikes changes.
                                int likeCount = json.optInt("like_count", -1);
                                if (likeCount != -1) {
                                    post.likeCount = likeCount;
                                    DbPostsHelper.setPostLikeCount(app.getDbHelper().getWritableDatabase(), post.id, post.likeCount);
                                    // Raised after the database write, so a database page task
                                    // started before this point sees a changed value and
                                    // re-applies this post's count.
                                    storedLikes++;
                                }
                            }
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(HttpClient.Result result) {
                        if (result != null && result.rc == 0){
                            if (adapter != null) {
                                // a load may have put a new row for the post in since the tap
                                showLikeCount(post);
                                adapter.notifyDataSetChanged();
                            }
                            if (onFinishListener != null)
                                onFinishListener.onFinished(true);
                        } else {
                            // Failure handling matches likePostOld: status 400 shows the
                            // duplicate-like notice, and anything else goes to the authorization
                            // error handler.
                            int statusCode = result != null ? result.getStatus() : -1;
                            if (400 == statusCode){
                                showInfoToast(R.string.duplicate_post_like, true);
                            }
                            else
                                UserAuthorizationHelper.processAuthorizationError(null, result, getActivity());
                            if (onFinishListener != null)
                                onFinishListener.onFinished(false);
                        }
                        // The like button was disabled in onPreExecute and is re-enabled here
                        // after success or failure.
                        view.setEnabled(true);
                    }
                }, new Void[0]);
            }
        });
    }
}
