/*
 * Bundles the data loaded at the top level, such as news, posts, events, ratings and other lists,
 * a basket, push data and unread counters, as public fields with no logic.
 */
package ru.cymevo.data;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

public class RootData {

    public ArrayList<News> news;
    public ArrayList<News> topNews;
    public ArrayList<Post> posts;
    public ArrayList<Event> events;
    public ArrayList<Category> categories;
    public ArrayList<Action> actions;

    public ArrayList<Button> buttons;
    public ApplicationVersion lastApkVersion;

    public ArrayList<Tag> newsTags;

    public ArrayList<Rating> ratings;

    public ArrayList<Rating> topOrganizationRatings;

    public Basket basket;

    public String debugText;

    /**
     * Has the HashMap<String, Tag> type that Post.parseTags takes as its resolver.
     */
    public HashMap<String, Tag> postTags;

    public PushData pushData;

    public boolean isForSale;

    /**
     * SparseArray maps int keys to drawables without boxing the keys.
     */
    public SparseArray<OrganizationColorDrawable> organizationColorDrawables;

    //Counters
    public int unReadNewsCount;
    public int unReadPostsCount;
}
