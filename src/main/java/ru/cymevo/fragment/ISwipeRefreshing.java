/*
 * Lets a caller start and stop a swipe-to-refresh indicator on demand.
 */
package ru.cymevo.fragment;

interface ISwipeRefreshing {

    void startSwipeRefreshing();

    void stopSwipeRefreshing();
}
