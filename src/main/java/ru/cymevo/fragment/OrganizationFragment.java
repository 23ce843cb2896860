package ru.cymevo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo.data.Organization;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.beldelix.IOnLinkClick;

/**
 * Screen for one organization: Info, Contacts and Reviews tabs. Also hosts phone calls, link
 * clicks and the error report for those tabs.
 */
public class OrganizationFragment extends BaseFragment implements IOnLinkClick {
	public static final String NAME = "OrganizationFragment";

	private Organization organization;
	private CharSequence title;
	private String source;
	private int initPageIndex;
	private boolean bFirst = true;

	PagerAdapter adapter;
	ViewPager viewPager;

	/**
	 * Call before the view is made: the tabs read the organization while building theirs. A null
	 * title shows the organization's; source names where the page was opened from, for the
	 * statistics (may be null).
	 */
	public void setData(Organization organization, CharSequence title, String source) {
		this.organization = organization;
		this.title = title;
		this.source = source;
	}

	/**
	 * The tab shown first: 0 info, 1 contacts, 2 reviews.
	 */
	public void setInitPageIndex(int initPageIndex) {
		this.initPageIndex = initPageIndex;
	}

	@Override
	public CharSequence getTitle() {
		if (title != null)
			return title;
		return organization != null ? organization.title : "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A kept view comes back after a detail screen is closed; its pager passes the current
		// page on again.
		if (saveView && viewPager != null && adapter != null) {
			adapter.resetCurrentPosition();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Nullable
	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.organization_fragment, parent, false);
		if (organization != null) {
			initTabs(view);
		}
		return view;
	}

	private void initTabs(View view) {
		TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
		adapter = new PagerAdapter(getChildFragmentManager());
		adapter.addFragment(new OrganizationInfoFragment().setData(organization, this, getString(R.string.organization_info)));
		adapter.addFragment(new OrganizationContactsFragment().setData(organization, this, getString(R.string.organization_contacts)));
		adapter.addFragment(new OrganizationReviewsFragment().setData(organization, this, getString(R.string.organization_reviews)));

		viewPager = (ViewPager) view.findViewById(R.id.pager);
		viewPager.setOffscreenPageLimit(adapter.getCount());
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(initPageIndex);
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Sent once per screen, not again when the view comes back from a detail screen.
		if (bFirst) {
			bFirst = false;
			String label = TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf(null != organization ? organization.id : 0L));
			if (source != null)
				label = TrackerEventHelper.appendLabelParameter(label, TrackerEventHelper.makeLabelParameter("source", source));
			TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(view), "pages", "open", "page", "organization", label));
		}
	}

	/**
	 * Dials through the activity, which asks for the call permission first when checkPermission
	 * is set and it is missing.
	 */
	void makePhoneCall(String phone, boolean checkPermission) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null || phone == null || phone.length() == 0)
			return;
		activity.makePhoneCall(phone, checkPermission);
	}

	/**
	 * Opens the error report form for this organization over the page.
	 */
	void sendReportError() {
		SendErrorReportFragment fragment = new SendErrorReportFragment();
		fragment.setData(getText(R.string.send_report_error), organization);
		openDetailFragment(fragment, SendErrorReportFragment.NAME);
	}

	@Override
	public void onLinkClick(URLSpan span, View parent) {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (null == mainActivity)
			return;
		mainActivity.openUrl(span.getURL(), getTitle(), false);
	}
}
