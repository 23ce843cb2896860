/*
 * Runs one search string across a category list and several child adapters (organizations,
 * actions, events, news and ratings), so a single search screen can show matches of every kind.
 * applyFilter computes all of the result lists and keeps them in fields. The custom filter's
 * publishResults then pushes those fields into the child adapters before the category list itself
 * updates. resetFilter undoes both sides and does nothing while no filter is set; the inherited
 * filterSet flag tracks that state.
 */
package ru.cymevo.adapter;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.regex.Matcher;

import ru.cymevo._Application;
import ru.cymevo.data.Action;
import ru.cymevo.data.Category;
import ru.cymevo.data.Event;
import ru.cymevo.data.News;
import ru.cymevo.data.Organization;
import ru.cymevo.data.Rating;
import ru.cymevo.data.RootData;
import ru.cymevo.database.DbCategoriesHelper;
import ru.cymevo.database.DbOrganizationsHelper;
import ru.beldelix.FilterableArrayAdapter;

public class MainSearchAdapter extends CategoriesAdapter {
	/**
	 * Null at the top level, where categories are searched in the database; otherwise the
	 * inherited filter matches within the current list.
	 */
	private final Category parent;

	final ActionsAdapter150 actionsAdapter;
	final OrganizationsAdapter organizationsAdapter;
	final EventsAdapter eventsAdapter;
	final NewsAdapter newsAdapter;
	final RatingsAdapter ratingAdapter;

	/* Результаты filter */
	private ArrayList<Organization> organizations;
	/**
	 * Each find list is replaced only when its source list in the application's root data exists,
	 * so a missing source keeps the previous results.
	 */
	private ArrayList<Action> findActions;
	private ArrayList<Event> findEvents;
	private ArrayList<News> findNews;
	private ArrayList<Rating> findRating;

	private final _Application application;

	public MainSearchAdapter(
			LayoutInflater layoutInflater,
			ArrayList<Category> objects,
			OrganizationsAdapter organizationsAdapter,
			ActionsAdapter150 actionsAdapter,
			EventsAdapter eventsAdapter,
			NewsAdapter newsAdapter,
			RatingsAdapter ratingAdapter,
			Category parent) {

		super(layoutInflater, objects);

		// The original categories are kept for restoring and are also passed as the scope of the
		// organization database search.
		this.mOriginalValues = objects;
		this.organizationsAdapter = organizationsAdapter;
		this.eventsAdapter = eventsAdapter;
		this.newsAdapter = newsAdapter;
		this.ratingAdapter = ratingAdapter;
		this.parent = parent;
		this.actionsAdapter = actionsAdapter;

		this.application = (_Application) layoutInflater.getContext().getApplicationContext();
	}

	/**
	 * Возврат исходного набора данных
	 *
	 * @return ArrayList
	 */
	@Override
	public ArrayList<Category> resetFilter() {
		// Returning null means nothing changed; the child adapters are left untouched when no
		// search is active.
		if (!filterSet) {
			return null;
		}

		// The reset lists for organizations and actions go into the result fields, so a later
		// publishResults shows the full lists again.
		organizations = organizationsAdapter.resetFilter();

		eventsAdapter.resetFilter();

		newsAdapter.resetFilter();

		findActions = actionsAdapter.resetFilter();

		// The rating adapter is optional and may be null.
		if(ratingAdapter != null){
			ratingAdapter.resetFilter();
		}

		filterSet = false;

		return super.resetFilter();
	}

	/*
	 * Filter
	 */
    @NonNull
	@Override
	public ArrayList<Category> applyFilter(CharSequence constraint) {
		// Queries shorter than three characters clear the filter instead, e.g. "ab" resets while
		// "abc" searches.
		if (constraint.length() < 3) {
			return resetFilter();
		}

		ArrayList<Category> results = null;

		// Выполняем фильтрацию только на первом уровне в категориях
		if (parent == null) {
			// At the top level categories come from a database query; below it the inherited
			// filtering is reused.
			results = DbCategoriesHelper.findCategories(
					application.getDbHelper().getReadableDatabase(),
					constraint.toString());
		} else {
			results = super.applyFilter(constraint);
		}

		organizations = DbOrganizationsHelper.findOrganizations(
				application.getDbHelper().getReadableDatabase(),
				constraint.toString(),
				this.mOriginalValues, 0L, 25, 0L,
				organizationsAdapter.getLocation(),
				organizationsAdapter.getSortMode());

		// The database helper may return null; an empty list keeps the NonNull contract of this
		// method.
		if (results == null) {
			results = new ArrayList<>(1); // Пустой массив
		}

		organizationsAdapter.setFilterString(constraint);


		RootData rootData = application!=null? application._rootData: null;

		// One matcher built from the query serves both event and news filtering, while actions and
		// ratings take the raw string.
		Matcher matcher = createMatcher(constraint.toString());

		if (actionsAdapter != null) {
			ArrayList<Action> actions = rootData!=null? rootData.actions: null;
			if (actions != null) {
				ArrayList<Action> found = new ArrayList<>();
				actionsAdapter.doFilter(constraint.toString(), actions, found);
				findActions = found;
			}
		}

		if (eventsAdapter != null) {
			ArrayList<Event> events = rootData!=null? rootData.events: null;
			if (events != null) {
				ArrayList<Event> found = new ArrayList<>();
				eventsAdapter.doFilterEvents(matcher, events, found);
				findEvents = found;
			}
		}

		if (newsAdapter != null) {
			ArrayList<News> news = rootData!=null? rootData.news: null;
			if (news != null) {
				ArrayList<News> found = new ArrayList<>();
				newsAdapter.doFilterNews(matcher, news, found);
				findNews = found;
			}
		}

		if(ratingAdapter != null) {
			ArrayList<Rating> rating = rootData!=null? rootData.topOrganizationRatings: null;
			if(rating != null) {
				ArrayList<Rating> found = new ArrayList<>();
				ratingAdapter.filter(constraint.toString(), rating, found);
				findRating = found;
			}
		}

		// Marking the filter as set lets the next resetFilter restore the child adapters.
		filterSet = true;
		return results;
	}

	protected class _ArrayFilter extends FilterableArrayAdapter<Category>.ArrayFilter {

		/**
		 * Copies each stored result list into its child adapter, then lets the superclass publish
		 * the category results.
		 */
		@Override
		protected void publishResults(CharSequence constraint,
									  FilterResults results) {
			filterSet = true;

			if (MainSearchAdapter.this.organizationsAdapter != null) {
				MainSearchAdapter.this.organizationsAdapter
						.setObjects(organizations);
			}

			if (MainSearchAdapter.this.actionsAdapter != null) {
				// Actions are replaced only when results exist, whereas news and ratings fall back
				// to empty lists.
				if (findActions != null) {
					MainSearchAdapter.this.actionsAdapter.setObjects(findActions);
				}
			}

			if (MainSearchAdapter.this.eventsAdapter != null) {
				MainSearchAdapter.this.eventsAdapter.setEvents(
						findEvents != null ? findEvents : null, true);
			}

			if (MainSearchAdapter.this.newsAdapter != null) {
				MainSearchAdapter.this.newsAdapter.setNews(
						findNews != null ? findNews : new ArrayList<News>());
			}

			if(MainSearchAdapter.this.ratingAdapter != null){
				MainSearchAdapter.this.ratingAdapter.setRatings(
						findRating != null ? findRating : new ArrayList<Rating>(), true);
			}
			super.publishResults(constraint, results);
		}
	}

	@Override
	public Filter getFilter() {
		// Created lazily and only once, so the overridden publishResults is the one that runs.
		if (mFilter == null) {
			mFilter = new _ArrayFilter();
		}
		return mFilter;
	}
}
