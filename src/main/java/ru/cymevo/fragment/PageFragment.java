package ru.cymevo.fragment;

/**
 * A page of a screen's pager (the organization's and the shop's tabs, the menu's categories). It
 * makes its view in onCreateView, so the host screen keeps the toolbar title; its title is the
 * tab's.
 */
public abstract class PageFragment extends BaseFragment {
}
