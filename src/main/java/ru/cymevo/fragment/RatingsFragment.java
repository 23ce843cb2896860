/*
 * Shows a list of ratings with pull-to-refresh, search filtering and endless scrolling, and opens
 * the rated organization or a new-rating form. Each refresh first reads a page from the local
 * database on a background task, then asks the server for newer ratings, stores them and reloads
 * the list from the local database without asking the server again. Further pages come only from
 * the local database. The dbLoaded and serverLoaded flags stop endless scrolling once both sources
 * are exhausted, and onlyMyRatings switches to the user's own ratings, fetched from the server
 * into the adapter without being stored.
 */
package ru.cymevo.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.adapter.RatingsAdapter;
import ru.cymevo.data.Organization;
import ru.cymevo.data.Rating;
import ru.cymevo.data.RootData;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.database.DbDataHelper;
import ru.cymevo.database.DbOrganizationsHelper;
import ru.cymevo.database.DbRatingsHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.RatingApi;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.utils.BottomBarHideScrollListener;
import ru.cymevo.utils.DataReplicationHelper;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.EndlessScrollListener;
import ru.beldelix.KeyboardHelper;

/**
 * Рейтинги.
 */
public
class RatingsFragment
	extends    SearchableListFragment
	implements SwipeRefreshLayout.OnRefreshListener,
	           EndlessScrollListener.EndlessListener
{
    /**
     * Tag under which the fragment is registered.
     */
    public static final String NAME = "RatingsFragment";     // Имя фрагмента

	/** Конструктор. */
	public
	RatingsFragment()
	{
		super();
		this.hasOptionsMenu();
	}

	/**
	 * Заголовок.
	 * @return  Заголовок.
	 */
    @Override
    public
    CharSequence getTitle()
	{
		// The title text is read once and cached.
		if (this.title == null)
			this.title = this.getText(R.string.menu_item_ratings);

		return this.title;
	}

    private
	CharSequence title;

	/** Показывать только рейтинги пользователя. */
	public void setOnlyMyRatings() { this.onlyMyRatings = true; }

	/**
	 * Must be set before the view is created, because initListView reads it to choose the initial
	 * list and whether endless scrolling is attached.
	 */
	boolean onlyMyRatings;

	/**
	 * Создание представления.
	 * @param inflater              Построитель представлений.
	 * @param container             Контейнер.
	 * @param savedInstanceState    Сохраненное состояние.
	 * @return  Представление.
	 */
	@Override
	public
	View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(
				R.layout.ratings,
				container,
				false
			);

		// The swipe layout is also the listener for pull-to-refresh, which restarts loading from
		// the first page.
		this.swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
		this.swipeRefreshLayout.setColorSchemeResources(
				R.color.swipe_color1,
				R.color.swipe_color2,
				R.color.swipe_color3,
				R.color.swipe_color4
			);
		this.swipeRefreshLayout.setOnRefreshListener(this);
		this.listView = (ListView)this.swipeRefreshLayout.findViewById(R.id.list);

		this.initListView(inflater);
		this.initSearchPanel(view.findViewById(R.id.search_panel));

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public
				void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					KeyboardHelper.hideSoftKeyboard(RatingsFragment.this.getActivity());

					final RatingsAdapter adapter = (RatingsAdapter)parent.getAdapter();
					final Rating         rating = adapter.getRatingItem(position);

					if (rating == null)
						return;


					final FragmentActivity activity = RatingsFragment.this.getActivity();
					if (activity == null)
						return;

					final _Application app = (_Application)activity.getApplication();

					// The rating refers to an organization by entityId; if that organization is
					// not in the local database, the tap does nothing.
					final Organization organization = DbOrganizationsHelper.getOrganizationById(app.getDbHelper().getReadableDatabase(), rating.entityId);
					if (organization == null)
						return;

					// Phones are read as a separate query, only when the organization reports at
					// least one.
					if (organization.phones_count != 0)
						organization.phones = DbOrganizationsHelper.getOrganizationPhones(
								app.getDbHelper().getReadableDatabase(),
								organization.id
							);

					final OrganizationFragment detail = new OrganizationFragment();
					detail.setData(organization, null, null);
					// The organization screen opens on the page with index 2 instead of its first
					// page.
					detail.setInitPageIndex(2);

					RatingsFragment.this.openDetailFragment(detail, "OrganizationFragment");
				}
			});

		return view;
	}

	private
	SwipeRefreshLayout swipeRefreshLayout;

	protected
	ListView listView;

	protected
	void initListView(LayoutInflater inflater)
	{
		ArrayList<Rating> ratings = null;

		// When showing all ratings, the list starts with the ratings already held in the
		// application's root data, so something is visible before the first database load
		// finishes.
		final _Application app = (_Application)inflater.getContext().getApplicationContext();
		final RootData     rootData = app._rootData;

		if (rootData != null && !this.onlyMyRatings)
			ratings = rootData.ratings;

		if (ratings == null)
			ratings = new ArrayList<>();

		this.listView.setAdapter(this.adapter = new RatingsAdapter(inflater, ratings, false, false));
		// The listener is created in both modes, but it is attached to the list only for all
		// ratings, so the user's own ratings never page.
		this.endlessScrollListener = new EndlessScrollListener(this.adapter, this);

		if (!this.onlyMyRatings) this.listView.setOnScrollListener(this.endlessScrollListener);

		final MainActivity mainActivity = (MainActivity)this.getActivity();
		if (mainActivity != null)
		{
			// The endless listener is also registered with the bottom-bar scroll listener when the
			// activity returns one.
			final BottomBarHideScrollListener hideScrollListener = mainActivity.hideBottomBarOnScroll(this.listView);
			if (hideScrollListener != null)
				hideScrollListener.addScrollListener(this.endlessScrollListener);
		}
	}

	private
	EndlessScrollListener endlessScrollListener;

	@Override
	public
	void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Starts the first load as soon as the view exists.
        onRefresh();
    }

	/**
	 * Создание меню.
	 * @param menu      Меню.
	 * @param inflater  Строитель меню.
	 */
	@Override
	public
	void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
	{
		this.beforeCreateOptionsMenu(menu);
		inflater.inflate(R.menu.ratings, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Реакция на выбор в меню.
	 * @param item  Выбранный пункт меню.
	 * @return  Истина, если выбор обработан.
	 */
	@Override
	public
	boolean onOptionsItemSelected(MenuItem item)
	{
		if (R.id.action_add == item.getItemId())
		{
			// Adding a rating requires a signed-in user; if authorization ends without a social
			// network account, nothing opens.
			UserAuthorizationHelper.doActionWithUserPromptAuthorization(
					this,
					this.title,
					new UserAuthorizationController.AuthorizationCompleteListener()
					{
						@Override
						public
						void onAuthorizationComplete(SocialNetworkAuthData socialNetwork, Throwable error)
						{
							if (socialNetwork == null)
								return;

							final AddRatingFragment detail = new AddRatingFragment();
							detail.setData(RatingsFragment.this.getText(R.string.a84),
									0L, 0,
									"page_ratings"
								);
							// The add form gets this fragment as its target.
							detail.setTargetFragment(RatingsFragment.this, 0);

							RatingsFragment.this.openDetailFragment(detail, "AddRatingFragment");
						}
					}
				);
		}
		else
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	public
	void onRefresh()
	{
		// Clearing both flags lets loadData request pages again after a refresh.
		this.serverLoaded = this.dbLoaded = false;
		this.loadDataFromDb(0);
	}

	private
	void startSwipeRefreshing()
	{
		final SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;

		// The view may not exist yet or may be gone when a background task finishes.
		if (swipeRefreshLayout == null) return;
		if (swipeRefreshLayout.isRefreshing()) return;

		swipeRefreshLayout.setRefreshing(true);
	}

	private
	void stopSwipeRefreshing()
	{
		final SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;

		if (swipeRefreshLayout == null) return;
		if (!swipeRefreshLayout.isRefreshing()) return;

		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	protected
	String getTrackerLabel()
	{
		return TrackerEventHelper.makeLabel("section", "ratings");
	}

	/**
	 * Загрузка данных фрагмента.
	 */
	@Override
	public
	void loadData()
	{
		// Both the local table and the server are exhausted, so endless scrolling is switched off.
		if (this.dbLoaded && this.serverLoaded)
		{
			this.endlessScrollListener.setEnabled(false);
			return;
		}

		final RatingsAdapter adapter = (RatingsAdapter)this.adapter;
		// While a search filter is set, the filtered result is not extended page by page.
		if (adapter != null && adapter.isFilterSet()) return;

		this.loadDataFromDb(1);
	}

    /**
     * Загрузка рейтингов из локальной БД с заданным условием фильтрации и ограничением на число
     * @param startId id рейтинга, с которого начать загрузку
     * @param limit ограничение на максимальное число рейтингов, которое надо вернуть
     * @param pattern фраза, по которой надо выбрать данные
     * @return Рейтинги
     */
    public
    ArrayList<Rating> loadDataFromDb(long startId, int limit, String pattern)
    {
        final _Application app = (_Application)GlobalContext.getApplication();

        SQLiteDatabase db = app.getDbHelper().getWritableDatabase();

        // In my-ratings mode, only rows whose user_id belongs to a signed-in social network
        // account are selected.
        final String condition = this.onlyMyRatings ? " user_id in (select user_id from social_net_auth) " : null;

        return DbRatingsHelper.getRatings1(
            db,
            startId,
            limit,
            pattern,
            condition,
            new GenericCollectionAppendAdapter<Rating, ArrayList<Rating>>(new ArrayList<Rating>())
            {
                @Override public void add(Rating item) { this.getCollection().add(item); }
            });
    }
	/**
	 * Загрузка данных из локальной БД в адаптер
     * @param mark - 0 - загрузка с начала из локальной БД, затем обновление с сервера
     *               1 - дозагрузка следующей страницы из локальной БД
     *               2 - загрузка с начала из локальной БД без обращения к серверу
	 */
	private
	void loadDataFromDb(int mark)
	{
		// Only one local load runs at a time. A page request made while one is running is dropped,
		// not queued; a load from the start takes the place of the running one.
		if ((m_scrollTask != null) && !(AsyncTask.Status.FINISHED == m_scrollTask.getStatus()))
			if (1 == mark) return; else m_scrollTask.cancel(false);

		// Mode 2 behaves like mode 0 for the database but does not go on to the server;
		// updateFromServer is taken before the mode is folded to 0.
		final RatingsAdapter adapter = (RatingsAdapter)this.adapter;

		final _Application app = (_Application)GlobalContext.getApplication();
		final boolean      updateFromServer = (mark == 0);

		if (2 == mark)
			mark = 0;

		// Example: with 40 rows shown and mode 1, the count is 40, lastId is the id of the row at
		// index 39, and the result is appended at position 40. In mode 0 the count is 0, lastId is
		// Long.MAX_VALUE and the result replaces the list.
		final int     currentItemsCount = (mark == 0) ? 0 : adapter.getCount();
		final long    lastId = (currentItemsCount == 0) ? Long.MAX_VALUE :
				adapter.getRatingItem((mark < 0) ? 0 : (currentItemsCount - 1)).id;
		final int     internalMode      = mark;
		// The filter pattern is read on the UI thread, so the background query uses the filter as
		// it was when the load started.
		final String pattern = adapter.getFilterPattern();

		// A task cancelled by a later load never reaches onPostExecute, because AsyncTask calls
		// onCancelled instead, so its rows are never shown.
		app.getAsyncTaskExecutor().execute(m_scrollTask = new AsyncTask<Void, Void, ArrayList<Rating>>()
			{
				// Replaced in doInBackground before onPostExecute reads it.
				int pageSize = 20;

				@Override
				protected
				void onPreExecute()
				{
					startSwipeRefreshing();
				}

				@Override
				protected
				ArrayList<Rating> doInBackground(Void... params)
				{
					pageSize = RatingsFragment.this.onlyMyRatings ? 100 : 40;
					return loadDataFromDb(lastId, pageSize, pattern);
				}

				@Override
				protected
				void onPostExecute(ArrayList<Rating> news)
				{
                    // Clearing the loading flag first lets endless scrolling ask for the next page
                    // again.
                    RatingsFragment.this.endlessScrollListener.setLoading(false);
					// The user's own ratings are read in one page of up to 100 rows, so the local
					// side is finished after a single load.
					if (RatingsFragment.this.onlyMyRatings)
						RatingsFragment.this.dbLoaded = true;

					if (news == null || news.isEmpty())
					{
						// No rows came back, so there is nothing further to scroll to.
						RatingsFragment.this.endlessScrollListener.setEnabled(false);
					}
					else
					{
						// A short page means the table has no more rows. For example, 25 rows
						// against a page size of 40 marks the database as loaded.
						if (news.size() < pageSize)
							RatingsFragment.this.dbLoaded = true;

						if (currentItemsCount == 0)
						{
							adapter.setRatings(news, false);
							adapter.notifyDataSetChanged();
						}
						else
						{
							if (internalMode < 0)
							{
								adapter.appendRatings(0,                     news, false);
								adapter.notifyDataSetChanged();
							}
							else
							{
								adapter.appendRatings(currentItemsCount,      news, false);
								adapter.notifyDataSetChanged();
							}
						}

						if (!RatingsFragment.this.onlyMyRatings)
							RatingsFragment.this.endlessScrollListener.setEnabled(true);
					}

					// After a first-page load, the spinner stays on until the server request ends.
					if (true == updateFromServer) loadDataFromServer();
					else
					{
						stopSwipeRefreshing();
					}
					// Clearing the reference lets the next request start without the status check.
					m_scrollTask = null;
				}
			}, new Void[]{});
	}

	private
	void loadDataFromServer()
	{
		// At most one server request runs at a time; a second request made meanwhile is dropped.
		if ((m_updateTask != null) && !(AsyncTask.Status.FINISHED == m_updateTask.getStatus())) return;

		final _Application _app = (_Application)GlobalContext.getApplication();
		m_updateTask = new AsyncTask<Void, Void, ArrayList<Rating>>()
			{
				final _Application app = _app;
				// Set when at least one page was stored, so onPostExecute knows the list must be
				// reloaded.
				boolean m_updateFromDb;
				int     pageSize = onlyMyRatings ? 100 : 40;

				@Override
				protected
				void onPreExecute() {}

				@Override
				protected
				ArrayList<Rating> doInBackground(Void... params)
				{
					m_updateFromDb = false;

					final SQLiteDatabase db = this.app.getDbHelper().getWritableDatabase();
					// Paging starts from the newest updated_at already stored in the local ratings
					// table, at page 1, with the "gt:" condition.
					final DataReplicationHelper.PagingContext paging = new DataReplicationHelper.PagingContext(DbDataHelper.getMaxUpdatedAt(db, "ratings"), 1, "gt:");
					final boolean       onlyMy = onlyMyRatings;

					for ( ; !isCancelled(); )
					{
						// In my-ratings mode the request always asks for page 1 of published
						// ratings with the "gt:" condition and a start of 0, without using the
						// paging context.
						final HttpClient.Result result = RatingApi.getRatings(
								0, null,
								0,
								"updated_at",
								false,
                                onlyMyRatings ? "gt:" : paging.condition,
                                onlyMyRatings ? 0L : paging.startWith,
								"updated_at",
								pageSize,
                                onlyMyRatings ? 1 : paging.page,
                                onlyMyRatings ? "published" : "all",
								onlyMyRatings
						);
						// A null result and a null body both give null data.
						final ArrayList<Rating> data = (result != null) ? (ArrayList<Rating>)result.parseData : null;

                        // The user's own ratings are returned as they are after a single request,
                        // without being stored, and without the serverLoaded update and the table
                        // cleanup that follow the loop.
                        if (onlyMyRatings) return data;

						if (data == null || data.isEmpty()) break;

						m_updateFromDb = true;

						DbRatingsHelper.insertRatings(db, true, data);

						// Only a full page can have a successor. For example, with 40 rows the
						// updatedAt values of rows 38 and 39 move the paging context on; 12 rows
						// end the loop.
						if (data.size() >= pageSize)
							DataReplicationHelper.nextPage(
								data.get(data.size() - 2).updatedAt,
								data.get(data.size() - 1).updatedAt,
								paging
							);
						else break;
					}

					// A cancelled run leaves serverLoaded false, so a later refresh asks the
					// server again.
					if (!isCancelled())
						RatingsFragment.this.serverLoaded = true;

					DbDataHelper.clearTable(db, null, "ratings", false);
					return null;
				}

				@Override
				protected
				void onPostExecute(ArrayList<Rating> ratings)
				{
					// Cleared first so a new server request can start right away.
					m_updateTask = null;

                    if (onlyMyRatings)
                    {
                    	stopSwipeRefreshing();
						// A null list means the request failed, so serverLoaded stays false; an
						// empty list still marks the server as loaded.
						if (ratings != null)
						{
							if (!ratings.isEmpty())
							{
								final RatingsAdapter adapter = (RatingsAdapter)RatingsFragment.this.adapter;

								if (adapter != null)
									adapter.setRatings(ratings, true);
							}

							stopSwipeRefreshing();
							RatingsFragment.this.serverLoaded = true;
						}

						return;
					}

					// New rows were stored, so the list is reloaded from the first page with mode
					// 2. Mode 2 keeps the reload from asking the server again and starting another
					// round.
					if (true == m_updateFromDb)
					{
						RatingsFragment.this.dbLoaded = false;
						RatingsFragment.this.endlessScrollListener.setEnabled(true);
						RatingsFragment.this.loadDataFromDb(2);
					}
					else
					{
						// Nothing new arrived, so the rows already shown stay and only the spinner
						// stops.
						stopSwipeRefreshing();
					}
				}
			};

		_app.getAsyncTaskExecutor().execute(m_updateTask, new Void[]{});
	}

	/**
	 * True once the local table has no more rows for the current list.
	 */
	boolean dbLoaded;

	/**
	 * True once the server has no newer ratings left to store.
	 */
	boolean serverLoaded;

	/**
	 * The running local database load, or null.
	 */
	private
	AsyncTask<Void, Void, ArrayList<Rating>> m_scrollTask;

	/**
	 * The running server request, or null.
	 */
	private
	AsyncTask<Void, Void, ArrayList<Rating>> m_updateTask;
}
