/*
 * Shared base for the tabs of an organization page. `setData` stores the organization, the owning
 * `OrganizationFragment` and the tab title. It returns `this` so it can be chained, and it must
 * run before the view is built, because subclasses read these fields.
 */
package ru.cymevo.fragment;

import ru.cymevo.data.Organization;

public class OrganizationPageFragment extends PageFragment {

	protected Organization organization;
	protected String title;
	protected OrganizationFragment baseFragment;

	public OrganizationPageFragment setData(Organization organization, OrganizationFragment baseFragment, String title) {
		this.organization = organization;
		this.title = title;
		this.baseFragment = baseFragment;
		return this;
	}

	@Override
	public String getTitle() {
		return title;
	}

	void makePhoneCall(String phone, boolean forceUseExternal) {
		baseFragment.makePhoneCall(phone, forceUseExternal);
	}
}
