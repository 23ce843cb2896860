/*
 * Shows one category as a single searchable list: sub-categories and the category's organizations
 * are read from the app's readable database and joined in one adapter, whose filter the search
 * field drives. openCategory sets the category, location and sort mode before the view is made,
 * because createView reads them. A click on a sub-category opens another instance of this screen
 * with the same location and sort mode. A click on an organization loads its phones and opens its
 * page. The options menu switches the organizations' order and the working-now filter, then
 * refreshes the joined list.
 */
package ru.cymevo.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.adapter.CategoriesAdapterEx2;
import ru.cymevo.adapter.OrganizationsAdapter;
import ru.cymevo.data.Category;
import ru.cymevo.data.Organization;
import ru.cymevo.data.OrganizationColorDrawable;
import ru.cymevo.data.OrganizationPhone;
import ru.cymevo.database.DbCategoriesHelper;
import ru.cymevo.database.DbOrganizationsHelper;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.beldelix.FilterTextWatcher;
import ru.beldelix.KeyboardHelper;

/**
 * A category: its sub-categories, then the organizations linked to it, in one searchable list.
 * A sub-category opens the same screen for it; an organization opens its page; the phone icon
 * dials the organization's first phone.
 */
public class CategoriesFragment extends SearchableFragment implements OrganizationsAdapter.IPhoneClick {
	public static final String NAME = "CategoriesFragment";

	private Category category;
	private Location location;
	/**
	 * Kept in step with the menu, so a sub-category opened later starts with the same order.
	 */
	private int sortMode;
	private CategoriesAdapterEx2 adapter;
	private OrganizationsAdapter organizationsAdapter;

	/**
	 * Opens the category over the activity's current screen; sortMode orders its organizations as
	 * OrganizationsAdapter.setSortMode does, location gives their distances (may be null).
	 */
	public static void openCategory(Category category, MainActivity activity, Location location, int sortMode) {
		// The fields are set directly on the new instance before it is shown, as createView needs
		// them.
		CategoriesFragment fragment = new CategoriesFragment();
		fragment.category = category;
		fragment.location = location;
		fragment.sortMode = sortMode;
		activity.openDetailFragment(fragment, NAME);
	}

	@Override
	public CharSequence getTitle() {
		// With no category the list stays empty as well.
		return category != null ? category.name : "";
	}

	@Override
	protected String getTrackerLabel() {
		return TrackerEventHelper.makeLabel("section", "categories");
	}

	@Nullable
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.categories, container, false);
		ListView listView = (ListView) view.findViewById(R.id.list);
		// Without a category no adapters are made. The menu items then stay unchecked, and
		// onOptionsItemSelected passes every item to super.
		if (category == null) {
			return view;
		}

		_Application app = (_Application) inflater.getContext().getApplicationContext();
		SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
		// Null when the root data is not loaded; it is passed on as it is.
		SparseArray<OrganizationColorDrawable> colors = app._rootData != null ? app._rootData.organizationColorDrawables : null;
		// The query gets the same location and sort mode as the adapter, so the first order
		// matches what the menu shows.
		organizationsAdapter = new OrganizationsAdapter(inflater,
				DbOrganizationsHelper.findOrganizations(db, null, null, category.id, 0, 0L, location, sortMode),
				category.id, colors, this, sortMode, location);
		// The categories adapter holds the organizations adapter, so one list and one filter cover
		// both.
		adapter = new CategoriesAdapterEx2(inflater, DbCategoriesHelper.getCategories(db, category),
				organizationsAdapter, category, 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is either a Category or an Organization; onItemSelected ignores any
				// other kind of row.
				onItemSelected(adapter.getItemAtPosition(position));
			}
		});

		EditText searchEdit = createSearchPanel(view.findViewById(R.id.search_panel));
		if (searchEdit != null) {
			// The filter is the joined adapter's, so typing narrows sub-categories and
			// organizations together.
			searchEdit.addTextChangedListener(new FilterTextWatcher(adapter.getFilter(), searchEdit, null, this));
		}
		return view;
	}

	/**
	 * Two checkable items: the organizations by distance (sort mode 1) or as stored (0), and only
	 * those working now.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		beforeCreateOptionsMenu(menu);
		inflater.inflate(R.menu.categories, menu);
		if (organizationsAdapter != null) {
			// The checks are read back from the adapter each time the menu is built, not from the
			// field.
			menu.findItem(R.id.action_sort_by_distance).setChecked(1 == organizationsAdapter.getSortMode());
			menu.findItem(R.id.action_working_now).setChecked(organizationsAdapter.isWorkingOnly());
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (organizationsAdapter == null
				|| (R.id.action_sort_by_distance != item.getItemId() && R.id.action_working_now != item.getItemId())) {
			return super.onOptionsItemSelected(item);
		}
		// The item is toggled here. For example, an unchecked "sort by distance" becomes checked,
		// which gives sort mode 1.
		item.setChecked(!item.isChecked());
		if (R.id.action_sort_by_distance == item.getItemId()) {
			// The field is updated too, so sub-categories opened afterwards inherit the order.
			sortMode = item.isChecked() ? 1 : 0;
			organizationsAdapter.setSortMode(sortMode);
		} else {
			organizationsAdapter.setWorkingOnly(item.isChecked());
		}
		// The list shows this adapter's rows after the categories.
		adapter.notifyDataSetChanged();
		return true;
	}

	private void onItemSelected(Object item) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			return;
		}
		KeyboardHelper.hideSoftKeyboard(activity);
		// The list stays as it is under the screen opened over it.
		saveView = true;
		if (item instanceof Category) {
			openCategory((Category) item, activity, location, sortMode);
		} else if (item instanceof Organization) {
			Organization organization = withPhones((Organization) item);
			OrganizationFragment fragment = new OrganizationFragment();
			fragment.setData(organization, null, NAME);
			openDetailFragment(fragment, OrganizationFragment.NAME);
		}
	}

	/**
	 * The list's organizations come without their phones.
	 */
	private Organization withPhones(Organization organization) {
		// The phones are loaded at most once and stored on the organization object, so later taps
		// reuse them.
		if (organization.phones == null) {
			_Application app = (_Application) getActivity().getApplication();
			organization.phones = DbOrganizationsHelper.getOrganizationPhones(app.getDbHelper().getReadableDatabase(), organization.id);
		}
		return organization;
	}

	@Override
	public void onClick(Organization organization) {
		// Null once the screen is detached; the tap is then ignored.
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			return;
		}
		// Only the first phone is dialled; with no phones nothing happens.
		List<OrganizationPhone> phones = withPhones(organization).phones;
		if (phones != null && !phones.isEmpty()) {
			activity.makePhoneCall(phones.get(0).phone, true);
		}
	}
}
