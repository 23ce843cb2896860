/*
 * Callbacks that a host activity gives its fragments: setting a title, reaching the bottom
 * navigation bar, and being told when a fragment opens or closes.
 */
package ru.cymevo;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import ru.cymevo.fragment.BaseFragment;

public interface IFragmentInterface {
    void setTitleText(final CharSequence title);

    BottomNavigationBar getBottomNavigationBar();

    void onCloseFragment(final BaseFragment fragment, final CharSequence innerTitle);

    CharSequence onOpenFragment(final BaseFragment fragment, CharSequence title);

}
