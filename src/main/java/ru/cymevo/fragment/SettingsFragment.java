/*
 * Shows the signed-in user's profile screen: an avatar, up to three parts of the user name and a
 * list of rows that open the user's own discussions, comments and reviews. Name and picture come
 * from GlobalContext's social-network auth data when the view is built. Tapping edit_avatar opens
 * a popup whose items depend on avatarUrl, and the chosen item goes through onMenuItemClick to
 * delete or upload the avatar. Both actions first restore authorization, then call the profile API
 * on the application's executor and commit the changed auth data in the background. Back on the UI
 * thread they update avatarView, avatarUrl and the MainActivity's user picture, or show an error.
 * avatarUrl is the state shared by the popup and these callbacks.
 */
package ru.cymevo.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.UserProfileApi;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.SelectPictureHelper;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.Density;
import ru.beldelix.PopupMenuHelper;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    public static final String NAME = "SettingsFragment";

    /**
     * Set by setTitle and returned by getTitle.
     */
    private String title;

    private ImageView avatarView;
    /**
     * Starts as the auth data's picture URL and becomes "" after a delete or the returned URL
     * after an upload; null or empty means no avatar, which decides the popup's items.
     */
    private String    avatarUrl;

    public SettingsFragment() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    /**
     * List rows carry their string resource id as view id (see addListItem), so the cases mix
     * R.string ids with R.id.edit_avatar; any other id does nothing. The view is disabled only
     * while the handler runs, since each handler just starts an action and returns.
     */
    @Override
    public void onClick(View view) {
        view.setEnabled(false);
        int resId = view.getId();
        switch (resId) {
            case R.string.setting_my_comments:
                openMyСomments(view);
                break;

            case R.string.setting_my_subscriptions:
                openMySubscriptions(view);
                break;

            case R.string.setting_my_discussions:
                openMyDiscussions(view);
                break;

            case R.string.setting_my_reviews:
                openMyReviews(view);
                break;

            case R.id.edit_avatar:
                showEditAvatarMenu(view);
                break;
        }
        view.setEnabled(true);
    }

    @Nullable
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        // The cast assumes the host is MainActivity, whose bottom bar is tied to the scroll view
        // through the listener below.
        MainActivity mainActivity = (MainActivity) getActivity();
        BottomNavigationBar bottomBar = mainActivity.getBottomNavigationBar();

        final NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(R.id.scrollView);
        // Nested scrolling is turned off, so the bottom bar follows this view's own scroll changes
        // through the listener instead.
        scrollView.setNestedScrollingEnabled(false);
        scrollView.setOnScrollChangeListener(new BottomBarScrollNestedViewOnScrollChangeListener(bottomBar));

        View body = scrollView.findViewById(R.id.body);
        View contentRoot = mainActivity.getContentRoot();
        // The content root's height is read as it is now; before layout it is 0, giving a minimum
        // height of just 1.
        if (contentRoot != null) {
            body.setMinimumHeight(contentRoot.getHeight() + 1); // +1 - Hack чтобы NestedScrollView считал что скроллинг еще не дошел до низу и не показывал баттом бар
        }

        String userName   = null;
        String userpic    = null;
        // Without auth data both stay null: the avatar shows the letter N and no name fields are
        // filled.
        SocialNetworkAuthData socialNetAuthData = GlobalContext.getSocialNetAuthData();
        if (socialNetAuthData != null) {
            userName = socialNetAuthData.socialNetworkUserName;
            userpic = socialNetAuthData.userpicUrl;
        }

        avatarUrl = userpic;
        avatarView = (ImageView) body.findViewById(R.id.item_avatar);

        showAvatar(userName, avatarView, userpic);

        if (userName != null) {
            // Splits on runs of whitespace: "A B C D" gives four parts, count is min(4, 3) = 3, so
            // name1 to name3 show A, B and C and D is dropped. A leading space yields an empty
            // first part.
            String[] names = userName.split("\\s+");
            if (names != null && names.length != 0) {
                int[] textIds = {
                        R.id.name1,
                        R.id.name2,
                        R.id.name3
                };

                int count = Math.min(names.length, textIds.length);

                for (int i = 0; i < count; i++) {
                    TextView txt = (TextView) body.findViewById(textIds[i]);
                    txt.setText(names[i]);
                    txt.setVisibility(View.VISIBLE);
                }
            }
        }

        View editView = body.findViewById(R.id.edit_avatar);
        editView.setOnClickListener(this);

        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.list);
        initList(list);
        return rootView;
    }

    /**
     * Adds one row each for discussions, comments and reviews, using the same string id as title
     * and view id; all rows share one params object whose bottom margin comes from Density for the
     * value 2.
     */
    private void initList(LinearLayout list) {
        int[] tags = new int[] {
                R.string.setting_my_discussions,
                R.string.setting_my_comments,
                R.string.setting_my_reviews
        };

        Context context = list.getContext();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Density.getIntValue(context, 2);

        LayoutInflater inflater = LayoutInflater.from(context);

        for (int tag : tags) {
            addListItem(inflater, list, tag, tag, params);
        }
    }

    private void addListItem(LayoutInflater inflater, LinearLayout list, int tag, int title, ViewGroup.LayoutParams params) {
        // Inflated without a parent; its layout params come from addView below.
        View view = inflater.inflate(R.layout.settings_list_item, null);
        ((TextView) view.findViewById(R.id.item_title)).setText(title);
        // This id is what onClick switches on.
        view.setId(tag);
        view.setOnClickListener(this);
        list.addView(view, params);
    }

    /**
     * The placeholder is the user name's first character in upper case, or N when the name is null
     * or empty, drawn on a rectangle of the primary colour; "xyz" gives X. A non-empty userpic is
     * then loaded by ImageLoader into the same view, and resetViewBeforeLoading(false) keeps the
     * placeholder visible until the image arrives.
     */
    private void showAvatar(final String userName, final ImageView imgView, final String userpic) {
        char ch;
        if (userName == null || userName.length() == 0) {
            ch = 'N';
        } else {
            ch = userName.charAt(0);
            ch = Character.toUpperCase(ch);
        }

        int color = imgView.getResources().getColor(R.color.primary);
        TextDrawable defaultDrawable = TextDrawable.builder().buildRect(new String(new char[] {ch}), color);
        imgView.setImageDrawable(defaultDrawable);

        if ((userpic != null) && (userpic.length() != 0)) {
            Context context = imgView.getContext();
            _Application app = (_Application)context.getApplicationContext();
            ImageLoader imageLoader = app.getImageLoader();
            DisplayImageOptions.Builder builder = app.generateDefaultImageOptionsBuilder();
            builder.resetViewBeforeLoading(false);
            imageLoader.displayImage(userpic, imgView, builder.build());
        }
    }

    private void showEditAvatarMenu(View view) {
        final Menu menu;
        // The helper may return null, in which case no menu is shown.
        PopupMenu popupMenu = PopupMenuHelper.createPopupMenu(getActivity(), view, this, R.menu.settings_edit_avatar, false);
        if (null != popupMenu) {
            menu = popupMenu.getMenu();

            MenuItem menuItem = menu.findItem(R.id.settings_menu_delete_avatar);
            // With no avatar, delete and load-new are hidden and only load remains; with an
            // avatar, the delete title is drawn in a fixed colour and load is hidden. Each branch
            // checks findItem for null because a missing item is skipped.
            if (avatarUrl == null || avatarUrl.length() == 0) {
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
                menuItem = menu.findItem(R.id.settings_menu_load_new_avatar);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            } else {
                if (menuItem != null) {
                    SpannableString str = new SpannableString(menuItem.getTitle());
                    str.setSpan(new ForegroundColorSpan(0xFFD0021B), 0, str.length(), 0);
                    menuItem.setTitle(str);
                }
                menuItem = menu.findItem(R.id.settings_menu_load_avatar);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }

            popupMenu.show();
        }
    }

    /**
     * Both load items lead to the same upload; true marks the three handled ids, false passes any
     * other on.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.settings_menu_delete_avatar:
                onDeleteAvatar();
                return true;

            case R.id.settings_menu_load_avatar:
                onLoadAvatar();
                return true;

            case R.id.settings_menu_load_new_avatar:
                onLoadAvatar();
                return true;
        }

        return false;
    }

    private void onDeleteAvatar() {
        final FragmentActivity activity = getActivity();
        if (null != activity) {
            Context context = activity.getApplicationContext();
            final _Application app = (_Application) context;
            // The parent container's id of this fragment's view is passed along, so getView must
            // not be null here. Nothing happens when authorization ends without data.
            UserAuthorizationHelper.doActionWithRestoreAuthorization(activity, ((ViewGroup) getView().getParent()).getId(),
                    new UserAuthorizationController.AuthorizationCompleteListener() {
                        @Override
                        public void onAuthorizationComplete(final SocialNetworkAuthData data, Throwable rc) {
                            if (null != data) {
                                app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {
                                    @Override
                                    protected HttpClient.Result doInBackground(Void... voids) {
                                        // Runs off the UI thread; only when rc is 0 is the picture
                                        // URL cleared to "" and the auth data committed, so the
                                        // stored data changes before the screen does.
                                        HttpClient.Result rc = UserProfileApi.deleteAvatar(data.userId, data.apiAccessToken);
                                        if (null != rc && rc.rc == 0) {
                                            data.userpicUrl = "";
                                            UserAuthorizationHelper.commitUserAuthorization(data);
                                        }
                                        return rc;
                                    }

                                    @Override
                                    protected void onPostExecute(HttpClient.Result rc) {
                                        // On success avatarUrl becomes "", so the next popup
                                        // offers only load, and the view shows icon_login_big
                                        // instead of the letter placeholder. On a null result or a
                                        // non-zero code the result goes to the authorization
                                        // helper and an error toast follows.
                                        if (null != rc && rc.rc == 0) {
                                            avatarUrl = data.userpicUrl;
                                            Drawable avatar = app.getResources().getDrawable(R.drawable.icon_login_big);
                                            avatarView.setImageDrawable(avatar);
                                            if (activity instanceof MainActivity) {
                                                ((MainActivity)activity).setUserPic(data);
                                            }
                                        } else {
                                            UserAuthorizationHelper.processAuthorizationError(null, rc, SettingsFragment.this.getActivity());
                                            showErrorToast(R.string.change_avatar_error);
                                        }
                                    }
                                });
                            }
                        }
                    }
            );
        }
    }

    private void onLoadAvatar() {
        final FragmentActivity activity = getActivity();
        if (null != activity) {
            Context context = activity.getApplicationContext();
            final _Application app = (_Application) context;
            // The helper gets this fragment and a callback; selectImage at the end starts the
            // picking, and a null result means no picture was chosen, so nothing is uploaded.
            SelectPictureHelper selectPictureHelper = new SelectPictureHelper(this, null, new IResultCallback() {
                @Override
                public void onFinished(Result _result, Throwable error) {
                    final SelectPictureHelper.Result result = (SelectPictureHelper.Result) _result;

                    if (null == result) {
                        return;
                    }

                    // As with delete, authorization is restored first and the upload runs only
                    // when auth data comes back.
                    UserAuthorizationHelper.doActionWithRestoreAuthorization(activity, ((ViewGroup) getView().getParent()).getId(),
                            new UserAuthorizationController.AuthorizationCompleteListener() {
                                @Override
                                public void onAuthorizationComplete(final SocialNetworkAuthData data, Throwable rc) {
                                    if (null != data) {
                                        app.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, HttpClient.Result>() {
                                            @Override
                                            protected HttpClient.Result doInBackground(Void... voids) {
                                                // Success needs rc 0 and a parsed body; the new URL
                                                // is read from the JSON key "avatar", and if reading
                                                // it throws, userpicUrl keeps its old value while
                                                // the data is still committed.
                                                HttpClient.Result rc = UserProfileApi.postAvatar(new File[]{result.m_file}, data.userId, data.apiAccessToken);
                                                if (null != rc && rc.rc == 0 && rc.parseData != null) {
                                                    JSONObject json = (JSONObject) rc.parseData;
                                                    try {
                                                        data.userpicUrl = json.getString("avatar");
                                                    } catch (JSONException e) {
                                                        // Ignore
                                                    }
                                                    UserAuthorizationHelper.commitUserAuthorization(data);
                                                }
                                                return rc;
                                            }

                                            @Override
                                            protected void onPostExecute(HttpClient.Result rc) {
                                                // Uses the same test as the background step; on
                                                // success the picked local file is shown through
                                                // result.m_owner rather than loading the returned
                                                // URL.
                                                if (null != rc && rc.rc == 0 && rc.parseData != null) {
                                                    result.m_owner.showImage(result.m_file, avatarView);
                                                    avatarUrl = data.userpicUrl;
                                                    if (activity instanceof MainActivity) {
                                                        ((MainActivity)activity).setUserPic(data);
                                                    }
                                                } else {
                                                    UserAuthorizationHelper.processAuthorizationError(null, rc, SettingsFragment.this.getActivity());
                                                    showErrorToast(R.string.change_avatar_error);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                    );
                }
            });
            selectPictureHelper.selectImage(avatarView);
        }
    }

    /**
     * Opens a comments list limited to the user's own posts as a detail fragment.
     */
    private void openMyСomments(View view) {
        CommentsFragment fragment = new CommentsFragment();
        fragment.setOnlyMyPosts();
        openDetailFragment(fragment, "CommentsFragment");
    }

    /**
     * Opens ratings limited to the user's own, through openMasterFragment.
     */
    private void openMyReviews(View view) {
        RatingsFragment fragment = new RatingsFragment();
        fragment.setOnlyMyRatings();
        openMasterFragment(fragment, "PostsFragment");
    }

    private void openMySubscriptions(View view) {
        showInfoToast("openMySubscriptions", true);
    }

    /**
     * Opens posts limited to the user's own, through openMasterFragment.
     */
    private void openMyDiscussions(View view) {
        PostsFragment fragment = new PostsFragment();
        fragment.setOnlyMyPosts();
        openMasterFragment(fragment, "PostsFragment");
    }
}
