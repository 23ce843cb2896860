/*
 * Shows the organization's product categories as an expandable list on the menu tab and opens a
 * category's product screen through the parent organization fragment. The adapter receives the
 * list that the parent's setData already nested. Tapping a group without children opens that group
 * at once. A group with children expands instead, and tapping one of its children opens that
 * child.
 */
package ru.cymevo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import java.util.ArrayList;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo.adapter.ProductCategoriesExpandableListAdapter;
import ru.cymevo.data.ProductCategory;
import ru.beldelix.ExpandableHeightExpandableListView;

public class DeliveryOrganizationMenuFragment extends DeliveryOrganizationPageFragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	 public static final String NAME = "DeliveryOrganizationMenuFragment";
	 public DeliveryOrganizationMenuFragment(){
	 }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.delivery_organization_menu_page, container, false);
		ListView listView = (ListView) view.findViewById(R.id.list);
		if (deliveryOrganization != null) {
			ArrayList<ProductCategory> productCategories = deliveryOrganization.productCategories;
			// A null or empty category list leaves the list view without an adapter.
			if (productCategories != null && !productCategories.isEmpty()) {
				this.initListView(listView, inflater, productCategories);
			}
		}
		return view;
	}


	private void initListView(ListView listView, LayoutInflater inflater, ArrayList<ProductCategory> productCategories) {
		if (productCategories.isEmpty())
			return;
		// The layout's list must be an ExpandableHeightExpandableListView, or this cast throws
		// ClassCastException.
		ExpandableHeightExpandableListView expandableHeightExpandableListView = (ExpandableHeightExpandableListView) listView;
		ProductCategoriesExpandableListAdapter adapter = new ProductCategoriesExpandableListAdapter(productCategories, inflater);
		expandableHeightExpandableListView.setAdapter(adapter);
		expandableHeightExpandableListView.setOnGroupClickListener(this);
		expandableHeightExpandableListView.setOnChildClickListener(this);
		expandableHeightExpandableListView.setExpanded(true);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// Shows the host's bottom bar every time this page's view is created, if the host has one.
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			BottomNavigationBar bottomNavigationBar = mainActivity.getBottomNavigationBar();
			if (bottomNavigationBar != null) {
				mainActivity.showBottomBar(true, false);
			}
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		ProductCategory category = (ProductCategory) parent.getExpandableListAdapter().getGroup(groupPosition);
		// Returning true consumes the click, so a leaf group opens instead of expanding. Returning
		// false lets the list expand or collapse a group that has children.
		if (category.children == null || category.children.isEmpty()) {
			this.openCategory(category);
			return true;
		}
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		ProductCategory category = (ProductCategory) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
		this.openCategory(category);
		return true;
	}


	private void openCategory(ProductCategory category){
		// Setting saveView on the parent makes its onCreateView reset the pager adapter's position
		// when the user comes back.
		baseFragment.setSaveView(true);
		DeliveryOrganizationMenuProducts fragment = new DeliveryOrganizationMenuProducts();
		fragment.setData(deliveryOrganization, category);
		baseFragment.openDetailFragment(fragment, "DeliveryOrganizationMenuProducts");
	}
}
