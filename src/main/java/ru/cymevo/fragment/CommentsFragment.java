/*
 * Shows the comments of one post, or in own-comments mode the signed-in user's comments, in a list
 * headed by the post, and lets the user reply to comments, like them and follow links. A refresh
 * first reads the newest page from the local database, then pages the post's comments from the
 * server into the database and rereads the rows the list shows; scrolling up loads older pages
 * from the database. Sending a comment waits for authorization, posts it, stores it locally and
 * appends it, and the storedComments counter makes any load that overlapped the send read again.
 * On detach the post's comments are marked read, and a changed comment count is written back and
 * passed to the posts fragment. setData and setOnlyMyPosts take effect only if called before the
 * view is built.
 */
package ru.cymevo.fragment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.adapter.CommentsAdapter;
import ru.cymevo.adapter.PostsAdapter;
import ru.cymevo.adapter.ViewObject;
import ru.cymevo.data.EntityComment;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Post;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.data.Tag;
import ru.cymevo.database.DbCommentsHelper;
import ru.cymevo.database.DbDataHelper;
import ru.cymevo.database.DbPostsHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.ApplicationPostApi;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.Density;
import ru.beldelix.EndlessScrollListener;
import ru.beldelix.KeyboardHelper;

public class CommentsFragment extends SearchableListFragment implements
        SwipeRefreshLayoutBottom.OnRefreshListener, EndlessScrollListener.EndlessListener, View.OnClickListener, CommentsAdapter.IOnClickListener,
        PostsAdapter.IOnClickListener {
    public static final String NAME = "CommentsFragment";

    /**
     * Only read by onLikeClick: true routes likes to likePostWithToggle, which takes the count
     * from the server reply; false routes them to likePostOld, which adds one locally.
     */
    private boolean USE_TOGGLE = true;

    //region data
    private SparseArray<TextDrawable> textDrawableCache;

    /**
     * The server load in flight. loadDataFromServer starts nothing while this is set and not
     * FINISHED, so at most one runs at a time; its onPostExecute sets it back to null.
     */
    private AsyncTask<Void, Void, ArrayList<EntityComment>> m_updateTask;
    /**
     * Raised by each comment stored by a send. A load that ends after a send stored one reads
     * again, since its rows and count may predate the comment.
     */
    private volatile int storedComments;
    ListView listView;

    EditText addCommentEditText;
    TextInputLayout addCommentEditTextContainer;
    ProgressBar progress;

    /**
     * Set by setOnlyMyPosts. It switches to the user's comments across posts: larger pages (300
     * from the database, 100 from the server), no endless scrolling and a single server request.
     */
    boolean onlyMyComments;

    /**
     * Shared by the loaders, the send task and onDetach. Its commentsCount is changed in place, by
     * a successful send and by a server reload, and onDetach writes it to the database.
     */
    Post post;

    /**
     * Zero means a new top-level comment. onSendClick sets it to the id of the comment being
     * replied to, and a successful send resets it to 0 while the fragment is visible.
     */
    long parentCommentId = 0;

    /**
     * Set whenever post.commentsCount changes. onDetach then stores the count and hands the post
     * to the posts fragment.
     */
    boolean postChanged;
    PostsAdapter postHeaderAdapter;

    /**
     * Receives share and like clicks on the post header; when null those clicks do nothing.
     */
    private PostsAdapter.IOnClickListener postsOnClickListener;
    //endregion

    //region [ Constructor ]
    public CommentsFragment() {
        hasOptionsMenu();
    }

    @Override
    public CharSequence getTitle() {
        return getText(R.string.comment_fragment_title);
    }
    //endregion

    //region [ Methods ]

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comments, container, false);
        swipeBottomRefreshLayout = (SwipeRefreshLayoutBottom) view.findViewById(R.id.swipe_refresh_layout);
        swipeBottomRefreshLayout.setColorSchemeResources(R.color.swipe_color1, R.color.swipe_color2, R.color.swipe_color3, R.color.swipe_color4);
        swipeBottomRefreshLayout.setOnRefreshListener(this);

        listView = (ListView) swipeBottomRefreshLayout.findViewById(R.id.list);

        // Must come after listView is assigned, because initListView adds the header and the
        // adapter to it.
        initListView(inflater);

        initSearchPanel(view.findViewById(R.id.search_panel));
        progress = (ProgressBar) view.findViewById(R.id.progress);

        initEditText(view);
        return view;
    }

    private boolean needRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False when saveView is set, as onLinkClick does before opening a URL; onViewCreated then
        // skips the automatic refresh and the list keeps its rows.
        needRefresh = !saveView;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (needRefresh) {
            onRefresh();
        }
        // Runs 200 ms later, after the first layout: hides the activity's bottom bar and scrolls
        // to the end of the list, where a sent comment is appended.
        view.postDelayed(new Runnable() {
            public void run() {
                showBottomBar(false);
                if (adapter != null) {
                    int count = adapter.getCount();
                    if (count > 0) {
                        listView.setSelection(count);
                    }
                }
            }
        }, 200);

        // bFirst belongs to the fragment instance, so the page-open event is sent once even if the
        // view is rebuilt; entity_id is "0" when no post is set.
        if (bFirst) {
            bFirst = false;

            long postId = post != null ? post.id : 0;

            TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(view), "pages", "open", "page", "applications_posts",
                    TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf(postId))));
        }
    }

    private boolean bFirst = true;

    public void setOnlyMyPosts() {
        onlyMyComments = true;
    }

    /**
     * openComment is the comment to scroll to after the first load that contains it;
     * handleOpenComment consumes it once. The drawable cache is passed on to CommentsAdapter.
     */
    public void setData(Post post, EntityComment inPost, SparseArray<TextDrawable> textDrawableCache,
                        PostsAdapter.IOnClickListener onClickListener) {
        this.post = post;
        this.openComment = inPost;
        this.postsOnClickListener = onClickListener;
        this.textDrawableCache = textDrawableCache;
    }

    protected void initListView(LayoutInflater inflater) {
        // The header goes in before setAdapter, because older ListView versions accept header
        // views only before an adapter is set.
        if (post != null) {
            initPostAdapter(inflater);
        }

        // Leaves adapter null: with no post and own-comments mode off there is nothing to list.
        if (post == null && !onlyMyComments) {
            return;
        }

        adapter = new CommentsAdapter(inflater, post, new ArrayList<>(), textDrawableCache, this);
        listView.setAdapter(adapter);

        endLessScrollListener = new EndlessScrollListener(adapter, this);
        endLessScrollListener.setMode(1);

        // In own-comments mode the listener is created but never attached, so scrolling does not
        // call loadData there.
        if (!onlyMyComments) {
            listView.setOnScrollListener(endLessScrollListener);
        }
    }

    /**
     * Renders the post as the single row of a nested ListView added as the list header. The
     * anonymous subclass hides the name, puts the author under the date and adds a spacer below
     * the row.
     */
    private void initPostAdapter(LayoutInflater inflater) {
        _Application application = (_Application) inflater.getContext().getApplicationContext();
        postHeaderAdapter = new PostsAdapter(inflater, new ArrayList<Post>(2), application.
                _rootData.postTags, this) {
            @Override
            protected void init() {
                // Keeps tagClickCallback null for the header row.
                tagClickCallback = null;
            }

            @Override
            protected View initObjectView(final PostObject objectData, ViewGroup parent) {
                View view = super.initObjectView(objectData, parent);
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.name.setVisibility(View.GONE);
                viewHolder.date.setTextColor(dateColor);
                viewHolder.date.setLineSpacing(Density.getIntValue(mContext, 3), 1);

                // A 10 dp strip in the main background color, 4 dp below the row holding the
                // comment-count icon, separates the post from the first comment.
                View spacer = new View(mContext);
                spacer.setBackgroundResource(R.color.background_main);
                RelativeLayout.LayoutParams spacerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        Density.getIntValue(mContext, 10));
                spacerParams.addRule(RelativeLayout.BELOW, ((View) viewHolder.icon_comments_count.getParent()).getId());
                spacerParams.topMargin = Density.getIntValue(mContext, 4);
                ((ViewGroup) view).addView(spacer, spacerParams);
                return view;
            }

            @Override
            protected void setPostText(final PostObject objectData, final Post post, TextView textView) {
                textView.setText(getText(post.postText, 0));
            }

            @Override
            protected void setObjectDate(final PostObject objectData, final Post post, View view, TextView textView) {
                // The author goes on a second line, as in "<formatted date>\nAuthor"; a null or
                // empty authorName leaves only the date.
                CharSequence date = dateFormatter.formatDateTime(post.createdAt);
                String authorName = post.authorName;
                if (authorName != null && authorName.length() != 0) {
                    date = date.toString() + "\n" + authorName;
                }
                textView.setText(date);
            }
        };

        // The header adapter gets one PostObject of type OBJECT_TYPE_OBJECT that wraps the current
        // post.
        ArrayList<ViewObject> objects = new ArrayList<ViewObject>(1);
        PostsAdapter.PostObject postObject = new PostsAdapter.PostObject();
        postObject.type = PostsAdapter.OBJECT_TYPE_OBJECT;
        postObject.post = post;
        objects.add(postObject);
        postHeaderAdapter.setData(objects);

        // Inflated with a null root because it becomes a header view rather than a child of a
        // container; divider height 0 removes the line under the single row.
        ListView subListView = (ListView) inflater.inflate(R.layout.posts_list_view, null, false);
        subListView.setDividerHeight(0);
        subListView.setAdapter(postHeaderAdapter);

        listView.setHeaderDividersEnabled(false);
        listView.addHeaderView(subListView);
    }

    private void initEditText(View view) {
        AppCompatEditText editText = (AppCompatEditText) view.findViewById(R.id.add_comment);
        // An empty state set matches every state, so the field's background tint is white whatever
        // its state.
        editText.setSupportBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.WHITE}));
        addCommentEditTextContainer = (TextInputLayout) view.findViewById(R.id.add_comment_container);
        addCommentEditText = editText;
        view.findViewById(R.id.icon_sent).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.icon_sent) {
            // sendText only starts the authorization step and returns, so the icon is enabled
            // again immediately; the progress bar shows that a send is pending.
            v.setEnabled(false);
            sendText();
            v.setEnabled(true);
        }
    }

    /**
     * Returns false with no side effects when the text is empty or there is no activity or
     * container id. Otherwise it clears the field, hides a reply hint, shows progress, authorizes
     * and posts the comment in the background, and returns true.
     */
    private boolean sendText() {
        Editable editable = addCommentEditText.getText();
        if (editable.length() == 0) {
            return false;
        }

        String text = editable.toString();

        if (true == text.isEmpty()) {
            return false;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        final int containerViewId = getContainerViewId();
        if (containerViewId == 0) {
            return false;
        }

        final _Application application = (_Application) activity.getApplicationContext();
        final String comment = text;
        // The field is cleared before the request; onPostExecute puts the text back if the send
        // fails.
        editable.clear();

        // The hint is kept only for a reply (parentCommentId > 0), so a failed reply can restore
        // it; for a top-level comment it is null.
        CharSequence oldHint = parentCommentId > 0 ? addCommentEditTextContainer.getHint() : null;
        final CharSequence hint = oldHint;

        if (parentCommentId > 0) {
            addCommentEditTextContainer.setHint(null);
            addCommentEditTextContainer.setHintEnabled(false);
        }

        KeyboardHelper.showSoftKeyboard(addCommentEditText);

        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        UserAuthorizationHelper.doActionWithRestoreAuthorization(activity, containerViewId,
                new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(
                    final SocialNetworkAuthData authData, Throwable error) {
                // A null authData means authorization failed; the progress bar is hidden and an
                // error dialog is shown instead of sending.
                if (authData == null) {
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }

                    showAuthorizationErrorDialog(error, R.string.s7, null);
                    return;
                }

                application.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {
                    // Set in doInBackground only on success and read in onPostExecute, which runs
                    // after it.
                    EntityComment entityComment;

                    @Override
                    protected HttpClient.Result doInBackground(Void... params) {
                        boolean anonymous = false;
                        // When the post is anonymous and the sender owns it (matched by userId or
                        // baseUserId), the comment is posted anonymously.
                        if (post.isAnonymous && CommentsAdapter.isOwnerComment(post, authData.userId, authData.baseUserId)) {
                            anonymous = true;
                        }

                        HttpClient.Result result = ApplicationPostApi.postPostComment(authData.userId,
                                authData.apiAccessToken, post.id, parentCommentId, comment, anonymous, null);

                        // rc 0 marks success; parseData then holds the created comment.
                        if (result != null && result.rc == 0) {
                            entityComment = (EntityComment) result.parseData;

                            // If the server left the author name empty, the signed-in account's
                            // social network name is used so the new row shows a name.
                            if (TextUtils.isEmpty(entityComment.authorName)) {
                                SocialNetworkAuthData socialNetAuthData = GlobalContext.getSocialNetAuthData();
                                if (socialNetAuthData != null) {
                                    entityComment.authorName = socialNetAuthData.socialNetworkUserName;
                                }
                            }

                            ArrayList<EntityComment> list = new ArrayList<>(1);
                            list.add(entityComment);

                            // Stores the comment and marks it read. commentsCount is raised in
                            // place, postChanged makes onDetach persist it, and raising
                            // storedComments makes overlapping loads restart and read the new row.
                            SQLiteDatabase database = application.getDbHelper().getWritableDatabase();
                            DbCommentsHelper.insert(database, true, list);
                            DbCommentsHelper.markAsRead(application.getDbHelper().getWritableDatabase(), entityComment.id);

                            post.commentsCount++;
                            postChanged = true;
                            storedComments++;
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(HttpClient.Result result) {
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }

                        // The list is updated only while the fragment is visible. On success the
                        // reply target is reset, the header count refreshed and the comment
                        // appended, then the view scrolls to the last row after 100 ms.
                        if (result != null && result.rc == 0) {
                            if (isVisible()) {
                                parentCommentId = 0;
                                if (postHeaderAdapter != null) {
                                    postHeaderAdapter.notifyDataSetChanged();
                                }
                                if (adapter != null) {
                                    ((CommentsAdapter) adapter).add(entityComment);
                                    adapter.notifyDataSetChanged();
                                    selectItemDelayed(adapter.getCount() - 1, 100);
                                }
                            }
                        } else {
                            // On failure the error goes to authorization handling and a toast. If
                            // the field still exists and the fragment is visible, the text comes
                            // back, and for a reply the saved hint too; parentCommentId is
                            // unchanged, so a retry still replies to the same comment.
                            UserAuthorizationHelper.processAuthorizationError(null, result, getActivity());
                            showErrorToast(R.string.add_comment_error);
                            if (addCommentEditText != null && isVisible()) {
                                if (parentCommentId > 0) {
                                    addCommentEditTextContainer.setHintEnabled(true);
                                    addCommentEditTextContainer.setHint(hint);
                                }

                                addCommentEditText.setText(comment);
                            }
                        }
                    }
                }, new Void[0]);
            }
        });
        return true;
    }

    /**
     * Shared by both like paths as a double-tap filter: a like on the same comment id within 1100
     * ms of the last is dropped. For taps at 5000 and 5800 ms the second is dropped (800 < 1100);
     * a tap at 6200 ms passes (1200). The time is recorded before authorization, so the filter
     * applies even if the request fails.
     */
    private EntityComment lastLikeComment;
    private long lastLikeCommentTime;

    private void startSwipeRefreshing() {
        if (swipeBottomRefreshLayout != null && !swipeBottomRefreshLayout.isRefreshing()) {
            swipeBottomRefreshLayout.setRefreshing(true);
        }
    }

    EntityComment openComment;

    /**
     * One-shot: openComment is cleared whether or not it is found. Only a position greater than 0
     * schedules a scroll and returns true; otherwise the caller's default scroll runs.
     */
    boolean handleOpenComment(CommentsAdapter adapter) {
        if (openComment != null) {
            int itemPosition = adapter.getItemPositionById(openComment.id);
            openComment = null;
            if (itemPosition > 0) {
                selectCommentByPosition(itemPosition);
                return true;
            }
        }

        return false;
    }

    private void stopSwipeRefreshing() {
        if (swipeBottomRefreshLayout != null && swipeBottomRefreshLayout.isRefreshing()) {
            swipeBottomRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean isSupportsBottomBar() {
        return false;
    }

    private String getHint(Post post, EntityComment commentData) {
        // isOwnerComment is a Boolean computed lazily and cached on the comment; null means not
        // yet computed.
        if (commentData.isOwnerComment == null) {
            commentData.isOwnerComment = CommentsAdapter.isOwnerComment(post, commentData);
        }

        // When the owner of an anonymous post replies without being anonymous, the hint shows the
        // post's author name; otherwise the comment's own author name.
        if (commentData.isOwnerComment.booleanValue() && post != null && post.isAnonymous && !commentData.isAnonymous) {
            return post.authorName;
        }

        return commentData.authorName;
    }

    @Override
    public void onSendClick(View view, Post post, int position, EntityComment commentData) {
        if (post == null || commentData == null) {
            return;
        }

        try {
            addCommentEditText.requestFocus();
            addCommentEditText.requestFocusFromTouch();
        } catch (Throwable e) {
        }

        KeyboardHelper.showSoftKeyboard(view);

        // The count includes the header row. The scroll target moves one row down unless it is the
        // last: with 10 rows, position 3 becomes 4 and position 9 stays 9.
        if (position < listView.getAdapter().getCount() - 1) {
            position++;
        }

        final int pos = position;
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(pos);
            }
        }, 500);

        parentCommentId = commentData.id;
        String hint = getHint(post, commentData);
        // An empty or null name leaves the current hint as it is, while parentCommentId still
        // changes.
        if (hint != null && hint.length() != 0) {
            addCommentEditTextContainer.setHintEnabled(true);
            addCommentEditTextContainer.setHint(hint);
        }
    }

    @Override
    public void onImageClick(View view, Post postData) {
        // A null post, or a null or empty image, opens nothing; otherwise an ImagePreview with the
        // image and the post text is opened as a detail fragment.
        String image = postData != null ? postData.image : null;
        if (image == null) {
            return;
        }

        if (image.length() == 0) {
            return;
        }

        ImagePreview imagePreview = new ImagePreview();
        imagePreview.setData(image, postData.postText);
        openDetailFragment(imagePreview, "ImagePreview");
    }

    @Override
    public void onShareClick(View view, Post post, PostsAdapter.IOnFinishListener listener) {
        if (postsOnClickListener != null) {
            // The header redraws only when the delegate reports success.
            postsOnClickListener.onShareClick(view, post, new PostsAdapter.IOnFinishListener() {
                @Override
                public void onFinished(boolean success) {
                    if (success && postHeaderAdapter != null) {
                        postHeaderAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onLikeClick(View view, final Post post, final PostsAdapter.IOnFinishListener listener) {
        if (postsOnClickListener != null) {
            postsOnClickListener.onLikeClick(view, post, new PostsAdapter.IOnFinishListener() {
                @Override
                public void onFinished(boolean success) {
                    if (success && postHeaderAdapter != null) {
                        postHeaderAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onUserNameClick(View view, Post post, EntityComment comment) {
        if (comment == null) {
            return;
        }

        // A top-level comment (parentCommentId 0) scrolls to position 0; a reply scrolls to the
        // position getItemPosition returns. Negative positions are ignored by
        // selectCommentByPosition.
        int position = 0L == comment.parentCommentId ? 0 : ((CommentsAdapter) adapter).getItemPosition(comment);
        selectCommentByPosition(position);
    }

    private void selectCommentByPosition(final int position) {
        if (position >= 0) {
            // Posted so the selection is applied after pending layout of the list.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(position);
                }
            });
        }
    }

    /**
     * Likes a comment with the user's credentials. On success the database gets likeCount + 1 and
     * the in-memory count is raised on the UI thread. A 400 reply shows the server's message,
     * other failures go to authorization handling, and the view stays disabled while the request
     * runs.
     */
    private void likePostOld(final View view, final Post post, final EntityComment commentData) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final int containerViewId = getContainerViewId();
        if (containerViewId == 0) {
            return;
        }

        // Filter for multiple touch.
        EntityComment tl_lastLikeComment = lastLikeComment;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastLikeCommentTime < 1100L && tl_lastLikeComment != null && tl_lastLikeComment.id == commentData.id) {
            return;
        }

        lastLikeCommentTime = currentTimeMillis;
        lastLikeComment = commentData;

        final _Application application = (_Application) activity.getApplicationContext();
        UserAuthorizationHelper.doActionWithRestoreAuthorization(activity, containerViewId,
                new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(
                    final SocialNetworkAuthData authData, Throwable error) {
                if (authData == null) {
                    showAuthorizationErrorDialog(error, R.string.social_network_auth, null);
                    return;
                }

                application.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {
                    @Override
                    protected void onPreExecute() {
                        view.setEnabled(false);
                    }

                    @Override
                    protected HttpClient.Result doInBackground(Void... params) {
                        HttpClient.Result result = ApplicationPostApi.postCommentLike(authData.userId,
                                authData.apiAccessToken, commentData.id);
                        if (result != null && result.rc == 0) {
                            // Computed from the in-memory count before onPostExecute raises it, so
                            // both end with the same number: 4 becomes 5 in the database and in
                            // memory.
                            DbPostsHelper.setCommentLikeCount(application.getDbHelper().getWritableDatabase(),
                                    commentData.id, commentData.likeCount + 1);
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(HttpClient.Result result) {
                        if (result != null && result.rc == 0) {
                            commentData.likeCount++;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // A missing result gives status -1, so it goes to authorization
                            // handling instead of the toast.
                            int status = result != null ? result.getStatus() : -1;
                            if (HttpURLConnection.HTTP_BAD_REQUEST == status) {
                                showInfoToast(getAddCommentErrorText(application, result), true);
                            } else {
                                UserAuthorizationHelper.processAuthorizationError(null, result, getActivity());
                            }
                        }

                        view.setEnabled(true);
                    }
                }, new Void[0]);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            // Removes every item already in the menu before the superclass adds its own.
            menu.clear();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Order of choice: a non-empty errorResult.message; else the first entry of
     * response.message.user_id in the raw body; else the add_comment_error string. For a body
     * {"response":{"message":{"user_id":["X"]}}} it returns "X". Any parse error falls through to
     * the default string.
     */
    private String getAddCommentErrorText(_Application application, HttpClient.Result result) {
        if (result != null) {
            if (result.errorResult != null) {
                String message = result.errorResult.message;
                if (message != null && message.length() != 0) {
                    return message;
                }
            }

            String data = result.httpResultData;
            if (data != null && data.length() > 0) {
                try {
                    JSONObject jo = new JSONObject(data);
                    JSONObject jo_response = jo.optJSONObject("response");
                    if (jo_response != null) {
                        JSONObject jo_message = jo_response.optJSONObject("message");
                        if (jo_message != null) {
                            JSONArray ja_user_id = jo_message.optJSONArray("user_id");
                            if (ja_user_id != null && ja_user_id.length() != 0) {
                                return ja_user_id.getString(0);
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }
        }

        return application.getString(R.string.add_comment_error);
    }

    @Override
    public void onLinkClick(View view, String innerText, String outerText) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // saveView is set before leaving, so onCreateView sees it and the list is not
            // refreshed on return.
            saveView = true;
            activity.openUrl(outerText, innerText, false);
        }
    }

    /**
     * Text and tag clicks do nothing here; init keeps tagClickCallback null for the header.
     */
    @Override
    public void onTextClick(View v, Post postData) {
    }

    @Override
    public void onTagClick(View v, Tag tag) {
    }

    @Override
    public void onPhoneClick(View view, String phone) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.makePhoneCall(phone, true);
        }
    }

    /**
     * The index is checked against the row count when the runnable runs, so an index past the end
     * is skipped.
     */
    void selectItem1(final int index) {
        if (listView != null) {
            listView.post(new Runnable() {
                public void run() {
                    if (index < listView.getCount()) {
                        listView.setSelection(index);
                    }
                }
            });
        }
    }

    /**
     * Like selectItem1 but after a delay. The bound is checked when it runs, so rows added during
     * the delay count.
     */
    void selectItemDelayed(final int index, int delay) {
        if (listView != null) {
            listView.postDelayed(new Runnable() {
                public void run() {
                    if (index < listView.getCount()) {
                        listView.setSelection(index);
                    }
                }
            }, delay);
        }
    }

    @Override
    protected String getTrackerLabel() {
        return null;
    }

    @Override
    public void onFilterSet(int filter) {
    }

    //region [ SwipeRefreshLayoutBottom.OnRefreshListener ]

    private SwipeRefreshLayoutBottom swipeBottomRefreshLayout;
    private EndlessScrollListener endLessScrollListener;
    /**
     * Both are reset by onRefresh. dbLoaded means no older local rows remain: the first database
     * page was short, or own-comments mode is on. serverLoaded means server paging finished
     * uncancelled. loadData stops endless scrolling only when both are true.
     */
    boolean dbLoaded;
    boolean serverLoaded;

    @Override
    public void onRefresh() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        serverLoaded = false;
        dbLoaded = false;

        final _Application app = (_Application) activity.getApplicationContext();

        startSwipeRefreshing();
        Log.d("5555", "5555 onRefresh()");

        app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, ArrayList<EntityComment>>() {
            // Set in doInBackground and read in onPostExecute to judge a short page: with a limit
            // of 30 and 12 rows returned, dbLoaded becomes true.
            int pageSize = 30;
            // Snapshot taken on the UI thread when the task is created; onPostExecute compares it
            // to detect a send that stored a comment during the read.
            final int stored = storedComments;

            @Override
            protected ArrayList<EntityComment> doInBackground(Void... params) {
                pageSize = onlyMyComments ? 300 : 30;
                // Long.MAX_VALUE as cursor starts from the newest rows. The adapter inserts each
                // row at index 0, so the list holds the rows in the reverse of the order the query
                // returns them.
                return DbCommentsHelper.get2(app.getDbHelper().getWritableDatabase(), onlyMyComments ? null : post.id,
                        EntityType.Post, pageSize, "id", Long.MAX_VALUE,
                        getDbSelectAddCondition(),
                        new GenericCollectionAppendAdapter<EntityComment, ArrayList<EntityComment>>(new ArrayList<EntityComment>()) {
                    @Override
                    public void add(EntityComment object) {
                        getCollection().add(0, object);
                    }
                });
            }

            @Override
            protected void onPostExecute(ArrayList<EntityComment> commentDataCollection) {
                stopSwipeRefreshing();
                // The result is dropped and the read restarts, because it may lack the stored
                // comment; onRefresh starts the spinner again.
                if (stored != storedComments) {
                    onRefresh();
                    return;
                }

                if (commentDataCollection == null) {
                    showErrorToast(R.string.get_data_error);
                    return;
                }

                if (commentDataCollection != null) {
                    if (onlyMyComments || commentDataCollection.size() < pageSize) {
                        dbLoaded = true;
                    }

                    // An empty result leaves the current rows; without an open comment to find,
                    // the view scrolls to the last row after 100 ms.
                    if (!commentDataCollection.isEmpty()) {
                        CommentsAdapter adapter = (CommentsAdapter) CommentsFragment.this.adapter;
                        adapter.setObjects(commentDataCollection);
                        if (!handleOpenComment(adapter)) {
                            selectItemDelayed(adapter.getCount() - 1, 100);
                        }
                    }
                }

                if (!onlyMyComments) {
                    endLessScrollListener.setEnabled(true);
                }

                // serverLoaded was reset at the start of the refresh, so this runs unless a server
                // load finished in the meantime.
                if (!serverLoaded) {
                    loadDataFromServer();
                }
            }
        }, new Void[0]);
    }

    /**
     * Extra SQL for own-comments mode: it matches rows whose user_id or base_user_id appears in
     * social_net_auth, and its leading AND joins the helper's other conditions. In post mode it is
     * null.
     */
    String getDbSelectAddCondition() {
        return onlyMyComments ? " AND (user_id in (select user_id from social_net_auth) or base_user_id"
                + " in (select base_user_id from social_net_auth)) " : null;
    }

    @Override
    public void loadData() {
        if (dbLoaded && serverLoaded) {
            endLessScrollListener.setEnabled(false);
            return;
        }

        if (onlyMyComments) {
            endLessScrollListener.setEnabled(false);
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final _Application app = (_Application) activity.getApplicationContext();
        final CommentsAdapter commentsAdapter = (CommentsAdapter) adapter;

        // The first row is the oldest shown, so its id is the cursor for older rows; with no rows
        // it starts from Long.MAX_VALUE.
        final long lastId = commentsAdapter.getDataCount() != 0 ? commentsAdapter.getItem(0).id : Long.MAX_VALUE;
        if (commentsAdapter.isFilterSet()) {
            return;
        }

        if (endLessScrollListener != null) {
            endLessScrollListener.setEnabled(true);
            endLessScrollListener.setLoading(true);
        }

        startSwipeRefreshing();

        app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, ArrayList<EntityComment>>() {
            @Override
            protected ArrayList<EntityComment> doInBackground(Void... params) {
                return DbCommentsHelper.get2(app.getDbHelper().getWritableDatabase(), onlyMyComments ? null : post.id,
                        EntityType.Post, 30, "id", lastId,
                        getDbSelectAddCondition(),
                        new GenericCollectionAppendAdapter<EntityComment, ArrayList<EntityComment>>(new ArrayList<EntityComment>()) {
                    @Override
                    public void add(EntityComment object) {
                        getCollection().add(0, object);
                    }
                });
            }

            @Override
            protected void onPostExecute(ArrayList<EntityComment> dbDataCollection) {
                stopSwipeRefreshing();

                if (dbDataCollection != null && !dbDataCollection.isEmpty()) {
                    endLessScrollListener.setEnabled(false); // чтобы не долбить еще.
                    // The listener is off while rows are inserted. With 30 rows prepended,
                    // selecting position 30 puts the view at the join between the new rows and the
                    // old ones instead of jumping to the top.
                    commentsAdapter.addObjects(0, dbDataCollection, false);
                    if (!handleOpenComment(commentsAdapter)) {
                        selectItemDelayed(dbDataCollection.size(), 10);
                    }
                    commentsAdapter.notifyDataSetChanged();
                    // Listening resumes after 300 ms, once the 10 ms selection above has run.
                    listView.postDelayed(new Runnable() {
                        public void run() {
                            endLessScrollListener.setLoading(false);
                            endLessScrollListener.setEnabled(true);
                        }
                    }, 300);
                } else {
                    // An empty or failed read turns endless scrolling off until a refresh turns it
                    // on again.
                    endLessScrollListener.setEnabled(false);
                    endLessScrollListener.setLoading(false);
                }
            }
        }, new Void[0]);
    }

    /**
     * Pages the post's comments from the server into the database, then builds the rows for the
     * list on the same background thread. The stored-comment check restarts it if a send
     * overlapped.
     */
    private void loadDataFromServer() {
        if (m_updateTask != null && AsyncTask.Status.FINISHED != m_updateTask.getStatus()) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Nothing to fetch without a post, except in own-comments mode.
        if (post == null && !onlyMyComments) {
            return;
        }

        final _Application app = (_Application) activity.getApplicationContext();
        final CommentsAdapter commentsAdapter = (CommentsAdapter) adapter;

        m_updateTask = new AsyncTask<Void, Void, ArrayList<EntityComment>>() {
            private int m_currentItemsCount = 0;
            // -1 means the count was not read; onPostExecute then leaves the header count alone.
            private int newCommentCount = -1;
            final int stored = storedComments;

            @Override
            protected ArrayList<EntityComment> doInBackground(Void... params) {
                try {
                    // Page through all comments on the server, storing each page in the database.
                    long lastCommentId = 0;
                    HttpClient.Result httpResult;

                    // lastCommentId starts at 0 and becomes the last row's id after each page is
                    // stored. With pages of 40, 40, 13 and then an empty one, four requests are
                    // made. Own-comments mode uses one request of 100.
                    while (!isCancelled()) {
                        httpResult = ApplicationPostApi.getPostComments(onlyMyComments ? 0 : post.id,
                                lastCommentId, "id", onlyMyComments, onlyMyComments ? "published" : "all",
                                !onlyMyComments, onlyMyComments ? 100 : 40, 0);

                        ArrayList<EntityComment> commentDataCollection = httpResult != null ?
                                (ArrayList<EntityComment>) httpResult.parseData : null;

                        // In own-comments mode the first page goes straight to the list without
                        // being stored; null signals failure.
                        if (onlyMyComments) {
                            return commentDataCollection;
                        }

                        if (commentDataCollection == null || true == commentDataCollection.isEmpty()) {
                            break; // список получен полностью, ошибка или пустой список.
                        }
                        // сохраняем полученные данные.
                        SQLiteDatabase database = app.getDbHelper().getWritableDatabase();
                        DbCommentsHelper.insert(database, true, commentDataCollection);
                        lastCommentId = commentDataCollection.get(commentDataCollection.size() - 1).id;
                    }

                    if (!isCancelled()) {
                        serverLoaded = true;
                    }

                    DbDataHelper.clearTable(app.getDbHelper().getWritableDatabase(), null, DbCommentsHelper.TABLE_NAME, false);
                    if (!isCancelled()) {
                        if (post != null && !onlyMyComments) {
                            // The published count read here is compared with the header's count in
                            // onPostExecute.
                            newCommentCount = DbCommentsHelper.getPublishedCount(app.getDbHelper().getReadableDatabase(), post.id);
                        }
                    }
                } finally {
                }

                m_currentItemsCount = commentsAdapter.getDataCount();

                // With an empty list it reads the newest 30 like onRefresh. Otherwise it rereads
                // with get1, limited to the number of rows shown and using the first shown id
                // minus one as cursor, and appends rows in the order returned, unlike the reads
                // that prepend.
                if (m_currentItemsCount == 0) {
                    return DbCommentsHelper.get2(app.getDbHelper().getWritableDatabase(), onlyMyComments ? null : post.id,
                            EntityType.Post, 30, "id", Long.MAX_VALUE,
                            getDbSelectAddCondition(),
                            new GenericCollectionAppendAdapter<EntityComment, ArrayList<EntityComment>>(new ArrayList<EntityComment>()) {
                        @Override
                        public void add(EntityComment object) {
                            getCollection().add(0, object);
                        }
                    });
                }

                long cursorId = commentsAdapter.isEmpty() ? 0 : commentsAdapter.getItem(0).id - 1;
                return DbCommentsHelper.get1(app.getDbHelper().getReadableDatabase(),
                        onlyMyComments ? null : post.id, EntityType.Post, m_currentItemsCount, "id", cursorId,
                        getDbSelectAddCondition(),
                        new GenericCollectionAppendAdapter<EntityComment, ArrayList<EntityComment>>(new ArrayList<EntityComment>()) {
                    @Override
                    public void add(EntityComment object) {
                        getCollection().add(object);
                    }
                });
            }

            @Override
            protected void onPostExecute(ArrayList<EntityComment> commentDataCollection) {
                // Cleared first so the restart below, or a later call, can start a new task.
                m_updateTask = null;
                if (stored != storedComments) {
                    loadDataFromServer();
                    return;
                }

                // In own-comments mode a non-empty result replaces the list; serverLoaded is set
                // even for an empty one but not for null.
                if (onlyMyComments) {
                    if (commentDataCollection != null) {
                        if (!commentDataCollection.isEmpty()) {
                            commentsAdapter.setObjects(commentDataCollection, true);
                        }

                        serverLoaded = true;
                    }

                    return;
                }

                // The list is replaced while endless scrolling is paused. It scrolls to the bottom
                // only on the first fill (m_currentItemsCount 0), so a reader's position is kept
                // otherwise. dbLoaded goes back to false so loadData can page older rows again.
                if (commentDataCollection != null && !commentDataCollection.isEmpty()) {
                    endLessScrollListener.setEnabled(false); // так чтобы не долбить еще.
                    endLessScrollListener.setLoading(true); // так чтобы не долбить еще.
                    commentsAdapter.setObjects(commentDataCollection, false);
                    if (m_currentItemsCount == 0) {
                        if (!handleOpenComment(commentsAdapter)) {
                            selectItemDelayed(commentsAdapter.getCount() - 1, 100);
                        }
                    }
                    commentsAdapter.notifyDataSetChanged();
                    endLessScrollListener.setLoading(false);
                    endLessScrollListener.setEnabled(true);
                    dbLoaded = false;
                }

                if (newCommentCount != -1) {
                    // Updates the header when the database count differs: a header showing 12 with
                    // 15 stored becomes 15, and postChanged makes onDetach persist it.
                    if (post != null && postHeaderAdapter != null && newCommentCount != post.commentsCount) {
                        postChanged = true;
                        post.commentsCount = newCommentCount;
                        postHeaderAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        app.getAsyncTaskExecutor().execute(m_updateTask, new Void[0]);
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();
        // Hidden on every resume as well as after view creation, since isSupportsBottomBar is
        // false.
        showBottomBar(false);
    }

    void showBottomBar(boolean show) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showBottomBar(show, false);
        }
    }

    @Override
    public void onDetach() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (post != null) {
                final _Application app = (_Application) activity.getApplicationContext();
                // The database work runs in the background and does not wait on the fragment: it
                // marks all of the post's comments read and stores the count only if it changed.
                app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        DbCommentsHelper.markAsReadByPost(app.getDbHelper().getWritableDatabase(), post.id);
                        if (postChanged) {
                            DbPostsHelper.setPostCommentsCount(app.getDbHelper().getWritableDatabase(), post.id, post.commentsCount);
                        }
                        return null;
                    }
                }, new Void[0]);
            }

            if (postChanged) {
                // The posts fragment is looked up by its tag and told which post changed; without
                // it nothing is passed on.
                PostsFragment fragment = (PostsFragment) activity.getSupportFragmentManager().findFragmentByTag("PostsFragment");
                if (fragment != null) {
                    fragment.setPostChanged(post);
                }
            }
        }

        // The keyboard opened for typing is hidden before the fragment leaves.
        KeyboardHelper.hideSoftKeyboard(listView);
        super.onDetach();
    }

    /**
     * Like likePostOld, but the server's reply carries the resulting like count, which replaces
     * the in-memory value and is stored in the database on the background thread. The adapter
     * redraws on success (rc 0); error handling matches likePostOld.
     */
    private void likePostWithToggle(final View view, final Post post, final EntityComment commentData) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final int containerViewId = getContainerViewId();
        if (containerViewId == 0) {
            return;
        }

        // Filter for multiple touch.
        EntityComment tl_lastLikeComment = lastLikeComment;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastLikeCommentTime < 1100L && tl_lastLikeComment != null && tl_lastLikeComment.id == commentData.id) {
            return;
        }

        lastLikeCommentTime = currentTimeMillis;
        lastLikeComment = commentData;

        final _Application application = (_Application) activity.getApplicationContext();
        UserAuthorizationHelper.doActionWithRestoreAuthorization(activity, containerViewId,
                new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(
                    final SocialNetworkAuthData authData, Throwable error) {
                if (authData == null) {
                    showAuthorizationErrorDialog(error, R.string.social_network_auth, null);
                    return;
                }

                application.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {
                    @Override
                    protected void onPreExecute() {
                        view.setEnabled(false);
                    }

                    @Override
                    protected HttpClient.Result doInBackground(Void... params) {
                        HttpClient.Result result = ApplicationPostApi.postCommentLike(commentData.id);
                        JSONObject jsonObject = result != null ? (JSONObject) result.parseData : null;
                        if (jsonObject != null) {
                            // For a reply {"like_count": 7} the count becomes 7; when the key is
                            // missing, -1 leaves the count and the database unchanged.
                            int commentLikeAfter = jsonObject.optInt("like_count", -1);
                            if (commentLikeAfter != -1) {
                                commentData.likeCount = commentLikeAfter;
                                DbPostsHelper.setCommentLikeCount(application.getDbHelper().getWritableDatabase(),
                                        commentData.id, commentData.likeCount);
                            }
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(HttpClient.Result result) {
                        if (result != null && result.rc == 0) {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            int status = result != null ? result.getStatus() : -1;
                            if (HttpURLConnection.HTTP_BAD_REQUEST == status) {
                                showInfoToast(getAddCommentErrorText(application, result), true);
                            } else {
                                UserAuthorizationHelper.processAuthorizationError(null, result, getActivity());
                            }
                        }

                        view.setEnabled(true);
                    }
                }, new Void[0]);
            }
        });
    }

    @Override
    public void onLikeClick(View view, Post post, EntityComment commentData) {
        // Both paths share the double-tap filter and the disabled state of the view.
        if (USE_TOGGLE) {
            likePostWithToggle(view, post, commentData);
        } else {
            likePostOld(view, post, commentData);
        }
    }

    //endregion
}
