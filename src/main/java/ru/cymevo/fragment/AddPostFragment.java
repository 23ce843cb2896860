/*
 * Screen for composing a post from text, an optional single picture, an anonymity switch and tags
 * picked from a popup list filled from the local tag database. Picked tags live in a TagView, and
 * a TagAccessor reads their tag entities back so the popup adapter can leave out tags already
 * chosen. The OK menu action runs apply, which collects the inputs, shows progress, restores
 * authorization and then posts through an HTTP task on the application's executor. onGetData
 * checks the server reply, shows a toast and sends a tracker event, and the fragment then closes.
 * The lifecycle callbacks hide the target fragment's menu and the bottom bar while this screen is
 * shown.
 */
package ru.cymevo.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.OnTagDeleteListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import org.json.JSONObject;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbTagsHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.ApplicationPostApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.SelectPictureHelper;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.KeyboardHelper;

public class AddPostFragment extends BaseFragment {

    static public final String NAME = "AddPostFragment";
    protected ProgressBar progress;
    /**
     * Returned by getTitle; stays null until setData is called.
     */
    protected CharSequence title;
    protected View rootView;

    public AddPostFragment() {
        hasOptionsMenu();
    }

    @Override
    public CharSequence getTitle() {
        return this.title;
    }

    public void setData(CharSequence title) {
        this.title = title;
    }

    /// Tags AutoComplete adapter
    static class TalkTagAutoCompleteAdapter extends BaseAdapter implements Filterable {
        private final IEntityAccessor<ru.cymevo.data.Tag> m_tagAccesser;
        /**
         * Replaced as a whole by refreshData or by a non-empty filter result. It is filled in the
         * constructor, so getCount never sees null.
         */
        private ArrayList<ru.cymevo.data.Tag> m_results;
        private final Context m_context;

        public TalkTagAutoCompleteAdapter(final Context context, final IEntityAccessor<ru.cymevo.data.Tag> tagAccessor){
            m_context    = context;
            m_tagAccesser = tagAccessor;
            // m_tagAccesser must be assigned before this call, because findTags reads the selected
            // tags through it.
            m_results    = findTags(m_context);
        }

        /**
         * Called after a tag is added or deleted so the list again holds only unselected tags.
         */
        public void refreshData(){
            m_results= findTags(m_context);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return m_results.size();
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public ru.cymevo.data.Tag getItem(final int position) {
            return m_results.get(position);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View row = convertView;
            if (null == row) {
                // Inflates a row only when there is no recycled view to reuse.
                row = LayoutInflater.from(m_context).inflate(R.layout.one_line_find_results, parent, false);
            }
            final ru.cymevo.data.Tag t =  getItem(position);
            final TextView textTitle = (TextView) row.findViewById(R.id.one_line_find_results_line1);
            textTitle.setText(t.name);
            return row;
        }

        @Override
        public Filter getFilter() {
            // The constraint is ignored: every filtering pass returns the full list of unselected
            // tags from the database.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(final CharSequence constraint) {
                    final FilterResults filterResults = new FilterResults();
                    final ArrayList<ru.cymevo.data.Tag> tags = findTags(m_context);
                    filterResults.values = tags;
                    filterResults.count = tags.size();
                    return filterResults;
                }
                @Override
                protected void publishResults(final CharSequence contraint, final FilterResults results) {
                    // On an empty or null result, m_results keeps its previous list and the views
                    // are invalidated instead.
                    if (null!=results && results.count > 0) {

                        m_results = (ArrayList<ru.cymevo.data.Tag>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        /**
         * Loads every tag through DbTagsHelper into a fresh ArrayList, then strips the ones whose
         * id matches a tag already in the TagView.
         */
        private ArrayList<ru.cymevo.data.Tag> findTags(Context context){

            final _Application app = (_Application) context.getApplicationContext();

            final SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
            final ArrayList<ru.cymevo.data.Tag> tags = DbTagsHelper.getTags(0, db, app, new GenericCollectionAppendAdapter<ru.cymevo.data.Tag, ArrayList<ru.cymevo.data.Tag>>(new ArrayList<ru.cymevo.data.Tag>()) {

                @Override
                public void add(ru.cymevo.data.Tag tag) {
                    ((ArrayList) getCollection()).add(tag);
                }
            });

            final ru.cymevo.data.Tag[] entities = m_tagAccesser.getEntities();

            // drop tags that are already selected
            for(int i=0;i<entities.length;i++){
                for(int j=0;j<tags.size();j++){
                    // Matching is by id. Each match removes one entry, and j is stepped back so
                    // the element that shifts into slot j is checked too. For ids [5, 5, 7] with 5
                    // selected, index 0 is removed, j goes back to 0, and the second 5 is removed
                    // as well, leaving [7].
                    if( tags.get(j).id == entities[i].id){
                        tags.remove(j);
                        j--;
                    }
                }
            }
            return tags;
        }
    }


    /**
     * Lets the adapter get the selected entities without depending on TagView.
     */
    static interface IEntityAccessor<Entity> {

        public Entity[] getEntities();
    }


    /**
     * Reads the selected tag entities out of a TagView.
     */
    static class TagAccessor implements IEntityAccessor<ru.cymevo.data.Tag> {
        final View m_view;

        TagAccessor(final View view) {
            m_view = view;
        }

        @Override
        public ru.cymevo.data.Tag[] getEntities() {

            // The wrapped view must be a TagView, or this cast throws.
            final List<Tag> tags = ((TagView) m_view).getTags();
            // Two passes: the first counts the tags carrying user data and the second fills an
            // array of exactly that size. The hint tag has null user data and is skipped, so a
            // hint plus two picked tags gives an array of length 2.
            int count = 0;
            for (Tag t : tags) {
                if (t.userTag != null) {
                    ++count;
                }
            }
            final ru.cymevo.data.Tag[] ret = new ru.cymevo.data.Tag[count];
            int idx = 0;
            for (Tag t : tags) {
                if (t.userTag != null) {
                    ret[idx] = (ru.cymevo.data.Tag) t.userTag;
                    idx++;
                }
            }
            return ret;
        }

    }

    @Override
    public void onDetach(){
        // The keyboard is hidden before super.onDetach, while getActivity still returns the host.
        KeyboardHelper.hideSoftKeyboard(this.getActivity());
        super.onDetach();
    }

    @Nullable
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_post, container, false);
        progress = (ProgressBar) rootView.findViewById(android.R.id.progress);
        final TagView talkTags = (TagView) rootView.findViewById(R.id.add_talk_tags);
        final TalkTagAutoCompleteAdapter talkTagAutoCompleteAdapter = new TalkTagAutoCompleteAdapter(getContext(), new TagAccessor(talkTags));

        // Clears any tags left from an earlier view so the hint is not added twice.
        talkTags.removeAllTags();

        // The hint tag carries null user data, which is how TagAccessor and apply tell it apart
        // from picked tags.
        talkTags.addTag(new Tag(getContext().getText(R.string.add_talk_tags_hint).toString(), false, Color.parseColor("#88767676"), null));

        rootView.findViewById(R.id.add_talk_tags_group).setVisibility(View.VISIBLE);

        final ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity());
        // The popup is also stored as the TagView's view tag.
        talkTags.setTag( listPopupWindow); //set it to the TagView item
        listPopupWindow.setAdapter(talkTagAutoCompleteAdapter);
        listPopupWindow.setAnchorView(talkTags);
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                final ru.cymevo.data.Tag clickedTag =(ru.cymevo.data.Tag) parent.getItemAtPosition(position);
                // The data tag is kept as the TagView tag's user data. That is what TagAccessor
                // and apply later read.
                talkTags.addTag(new Tag(clickedTag.name,true, clickedTag));
                // Re-queries so the tag just picked disappears from the popup.
                talkTagAutoCompleteAdapter.refreshData();
                listPopupWindow.dismiss();

            }
        });
        talkTags.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Any touch on the tag area opens the popup.
                listPopupWindow.show();
                // Returning false lets the TagView still handle the touch itself, such as tag
                // clicks and deletes.
                return false;
            }
        });
        talkTags.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(final int i, final Tag tag) {
                listPopupWindow.show();
            }
        });

        talkTags.setOnTagDeleteListener(new OnTagDeleteListener() {
            @Override
            public void onTagDeleted(final int i, final Tag tag) {
                // A deleted tag becomes selectable again, so the popup list is rebuilt.
                talkTagAutoCompleteAdapter.refreshData();
            }
        });

        rootView.findViewById(R.id.add_image).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // apply later reads this ImageView's view tag as the File to upload.
                new SelectPictureHelper(AddPostFragment.this, (ImageView)rootView.findViewById(R.id.add_image)).selectImage(view);
            }
        });

        final EditText addTalkText = (EditText) rootView.findViewById(R.id.add_talk_text);
        // Focuses the post text and forces the soft keyboard open when focus is granted.
        if( true == addTalkText.requestFocus()) {

            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // hide menu, when show "upper then" fragment
        getTargetFragment().setMenuVisibility(false);
        super.onResume();
        final View view = getRootView();
        if(null!=view) {
            // The bottom bar is hidden after a 380 ms delay. The activity is re-checked because
            // the fragment may be detached by then.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final MainActivity activity = (MainActivity) getActivity();
                    if(activity!=null) {
                        activity.showBottomBar(false, false);
                    }
                }
            }, 380);
        }
    }

    @Override
    public void onStop() {
        // show menu, when show "previos" fragment
        getTargetFragment().setMenuVisibility(true);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        beforeCreateOptionsMenu(menu);
        inflater.inflate(R.menu.add_news, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the OK action is handled here; other items go to the superclass.
        if (R.id.action_ok == item.getItemId()) {
            apply();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void apply(){


        final String talkText = ((EditText) rootView.findViewById(R.id.add_talk_text)).getText().toString();
        // Empty text aborts with no message. Text made only of spaces is not empty, so it passes.
        if( true == talkText.isEmpty()){
            return;
        }

        final List<Tag> tags = ((TagView) rootView.findViewById(R.id.add_talk_tags)).getTags();

        // Same two-pass scheme as TagAccessor, but it collects ids. The hint tag, with null user
        // data, is left out.
        int tags_ids_cnt =0;
        for(final Tag t: tags){
            if(null != t.userTag ){
                tags_ids_cnt++;
            }
        }
        final Long [] tags_ids = new Long[tags_ids_cnt];
        int idx =0;
        for(final Tag t: tags){
            if(null != t.userTag ){
                tags_ids[idx] = ((ru.cymevo.data.Tag)t.userTag).id;
                ++idx;
            }
        }

        final boolean isAnonymous =((SwitchCompat) rootView.findViewById(R.id.add_talk_anonymous_switch)).isChecked();

        // Zero or one picture: the ImageView's view tag is used as the File when set.
        final File[] pictures =
            null != rootView.findViewById(R.id.add_image).getTag() ? new File[]{(File)rootView.findViewById(R.id.add_image).getTag()}: new File[0];

        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        if (null != progress) {
            progress.setVisibility(View.VISIBLE);
        }

        final _Application app = (_Application) activity.getApplicationContext();
        KeyboardHelper.hideSoftKeyboard(activity);

        // The authorization flow is given the id of the view that holds this fragment's view, so
        // getView must be non-null here.
        UserAuthorizationHelper.doActionWithRestoreAuthorization(
            getActivity(),((ViewGroup) getView().getParent()).getId(), new UserAuthorizationController.AuthorizationCompleteListener() {

            @Override
            public void onAuthorizationComplete( final SocialNetworkAuthData authData, final Throwable error) {
                // A null authData means authorization failed. The progress is hidden, the screen
                // closed and an error dialog shown with the same s7 string used for post failures.
                if( null != authData) {
                    // The functor ignores its argument, so the task runs with an empty parameter
                    // array.
                    app.getAsyncTaskExecutor().execute(new HttpRequestTask<Object>(
                            new HttpRequestTask.HttpFunctor<Object>() {
                                @Override
                                public HttpClient.Result invoke(final Object o) {
                                    return ApplicationPostApi.postPost(
                                            authData.userId,
                                            authData.apiAccessToken,
                                            talkText,
                                            isAnonymous,
                                            pictures,
                                            tags_ids
                                    );
                                }
                            }, new IResultCallback() {

                        @Override
                        public void onFinished(final IResultCallback.Result result, final Throwable error) {

                            // Progress is hidden on both success and error.
                            hideProgress();
                            if (null == error) {
                                // The screen closes after onGetData even when onGetData shows an
                                // error toast for a bad reply.
                                onGetData((HttpRequestTask.Result) result);
                                close();
                            } else {
                                // The HTTP result is passed along only when the task produced one.
                                UserAuthorizationHelper.processAuthorizationError(error, null != result ? ((HttpRequestTask.Result) result).httpResult : null, null, getActivity());
                            }
                        }
                    }), new String[]{});
                } else {
                    hideProgress();
                    close();
                    showAuthorizationErrorDialog(error, R.string.s7, null);
                }
            }
        });
    }

    private void onGetData( final HttpRequestTask.Result result){

        // A non-zero transport code or a missing parsed body is reported as the s7 error.
        if(null==result || result.httpResult.rc !=0 || null == result.httpResult.parseData){
            showErrorToast(R.string.s7, false);
            return;
        }

        final JSONObject root = (JSONObject)result.httpResult.parseData;

        // optInt gives 0 when "code" is absent, so a reply without a code counts as success.
        if( 0 != root.optInt("code")){
            showErrorToast(R.string.s7, false);
            return;
        }

        // The tracker event is sent only for a successful post.
        TrackerEventHelper.sendEventStatistics(new TrackerEvent(
                TrackerHelper.getTracker(getContext()), "app", "add", "section", "applications_posts"));


        final String message = root.optString("message");
        // optString gives an empty string for a missing key, so the s9 text is shown instead.
        if(null == message || 0== message.length()) {
            showInfoToast(R.string.s9, true);
        } else {
            showInfoToast(message, true);
        }
    }

    private void hideProgress() {
        if (null != progress) {
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isSupportsBottomBar() {
        // The bottom bar stays off while this screen is shown.
        return false;
    }
}
