/*
 * Shows one list of categories followed by organizations, passing every position past the category
 * count to an OrganizationsAdapter with the offset removed. Category view types come first and
 * organization types are shifted after them, with the total fixed at construction. A filter of
 * three or more characters searches categories, either in the database or through the inherited
 * filter, and searches organizations in the database. The organization result waits in a field
 * until publishResults hands it to the organizations adapter, just after the categories are
 * published.
 */
package ru.cymevo.adapter;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import java.util.ArrayList;

import ru.cymevo._Application;
import ru.cymevo.data.Category;
import ru.cymevo.data.Organization;
import ru.cymevo.database.DbCategoriesHelper;
import ru.cymevo.database.DbOrganizationsHelper;

public class CategoriesAdapterEx2 extends CategoriesAdapter
{
	private final _Application application;
	private ArrayList<Organization> organizations;
	private final int viewTypeCount;
	private final Category parent;
	final OrganizationsAdapter organizationsAdapter;

	public CategoriesAdapterEx2(LayoutInflater inflater, ArrayList<Category> categories,
		OrganizationsAdapter organizationsAdapter, Category parent, int viewTypeCount)
	{
		super(inflater, categories);
		// The constructor's list is the unfiltered base; applyFilter copies it to build the set of
		// categories whose organizations are searched.
		this.mOriginalValues = categories;
		this.organizationsAdapter = organizationsAdapter;
		this.parent = parent;
		application = (_Application) inflater.getContext().getApplicationContext();
		// Fixed once here, e.g. 3 category types plus 2 organization types gives 5, so the
		// organizations adapter's type count must not change later.
		this.viewTypeCount = organizationsAdapter.getViewTypeCount() + super.getViewTypeCount();
	}

	/**
	 * Returns a Category or an Organization; e.g. with 4 categories, position 6 is organization
	 * index 2.
	 */
	public Object getItemAtPosition(int position)
	{
		if (this.mObjects == null)
			return null;
		final int s1 = this.mObjects.size();
		if (position < s1)
		{
			return super.getItem(position);
		}
		return organizationsAdapter.getItem(position - s1);
	}

	@Override
	public int getItemViewType(int position)
	{
		final int s1 = this.mObjects.size();
		if (position < s1)
		{
			return super.getItemViewType(position);
		}
		// Organization types are shifted by the category type count, e.g. organization type 1
		// becomes 3 + 1 = 4, so recycled views never cross between the two adapters.
		return super.getViewTypeCount() + organizationsAdapter.getItemViewType(position - s1);
	}

	@Override
	public int getViewTypeCount()
	{
		return viewTypeCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final int s1 = this.mObjects.size();
		if (position < s1)
		{
			return super.getView(position, convertView, parent);
		}
		// Because the types are disjoint, any convertView passed here was made by the
		// organizations adapter.
		return organizationsAdapter.getView(position - s1, convertView, parent);
	}

	@Override
	public int getCount()
	{
		return this.mObjects.size() + organizationsAdapter.getCount();
	}

	@Override
	public ArrayList<Category> resetFilter()
	{
		// Restores the organizations adapter's unfiltered list too, kept in the field until
		// publishResults applies it.
		organizations = organizationsAdapter.resetFilter();
		return super.resetFilter();
	}

	@Override
	@NonNull
	public ArrayList<Category> applyFilter(CharSequence filterString)
	{
		// Shorter strings, including an empty one, clear both filters instead of searching.
		if (filterString.length() < 3)
		{
			return resetFilter();
		}
		ArrayList<Category> categories;
		// Without a parent category the whole category table is searched; inside a category only
		// its loaded sub-categories are filtered.
		if (parent == null)
		{
			categories = DbCategoriesHelper.findCategories(application.getDbHelper().getReadableDatabase(),
				filterString.toString());
		}
		else
			categories = super.applyFilter(filterString);
		// The category's own organizations are searched with those of its sub-categories.
		final ArrayList<Category> searched = new ArrayList<>(mOriginalValues);
		searched.add(parent);
		// Organizations are searched in the listed categories with the organizations adapter's
		// current location and sort mode.
		organizations = DbOrganizationsHelper.findOrganizations(application.getDbHelper().getReadableDatabase(),
			filterString.toString(), searched, 0, 25, 0, organizationsAdapter.getLocation(),
			organizationsAdapter.getSortMode());
		// A null search result becomes an empty list, because this method is declared @NonNull.
		if (categories == null)
			categories = new ArrayList<>(1);
		organizationsAdapter.setFilterString(filterString);
		return categories;
	}

	@Override
	public Filter getFilter()
	{
		if (mFilter == null)
		{
			mFilter = new _ArrayFilter();
		}
		return mFilter;
	}

	/**
	 * Extends the inherited filter so the organization list changes in the same publish step as
	 * the categories.
	 */
	protected class _ArrayFilter extends CategoriesAdapter.ArrayFilter
	{
		protected _ArrayFilter()
		{
			super();
		}

		@Override
		protected void publishResults(CharSequence filterString, Filter.FilterResults results)
		{
			super.publishResults(filterString, results);
			organizationsAdapter.setObjects(CategoriesAdapterEx2.this.organizations);
		}
	}
}
