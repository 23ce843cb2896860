package ru.cymevo.fragment;

import ru.cymevo.data.Organization;

/**
 * Placeholder for issue 7's organization page (written there in parallel), so the home screen
 * compiles in this branch; at the merge issue 7's file replaces this one.
 */
public class OrganizationFragment extends BaseFragment {
    public static final String NAME = "OrganizationFragment";

    private CharSequence title;

    public void setData(Organization organization, CharSequence title, String source) {
        this.title = null != organization ? organization.title : title;
    }

    public void setInitPageIndex(int initPageIndex) {
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }
}
