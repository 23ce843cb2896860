/*
 * Lets the user give a whole-star rating, an optional note and an optional picture to one
 * organization or delivery organization, then posts it to the server. setData must run first:
 * createView and onAttach read the id and kind it stores. With a nonzero id, createView shows that
 * target read-only from the local database. With id 0, it offers an autocomplete search, and
 * picking a suggestion sets entityId. The rating bar and the search field both invalidate the
 * options menu, so onPrepareOptionsMenu can enable OK only when a rating and a target are set. OK
 * runs apply, then onApply, which restores authorization, sends a RatingRequest on the
 * application's executor, and on success shows a toast, sends a tracker event and calls close.
 */
package ru.cymevo.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Organization;
import ru.cymevo.data.RatingRequest;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbDeliveryOrganizationsHelper;
import ru.cymevo.database.DbOrganizationsHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.RatingApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.DelayAutoCompleteTextView;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.SelectPictureHelper;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.KeyboardHelper;

public class AddRatingFragment extends BaseFragment {

    public static final String NAME = "AddRatingFragment";

    protected CharSequence title;
    /**
     * Target id. 0 means no target is chosen yet: createView then builds the search field, and the
     * OK action stays disabled until a suggestion is picked.
     */
    protected long entityId;
    protected int entityType;
    /**
     * Sent as the "source" label of the tracker event after a successful submission.
     */
    protected String parentFragmentTag;

    /**
     * Whole stars taken from the rating bar. 0 means not rated yet and keeps OK disabled.
     */
    protected int ratingValue = 0;

    protected View rootView;
    protected ProgressBar progress;

    /**
     * Holds the menu last built in onCreateOptionsMenu.
     */
    protected Menu optionsMenu = null;

    public AddRatingFragment() {
        super();
        hasOptionsMenu();
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    /**
     * Must be called before the fragment is attached and its view created, because onAttach and
     * createView read entityType and entityId. Any kind other than the two checked below throws
     * before any field is set.
     */
    public void setData(CharSequence title, long entityId, int entityType, String parentFragmentTag) {
        // only organizations (0) and delivery organizations (16) can be rated
        if (EntityType.Organizations != entityType && EntityType.DeliveryOrganization != entityType)
            throw new RuntimeException("Unsupported entity, it's supports Organization rating only!");
        this.title = title;
        this.entityId = entityId;
        this.entityType = entityType;
        this.parentFragmentTag  = parentFragmentTag;
    }

    @Override
    public void onDetach() {
        KeyboardHelper.hideSoftKeyboard(this.getActivity());

        super.onDetach();
    }

    void setRating(float value)
    {
        // The cast truncates toward zero: 3.5 stars stores 3, and 0.5 stores 0, which keeps OK
        // disabled. The menu is then invalidated so onPrepareOptionsMenu re-checks the OK state.
        ratingValue = (int)value;
        getActivity().invalidateOptionsMenu();
    }

    @Nullable
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_rating, container, false);

        progress = (ProgressBar)rootView.findViewById(android.R.id.progress);

        SimpleRatingBar simpleRatingBar = (SimpleRatingBar)rootView.findViewById(R.id.add_rating_rating_rating);
        simpleRatingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final SimpleRatingBar simpleRatingBar, final float rating, final boolean fromUser) {
                // Only changes made by the user are taken; changes made in code do not touch
                // ratingValue.
                if (fromUser)
                    setRating(rating);
            }
        });

        final DelayAutoCompleteTextView targetEntityName = (DelayAutoCompleteTextView)rootView.findViewById(R.id.add_rating_rating_target_name);
        // Id 0 means the user must pick the target by name; otherwise the target is fixed and
        // shown read-only.
        if (0 == entityId)
        {
            targetEntityName.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    // Emptying the field drops the chosen target: entityId returns to 0 and the
                    // tag is cleared, so OK is disabled again. Editing text without emptying it
                    // keeps the earlier choice.
                    if (0 == targetEntityName.length()) {
                        entityId = 0;
                        targetEntityName.setTag(null);
                    }
                    getActivity().invalidateOptionsMenu();
                }
            });
            // Suggestions are requested only once three or more characters are typed.
            targetEntityName.setThreshold(3);

            // The adapter matches the target kind. For any other kind no adapter is set, though
            // setData already rejects other kinds.
            if (EntityType.Organizations == entityType)
                targetEntityName.setAdapter(new OrganizationAutoCompleteAdapter(targetEntityName.getContext()));
            else if (EntityType.DeliveryOrganization == entityType)
                targetEntityName.setAdapter(new DeliveryOrganizationAutoCompleteAdapter(targetEntityName.getContext()));
            // The adapter's getItemId returns only the list position, so the target id is read
            // from the clicked object itself. setText then fires afterTextChanged, which refreshes
            // the menu so OK can become enabled.
            targetEntityName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
                    Organization org = (Organization)adapterView.getItemAtPosition(pos);
                    entityId = org.id;
                    targetEntityName.setTag(org);
                    targetEntityName.setText(org.title);
                }
            });
        } else {
            // Fixed-target mode reads the target from the local database to show its title. An
            // unknown id throws instead of showing an empty form.
            _Application application = (_Application)getActivity().getApplication().getApplicationContext();
            if (EntityType.Organizations == entityType) {
                Organization org = DbOrganizationsHelper.getOrganizationById(application.getDbHelper().getReadableDatabase(), entityId);
                if (null == org)
                    throw new RuntimeException("Entity not found!");

                targetEntityName.setText(org.title);
                // No input type and no focus make the field read-only, so the fixed target cannot
                // be changed.
                targetEntityName.setInputType(InputType.TYPE_NULL);
                targetEntityName.setFocusable(false);
            } else if (EntityType.DeliveryOrganization == entityType) {
                DeliveryOrganization deliveryOrganization = DbDeliveryOrganizationsHelper.get(application.getDbHelper().getReadableDatabase(), entityId);
                if (null == deliveryOrganization)
                    throw new RuntimeException("Entity not found!");

                targetEntityName.setText(deliveryOrganization.title);
                targetEntityName.setInputType(InputType.TYPE_NULL);
                targetEntityName.setFocusable(false);
            }
        }

        rootView.findViewById(R.id.add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A new helper is made on each tap and given the preview image view. apply later
                // expects the chosen picture as a File in this view's tag.
                SelectPictureHelper sph = new SelectPictureHelper(AddRatingFragment.this, (ImageView) rootView.findViewById(R.id.add_image));
                sph.selectImage(view);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Hides the target fragment's menu items while this form is shown; onStop shows them
        // again. This requires a target fragment to have been set.
        getTargetFragment().setMenuVisibility(false);

        super.onResume();

        View v = getRootView();
        if (null != v) {
            // After 380 ms the bottom bar is hidden. The activity is fetched again inside the
            // runnable because the fragment may have been detached by then.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = (MainActivity) AddRatingFragment.this.getActivity();
                    if (null != activity)
                        activity.showBottomBar(false, false);
                }
            }, 380);
        }
    }

    @Override
    public void onStop() {
        getTargetFragment().setMenuVisibility(true);

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        beforeCreateOptionsMenu(menu);
        // Clearing first leaves only this form's actions in the menu.
        menu.clear();

        optionsMenu = menu;

        inflater.inflate(R.menu.add_rating, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (R.id.action_ok == item.getItemId()) {
            apply();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem okMenuitem = menu.findItem(R.id.action_ok);
        if (null == okMenuitem)
            return;

        // Both values must be nonzero. For example, rating 4 with entityId 0 (nothing picked yet)
        // leaves OK disabled.
        okMenuitem.setEnabled(0 != ratingValue && 0 != entityId);
    }



    @Override
    public boolean isSupportsBottomBar() {
        return false;
    }

    private EditText getEditText(int id) {
        return (EditText)rootView.findViewById(id);
    }

    /**
     * Collects the form: the image view's tag becomes a one-element file array, or null when no
     * picture was chosen; the note is taken as typed, possibly empty.
     */
    private void apply() {
        ImageView imageView = (ImageView)rootView.findViewById(R.id.add_image);
        File file = (File)imageView.getTag();
        File[] images = null;
        if (null != file)
            images = new File[] {file};
        onApply(ratingValue,
                getEditText(R.id.add_rating_rating_note).getText().toString(),
                images,
                entityId,
                entityType);
    }

    /**
     * Does nothing once the fragment is detached from its activity. Otherwise it shows progress
     * and hides the keyboard before the authorization step.
     */
    protected void onApply(final int rating, final String note, final File[] images, final long entityId, final int entityType) {
        final FragmentActivity activity = getActivity();

        if (null == activity)
            return;

        if (null != progress)
            progress.setVisibility(View.VISIBLE);

        final _Application app = (_Application)activity.getApplicationContext();

        KeyboardHelper.hideSoftKeyboard(activity);

        // The id of the view that holds this fragment is passed as the container for the
        // authorization flow.
        UserAuthorizationHelper.doActionWithRestoreAuthorization(getActivity(), ((ViewGroup) (this.getView().getParent())).getId(), new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(final SocialNetworkAuthData authData, final Throwable error) {
                // No auth data means authorization failed. The form is hidden and closed before
                // the error dialog appears, so the rating is not sent.
                if (null == authData) {
                    hideProgress();

                    close();

                    showAuthorizationErrorDialog(error, R.string.s7, null);

                } else {

                    // Runs in the background: the request carries the user id and is posted with
                    // the same user id and access token.
                    app.getAsyncTaskExecutor().execute(
                            new HttpRequestTask<RatingRequest>(
                                    new RatingRequest(rating, note, images, entityId, entityType, authData.userId),
                                    new HttpRequestTask.HttpFunctor<RatingRequest>() {
                                        @Override
                                        public HttpClient.Result invoke(RatingRequest arg) {
                                            return RatingApi.postRatingRequest(authData.userId, authData.apiAccessToken, arg);
                                        }
                                    },
                                    new IResultCallback() {
                                        @Override
                                        public void onFinished(IResultCallback.Result result, Throwable throwable) {
                                            hideProgress();

                                            HttpRequestTask.Result r = (HttpRequestTask.Result) result;

                                            // Any thrown error, missing result or nonzero rc
                                            // counts as failure. r is null whenever result is
                                            // null, hence the guarded null passed on. The form
                                            // stays open on failure.
                                            if (null != throwable || null == result || 0 != r.httpResult.rc) {
                                                UserAuthorizationHelper.processAuthorizationError(throwable, null != r ? r.httpResult : null, activity);
                                                return;
                                            }

                                            // The parsed reply is checked and reported by
                                            // onGetData; close runs whatever that check finds.
                                            onGetData((JSONObject) r.httpResult.parseData);

                                            close();
                                        }
                                    }),
                            new String[0]);

                }
            }
        });

    }

    private void hideProgress() {
        if (null != progress)
            progress.setVisibility(View.GONE);
    }

    private void onGetData(final JSONObject jsonObject) {
        // optInt yields 0 when "code" is absent, so a reply without a code counts as success. Only
        // a missing object or a nonzero code shows the error toast.
        if (null == jsonObject || 0 != jsonObject.optInt("code")) {
            showErrorToast(R.string.s7, false);
            return;
        }

        // The event is sent only for accepted ratings and names the parent screen as its source.
        TrackerEventHelper.sendEventStatistics(
                new TrackerEvent(
                        TrackerHelper.getTracker(rootView.getContext()),
                        "app",
                        "add", "section", "rating",
                        TrackerEventHelper.makeLabelParameter("source", parentFragmentTag)));

        showInfoToast(R.string.a89, true);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Delivery ratings ask the host activity to hide the order sum. This reads entityType, so
        // setData must already have been called.
        if (EntityType.DeliveryOrganization == entityType) {
            MainActivity mainActivity = (MainActivity) activity;
            if (null != mainActivity)
                mainActivity.hideOrderSum(true);
        }
    }

    /**
     * Supplies up to MAX_RESULTS organizations whose data matches the typed text, each shown in
     * two lines: title, then address.
     */
    public static final class OrganizationAutoCompleteAdapter extends BaseAdapter implements Filterable {

        private final Context mContext;
        private ArrayList<Organization> mResults;

        public OrganizationAutoCompleteAdapter(Context context) {
            mContext = context;
            mResults = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mResults.size();
        }

        @Override
        public Organization getItem(int pos) {
            return mResults.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convertViewSafe;
            // Reuses the recycled row when the list offers one and inflates a new row only
            // otherwise.
            if (null != convertView) {
                convertViewSafe = convertView;
            } else {
                convertViewSafe = LayoutInflater.from(mContext).inflate(R.layout.find_results, parent, false);
            }

            Organization org = getItem(position);

            TextView textView1 = (TextView) convertViewSafe.findViewById(R.id.find_results_line1);
            textView1.setText(org.title);

            TextView textView2 = (TextView) convertViewSafe.findViewById(R.id.find_results_line2);
            textView2.setText(org.address);

            return convertViewSafe;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        ArrayList<Organization> organizations = findOrganizations(mContext, constraint.toString());

                        // Assign the data to the FilterResults
                        filterResults.values = organizations;
                        filterResults.count = organizations.size();

                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread. When nothing matches, mResults keeps its last list
                    // and the view is only told the data is invalid.
                    if (results != null && results.count > 0) {
                        mResults = (ArrayList<Organization>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }};

            return filter;
        }

        private ArrayList<Organization> findOrganizations(Context context, String prefix) {

            _Application application = (_Application) context.getApplicationContext();

            // Queries the local database for the prefix, capped at MAX_RESULTS rows.
            return DbOrganizationsHelper.findOrganizations(application.getDbHelper().getReadableDatabase(), prefix, null, 0, MAX_RESULTS, 0, null, 0);
        }

        private static final int MAX_RESULTS = 5;
    }

    /**
     * Same suggestion flow as the organization adapter, but the list is filled through a
     * collection append adapter.
     */
    public static final class DeliveryOrganizationAutoCompleteAdapter extends BaseAdapter implements Filterable {

        private static final int MAX_RESULTS = 10;

        private final Context mContext;
        private ArrayList<DeliveryOrganization> mResults;

        public DeliveryOrganizationAutoCompleteAdapter(Context context) {
            mContext = context;
            mResults = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mResults.size();
        }

        @Override
        public DeliveryOrganization getItem(int pos) {
            return mResults.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convertViewSafe;
            if (null != convertView) {
                convertViewSafe = convertView;
            } else {
                convertViewSafe = LayoutInflater.from(mContext).inflate(R.layout.find_results, parent, false);
            }

            DeliveryOrganization org = getItem(position);

            TextView textView1 = (TextView) convertViewSafe.findViewById(R.id.find_results_line1);
            textView1.setText(org.title);

            TextView textView2 = (TextView) convertViewSafe.findViewById(R.id.find_results_line2);
            textView2.setText(org.address);

            return convertViewSafe;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        ArrayList<DeliveryOrganization> organizations = findOrganizations(mContext, constraint.toString());

                        // Assign the data to the FilterResults
                        filterResults.values = organizations;
                        filterResults.count = organizations.size();

                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.count > 0) {
                        mResults = (ArrayList<DeliveryOrganization>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }};

            return filter;
        }

        private ArrayList<DeliveryOrganization> findOrganizations(Context context, String prefix) {

            _Application application = (_Application) context.getApplicationContext();

            // Each row the query yields is appended to a fresh list, which is returned as the
            // suggestions.
            return DbDeliveryOrganizationsHelper.findOrganizations(application.getDbHelper().getReadableDatabase(), prefix, new GenericCollectionAppendAdapter<DeliveryOrganization, ArrayList<DeliveryOrganization>>(new ArrayList<DeliveryOrganization>()) {
                        @Override
                        public void add(final DeliveryOrganization deliveryOrganization) {
                            this.getCollection().add(deliveryOrganization);
                        }
                    }
            );
        }
    }

    /**
     * Fixed name for this form; subclasses can override it.
     */
    protected String getFormName() {
        return "AddRating150Form";
    }

}
