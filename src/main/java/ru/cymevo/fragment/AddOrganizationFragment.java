/*
 * Builds a form for proposing a new organization: the user picks one top category from a dropdown,
 * adds subcategory tags from a popup list, and fills in the title, phones, images, site and
 * address. createView wires the dropdown and the subcategory TagView to two
 * CategoryAutoCompleteAdapter instances. These load categories from the local database and drop
 * the ones already chosen, which each reads through an ICategoryAccessor. The chosen top category
 * lives as a Category[] in the dropdown view's tag, and each chosen subcategory lives as a Tag
 * whose userTag is the Category. The OK menu action runs apply, which gathers the form and the
 * device location; onApply then restores authorization and posts an OrganizationRequest on a
 * background executor, and onGetData reports the server's answer.
 */
package ru.cymevo.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.ListPopupWindow;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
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
import ru.cymevo.data.Category;
import ru.cymevo.data.OrganizationRequest;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbCategoriesHelper;
import ru.cymevo.geo.LocationController;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.OrganizationApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.ImageControlHelper;
import ru.cymevo.utils.PhoneControlHelper;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.AccountUtils;
import ru.beldelix.KeyboardHelper;
import ru.beldelix.LocationHelper;

public class AddOrganizationFragment
        extends
        BaseFragment
{

    public final static String NAME = "AddOrganizationFragment150";

    /**
     * Returned by getTitle; set only through setData.
     */
    protected CharSequence title;
    /**
     * Found in the inflated layout; shown while the request runs and hidden by hideProgress, with
     * null checks in case the layout has no such view.
     */
    protected ProgressBar progress;
    /**
     * Starting category for preselection. With no parent it becomes the top category; otherwise
     * its parent becomes the top category and it becomes the first subcategory tag. createView
     * reads it once, so setData must run before the view is created.
     */
    protected Category parentCategory;
    protected View rootView;
    /**
     * Created in createView and read by apply; it holds the phone rows.
     */
    protected PhoneControlHelper phonesControl;
    /**
     * Created in createView and read by apply; it holds the image rows.
     */
    protected ImageControlHelper imagesControl;

    /**
     * Gives an adapter the categories already chosen in one view, so those can be removed from its
     * suggestion list.
     */
    interface ICategoryAccessor
    {
        Category[] getCategories();
    }

    public AddOrganizationFragment ()
    {
        hasOptionsMenu();
    }

    /**
     * Must be called before createView, since later changes to parentCategory no longer affect the
     * preselection.
     */
    public void setData (CharSequence aTitle, Category aParentCategory)
    {
        title = aTitle;
        parentCategory = aParentCategory;
    }

    @Override
    public void onDetach ()
    {
        // Hides the keyboard before calling super, while getActivity still returns the host
        // activity.
        KeyboardHelper.hideSoftKeyboard(getActivity());
        super.onDetach();
    }

    @Nullable
    @Override
    public View createView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.add_organization, container, false);
        progress = (ProgressBar) rootView.findViewById(android.R.id.progress);
        {
            // The subcategory TagView and its adapter are captured by the listeners below, so both
            // are created first. The adapter starts from the parent of parentCategory and queries
            // the database at once in its constructor.
            final TagView organizationSubcategoryName1 = (TagView)rootView.findViewById(R.id.add_organization_organization_subcategory1);
            final CategoryAutoCompleteAdapter organizationSubcategoryAdapter1 =
                    new CategoryAutoCompleteAdapter(
                            getContext(),
                            parentCategory != null ? parentCategory.parent : null,
                            new TagViewCategoryAccessor(organizationSubcategoryName1, 0));
            final AutoCompleteTextView organizationCategoryName = (AutoCompleteTextView) rootView.findViewById(R.id.add_organization_organization_category);
            organizationCategoryName.setInputType(0); // disable editor
            // A threshold of 0 lets the dropdown open with empty text, which matters because
            // typing is disabled.
            organizationCategoryName.setThreshold(0);
            organizationCategoryName.setTag(new Category[0]); // selected category

            // The tag set just above must already hold a Category[], because this adapter queries
            // in its constructor and CategoryAccessor casts the tag. The currently selected top
            // category is therefore left out of the list.
            organizationCategoryName.setAdapter(new CategoryAutoCompleteAdapter(
                    organizationCategoryName.getContext(),
                    null,
                    new CategoryAccessor(organizationCategoryName, 0)));

            // Toggles the dropdown on each click and tracks its own open state, since the view
            // offers no such flag here.
            final View.OnClickListener organizationCategoryNameOnClickListener = new View.OnClickListener()
            {
                public boolean isDropDownShowing = false;

                @Override
                public void onClick (View v)
                {
                    // Guards the direct call made from onItemClick below as well as normal clicks.
                    if (v == null)
                        return;

                    KeyboardHelper.hideSoftKeyboard(v);
                    final AutoCompleteTextView dropDownView = (AutoCompleteTextView) v;
                    if (!isDropDownShowing)
                        dropDownView.showDropDown();
                    else
                        dropDownView.dismissDropDown();
                    // XOR with true flips the flag, so the next click does the opposite.
                    isDropDownShowing ^= true;
                }
            };

            organizationCategoryName.setOnClickListener(organizationCategoryNameOnClickListener);
            organizationCategoryName.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick (AdapterView<?> parent, View view, int position, long id)
                {
                    // Stores the pick as a one-element array, which is the shape CategoryAccessor
                    // and apply expect. It then calls the toggle listener, whose flag is true
                    // after the opening click, so that call dismisses the list and resets the
                    // flag.
                    final Category category = (Category) parent.getItemAtPosition(position);
                    organizationCategoryName.setTag(new Category[]{category});
                    organizationCategoryName.setText(category.name);
                    organizationCategoryNameOnClickListener.onClick(organizationCategoryName);

                    final TagView organizationSubcategoryName1 = (TagView)rootView.findViewById(R.id.add_organization_organization_subcategory1);
                    final CategoryAutoCompleteAdapter organizationSubcategoryAdapter = organizationSubcategoryAdapter1;

                    // Any earlier subcategory tags belonged to the old top category, so they are
                    // cleared. A single hint tag with a null userTag replaces them; accessors and
                    // apply skip it because they count only tags that carry a Category.
                    organizationSubcategoryName1.removeAllTags();
                    organizationSubcategoryName1.addTag(new Tag(
                            getContext().getText(R.string.add_organization_organization_subcategory_hint).toString(),
                            false,
                            Color.parseColor("#88767676"),
                            null));
                    // Rebinding re-queries, so the popup now lists the children of the newly
                    // chosen category.
                    organizationSubcategoryAdapter.setParentCategory(category);
                    rootView.findViewById(R.id.add_organization_organization_subcategory_group).setVisibility(View.VISIBLE);
                }
            });

            {
                // The popup is anchored to the TagView and also stored in its tag. Being modal, it
                // takes touches until it is dismissed.
                final ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity());
                organizationSubcategoryName1.setTag(listPopupWindow);
                listPopupWindow.setAdapter(organizationSubcategoryAdapter1);
                listPopupWindow.setAnchorView(organizationSubcategoryName1);
                listPopupWindow.setModal(true);
                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick (AdapterView<?> parent, View view, int position, long id)
                    {
                        final Category category = (Category) parent.getItemAtPosition(position);
                        // The pick is added as a deletable tag carrying its Category. refreshData
                        // then re-queries so that category drops out of the popup.
                        organizationSubcategoryName1.addTag(new Tag(category.name, true, category));
                        organizationSubcategoryAdapter1.refreshData();
                        listPopupWindow.dismiss();
                    }
                });

                // Every touch event on the TagView calls show. Returning false leaves the event to
                // the TagView, so its tag clicks and deletes still fire.
                organizationSubcategoryName1.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch (View v, MotionEvent event)
                    {
                        listPopupWindow.show();
                        return false;
                    }
                });
                organizationSubcategoryName1.setOnTagClickListener(new OnTagClickListener()
                {
                    @Override
                    public void onTagClick (int position, Tag tag)
                    {
                        listPopupWindow.show();
                    }
                });
                // Re-querying after a delete puts the removed category back into the popup's list.
                organizationSubcategoryName1.setOnTagDeleteListener(new OnTagDeleteListener()
                {
                    @Override
                    public void onTagDeleted (int position, Tag tag)
                    {
                        organizationSubcategoryAdapter1.refreshData();
                    }
                });
            }

            // Example with a top category A that has a child B: for parentCategory A, A fills the
            // dropdown, a hint tag is shown, and the popup lists A's children. For parentCategory
            // B, A fills the dropdown, B becomes a tag, and the popup lists A's children minus B.
            if (parentCategory != null)
            {
                if (parentCategory.parent == null)
                {
                    organizationCategoryName.setTag(new Category[]{parentCategory});
                    organizationCategoryName.setText(parentCategory.name);

                    organizationSubcategoryName1.removeAllTags();
                    organizationSubcategoryName1.addTag(new Tag(
                            getContext().getText(R.string.add_organization_organization_subcategory_hint).toString(),
                            false,
                            Color.parseColor("#88767676"),
                            null));
                    organizationSubcategoryAdapter1.setParentCategory(parentCategory);
                }
                else
                {
                    organizationCategoryName.setTag(new Category[]{parentCategory.parent});
                    organizationCategoryName.setText(parentCategory.parent.name);

                    organizationSubcategoryName1.addTag(new Tag(parentCategory.name, true, parentCategory));
                    organizationSubcategoryAdapter1.setParentCategory(parentCategory.parent);
                }

                rootView.findViewById(R.id.add_organization_organization_subcategory_group).setVisibility(View.VISIBLE);
            }
            else
            {
                // With nothing preselected, the subcategory group stays hidden until onItemClick
                // picks a top category.
                organizationCategoryName.setTag(new Category[0]);
                rootView.findViewById(R.id.add_organization_organization_subcategory_group).setVisibility(View.GONE);
            }
        }

        {
            // Five phone rows are built from view ids plus one add button. The first row passes -1
            // where the other rows pass the id of a remove button.
            phonesControl = new PhoneControlHelper(rootView, R.id.add_organization_organization_add_phone, new PhoneControlHelper.PhoneControls[]
                    {
                            new PhoneControlHelper.PhoneControls(R.id.add_organization_organization_phone_group, R.id.add_organization_organization_phone, -1),
                            new PhoneControlHelper.PhoneControls(R.id.add_organization_organization_phone_group1, R.id.add_organization_organization_phone1, R.id.add_organization_organization_remove_phone1),
                            new PhoneControlHelper.PhoneControls(R.id.add_organization_organization_phone_group2, R.id.add_organization_organization_phone2, R.id.add_organization_organization_remove_phone2),
                            new PhoneControlHelper.PhoneControls(R.id.add_organization_organization_phone_group3, R.id.add_organization_organization_phone3, R.id.add_organization_organization_remove_phone3),
                            new PhoneControlHelper.PhoneControls(R.id.add_organization_organization_phone_group4, R.id.add_organization_organization_phone4, R.id.add_organization_organization_remove_phone4),
                    });
        }

        {
            // The image rows follow the same pattern as the phones, but the helper also receives
            // this fragment.
            imagesControl = new ImageControlHelper(rootView, this, new ImageControlHelper.ImageControls[]
                    {
                            new ImageControlHelper.ImageControls(R.id.add_organization_organization_image_group, R.id.add_organization_organization_add_image, -1),
                            new ImageControlHelper.ImageControls(R.id.add_organization_organization_image_group1, R.id.add_organization_organization_add_image1, R.id.add_organization_organization_remove_image1),
                            new ImageControlHelper.ImageControls(R.id.add_organization_organization_image_group2, R.id.add_organization_organization_add_image2, R.id.add_organization_organization_remove_image2),
                            new ImageControlHelper.ImageControls(R.id.add_organization_organization_image_group3, R.id.add_organization_organization_add_image3, R.id.add_organization_organization_remove_image3),
                            new ImageControlHelper.ImageControls(R.id.add_organization_organization_image_group4, R.id.add_organization_organization_add_image4, R.id.add_organization_organization_remove_image4),
                    });
        }


        return rootView;
    }

    /**
     * Uses two passes over the tags: the first counts the tags whose userTag is set, so the array
     * is sized exactly, and the second fills it in tag order. Hint tags, whose userTag is null,
     * are skipped.
     */
    static class TagViewCategoryAccessor implements ICategoryAccessor
    {
        View m_view;
        int m_resourceId;
        TagViewCategoryAccessor (View view, int resourceId)
        {
            m_view = view;
            m_resourceId = resourceId;
        }
        @Override
        public Category[] getCategories ()
        {
            final List<Tag> tags = ((TagView)m_view).getTags();
            int length = 0;
            for (final Tag t : tags)
                if (t.userTag != null)
                    ++length;
            final Category[] categories = new Category[length];
            length = 0;
            for (final Tag t : tags)
                if (t.userTag != null)
                    categories[length++] = (Category)t.userTag;
            return categories;
        }
    }

    /**
     * Returns the dropdown's tag directly, so that tag must always hold a Category[]. createView
     * keeps this true for the empty-selection case as well.
     */
    static class CategoryAccessor implements ICategoryAccessor
    {
        View m_view;
        int m_resourceId;
        CategoryAccessor (View view, int resourceId)
        {
            m_view = view;
            m_resourceId = resourceId;
        }
        @Override
        public Category[] getCategories ()
        {
            return (Category[])m_view.getTag();
        }
    }

    @Override
    public void onResume ()
    {
        // Hides the target fragment's menu items while this form is shown; onStop shows them
        // again.
        if (getTargetFragment() != null)
            getTargetFragment().setMenuVisibility(false);
        super.onResume();

        final View rootView = getRootView();
        if (rootView != null)
        {
            // The bottom bar is hidden after a 380 ms delay. The activity may be gone by the time
            // the Runnable runs, hence the null check.
            rootView.postDelayed(new Runnable()
            {
                @Override
                public void run ()
                {
                    final MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null)
                        mainActivity.showBottomBar(false, false);
                }
            }, 380);
        }
    }

    @Override
    public void onStop ()
    {
        if (getTargetFragment() != null)
            getTargetFragment().setMenuVisibility(true);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        // The inflated menu supplies action_ok, which onOptionsItemSelected routes to apply.
        beforeCreateOptionsMenu(menu);
        inflater.inflate(R.menu.add_organization, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (R.id.action_ok == item.getItemId())
        {
            apply();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private EditText getEditText (int editTextId)
    {
        return (EditText) rootView.findViewById(editTextId);
    }

    private ImageButton getImageButton (int buttonId)
    {
        return (ImageButton) rootView.findViewById(buttonId);
    }

    /**
     * Location is optional: latitude and longitude stay empty strings unless location is enabled,
     * a controller exists and it returns a fix. The argument passed to getLocation is 2 *
     * HOUR_IN_MILLIS, which is 7,200,000 ms.
     */
    private void apply ()
    {
        String latitude = "";
        String longitude = "";
        final Activity activity = getActivity();
        {
            final LocationHelper.LocationEnabledStatus locationStatus = LocationHelper.getLocationStatus(activity);
            if (locationStatus.isEnabled())
            {
                final LocationController locationController = ((_Application) activity.getApplication()).getLocationController(locationStatus);
                if (locationController != null)
                {
                    final Location location = locationController.getLocation(2 * DateUtils.HOUR_IN_MILLIS);
                    if (location != null)
                    {
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                    }
                }
            }
        }

        // Category ids are sent as the top-category ids first, followed by the ids of the tags
        // that carry a Category. Example: top A with id 5 and tags [hint, B id 12, C id 17] give
        // length 2, an array of size 3, and the result [5, 12, 17].
        final Category[] selectedCategories = (Category[]) ((AutoCompleteTextView) rootView.findViewById(R.id.add_organization_organization_category)).getTag();
        final List<Tag> tags = ((TagView)rootView.findViewById(R.id.add_organization_organization_subcategory1)).getTags();
        int length = 0;
        for (final Tag t : tags)
            if (t.userTag != null)
                ++length;
        final Long[] categories = new Long[length + selectedCategories.length];
        // Here length1 always equals i, so the top ids fill the array from index 0.
        for (int i = 0, length1 = 0, length2 = selectedCategories.length; i < length2; ++i)
            categories[length1++] = selectedCategories[i].id;
        // Moves the write index past the top ids before the tag ids are appended.
        length = selectedCategories.length;
        for (final Tag t : tags)
            if (t.userTag != null)
                categories[length++] = ((Category)t.userTag).id;

        onApply(getEditText(R.id.add_organization_organization_title).getText().toString(),
                categories,
                phonesControl.getPhones(),
                latitude,
                longitude,
                getEditText(R.id.add_organization_organization_site).getText().toString(),
                getEditText(R.id.add_organization_organization_address).getText().toString(),
                imagesControl.getImages());
    }

    /**
     * Returns silently if the fragment is detached. Otherwise it shows progress and hides the
     * keyboard before the authorization step, which receives the id of this view's parent
     * container, so getView must be non-null here.
     */
    protected void onApply (final String name, final Long[] categories, final String[] phones, final String latitude, final String longitude, final String site, final String adress, final File[] files)
    {
        final Activity activity = getActivity();
        if (activity == null)
            return;

        if (progress != null)
            progress.setVisibility(View.VISIBLE);

        final _Application app = (_Application) activity.getApplicationContext();

        KeyboardHelper.hideSoftKeyboard(activity);

        UserAuthorizationHelper.doActionWithRestoreAuthorization(
                getActivity(),
                ((ViewGroup) getView().getParent()).getId(),
                new UserAuthorizationController.AuthorizationCompleteListener()
                {
                    @Override
                    public void onAuthorizationComplete (final SocialNetworkAuthData authData, Throwable error)
                    {
                        // Only on successful authorization is the request built, together with the
                        // account email. The HTTP post then runs on the application's executor
                        // using the returned user id and token.
                        if (authData != null)
                        {
                            final OrganizationRequest orgRequest =
                                    new OrganizationRequest(
                                            name,
                                            categories,
                                            phones,
                                            latitude,
                                            longitude,
                                            site,
                                            adress,
                                            files,
                                            AccountUtils.getEmail(getContext()));

                            app.getAsyncTaskExecutor().execute(new HttpRequestTask<>(
                                    orgRequest,
                                    new HttpRequestTask.HttpFunctor<OrganizationRequest>()
                                    {
                                        @Override
                                        public HttpClient.Result invoke (final OrganizationRequest data)
                                        {
                                            return OrganizationApi.postOrganizationRequest(data, authData.userId, authData.apiAccessToken);
                                        }
                                    },
                                    new IResultCallback()
                                    {
                                        @Override
                                        public void onFinished (final IResultCallback.Result data, final Throwable httpException)
                                        {
                                            // Progress is hidden on both branches. On success the
                                            // result goes to onGetData and the form is closed even
                                            // if onGetData shows an error toast. On an exception
                                            // the error, any HTTP result and the request JSON go
                                            // to the shared authorization error handler.
                                            hideProgress();
                                            if (httpException == null)
                                            {
                                                onGetData((HttpRequestTask.Result) data);
                                                close();
                                            }
                                            else
                                            {
                                                // A task that fails without a result delivers no data.
                                                UserAuthorizationHelper.processAuthorizationError(httpException, null != data ? ((HttpRequestTask.Result) data).httpResult : null, orgRequest.toJSONObject(), getActivity());
                                            }
                                        }
                                    }),
                                    new String[0]);
                        }
                        else
                        {
                            // A failed authorization closes the form before showing the error
                            // dialog.
                            hideProgress();
                            close();
                            showAuthorizationErrorDialog(error, R.string.s7, null);
                        }
                    }
                });
    }

    private void hideProgress ()
    {
        if (progress != null)
            progress.setVisibility(View.GONE);
    }

    /**
     * Succeeds only when the HTTP rc is 0 and the JSON "code" is 0. optInt yields 0 for a missing
     * key, so an object without "code" also counts as success. On success the event is tracked and
     * the server's message is shown, or string s9 when the message is empty; every other case
     * shows s7.
     */
    private void onGetData (final HttpRequestTask.Result result)
    {
        if (result != null && result.httpResult.rc == 0)
        {
            final JSONObject jsonObject = (JSONObject) result.httpResult.parseData;
            if (jsonObject != null && jsonObject.optInt("code") == 0)
            {
                TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(getContext()), "app", "add", "section", "organization"));

                final String message = jsonObject.optString("message");
                if (message != null && message.length() != 0)
                    showInfoToast(message, true);
                else
                    showInfoToast(R.string.s9, true);
                return;
            }
        }
        showErrorToast(R.string.s7, false);
    }

    protected String getFormName ()
    {
        return "AddOrganization150Form";
    }

    @Override
    public CharSequence getTitle ()
    {
        return title;
    }

    /**
     * Matches onResume, which hides the bottom bar while this form is visible.
     */
    @Override
    public boolean isSupportsBottomBar ()
    {
        return false;
    }

    /**
     * Supplies category rows to both the AutoCompleteTextView and the ListPopupWindow. m_results
     * always holds the children of m_parentCategory from the database, minus those returned by the
     * accessor.
     */
    static class CategoryAutoCompleteAdapter
            extends BaseAdapter
            implements Filterable
    {
        private static final int MAX_RESULTS = 100;
        private final Context m_context;
        private ArrayList<Category> m_results;
        private Category m_parentCategory;
        private final ICategoryAccessor m_categoryAccesser;

        /**
         * Queries at once, so the accessor must already work when this constructor runs.
         */
        public CategoryAutoCompleteAdapter (Context context, Category parentCategory, ICategoryAccessor categoryAccessor)
        {
            m_context = context;
            m_parentCategory = parentCategory;
            m_categoryAccesser = categoryAccessor;
            m_results = findOrganizations(m_context, null);
        }

        /**
         * Changing the parent immediately re-queries and notifies the list views.
         */
        public void setParentCategory (Category parentCategory)
        {
            m_parentCategory = parentCategory;
            refreshData();
        }

        public void refreshData ()
        {
            m_results = findOrganizations(m_context, null);
            notifyDataSetChanged();
        }

        @Override
        public int getCount ()
        {
            return m_results.size();
        }

        @Override
        public Category getItem (int position)
        {
            return m_results.get(position);
        }

        @Override
        public long getItemId (int position)
        {
            // Ids are positions, so they change whenever m_results is replaced.
            return position;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            final View view;
            // Reuses the recycled row when one is given; otherwise it inflates a new one-line row.
            if (convertView != null)
                view = convertView;
            else
                view = LayoutInflater.from(m_context).inflate(R.layout.one_line_find_results, parent, false);

            final Category category = getItem(position);
            final TextView line1 = (TextView) view.findViewById(R.id.one_line_find_results_line1);
            line1.setText(category.name);

            return view;
        }

        @Override
        public Filter getFilter ()
        {
            return new Filter()
            {
                @Override
                protected FilterResults performFiltering (CharSequence constraint)
                {
                    // Filter runs this on a worker thread. It calls the same database query as
                    // refreshData, passing the typed text as nameLike.
                    final FilterResults filterResults = new FilterResults();
                    final ArrayList<Category> matches = findOrganizations(m_context, constraint == null ? null : constraint.toString());
                    // Assign the data to the FilterResults
                    filterResults.values = matches;
                    filterResults.count = matches.size();
                    return filterResults;
                }

                @Override
                protected void publishResults (CharSequence constraint, FilterResults results)
                {
                    // An empty result keeps the previous m_results and only invalidates the views,
                    // so the stale rows stay in the adapter.
                    if (results != null && results.count > 0)
                    {
                        m_results = (ArrayList<Category>) results.values;
                        notifyDataSetChanged();
                    }
                    else
                    {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        private ArrayList<Category> findOrganizations (Context context, String nameLike)
        {
            final _Application application = (_Application) context.getApplicationContext();
            // Loads the children of m_parentCategory, then removes each entry whose id matches a
            // chosen category.
            final ArrayList<Category> list = DbCategoriesHelper.getCategories(application.getDbHelper().getReadableDatabase(), m_parentCategory);

            final Category[] categories = m_categoryAccesser.getCategories();
            for (int i = 0; i < categories.length; ++i)
                for (int j = 0; j < list.size(); ++j)
                    if (list.get(j).id == categories[i].id)
                    {
                        list.remove(j);
                        // Stepping j back after a removal makes the element that shifted into slot
                        // j get checked next. Example: for list ids [3, 7, 9] and chosen [7], the
                        // match at j=1 is removed, j returns to 1 after the increment, and 9 is
                        // then compared.
                        --j;
                    }

            return list;
        }
    }
}
