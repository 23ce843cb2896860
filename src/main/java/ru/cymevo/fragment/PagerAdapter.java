package ru.cymevo.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The pages of a screen's tabs, in the order added; a page's tab shows its title.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * The page last made current; -1 until one is, and after resetCurrentPosition.
     */
    private int currentPosition = -1;

    public PagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        return fragment instanceof BaseFragment ? ((BaseFragment) fragment).getTitle() : null;
    }

    /**
     * The pager calls this on every layout; only a change of page is passed on, so the page's menu
     * and visibility hint are set once per change.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (position != currentPosition) {
            currentPosition = position;
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * Forgets the current page, so the next layout passes it on again: for a screen whose kept
     * view comes back.
     */
    public void resetCurrentPosition() {
        currentPosition = -1;
    }
}
