/*
 * Shows the delivery organizations as a searchable, endlessly scrolled list, read from the local
 * SQLite database and refreshed from the server. Data moves in pages of 40: loadDataFromDb(int)
 * reads a page on a background task, then replaces, prepends or appends it in the adapter. In mode
 * 0 it then starts loadDataFromServer, and when that sync finishes it reloads from the database in
 * mode 2, which does not start another sync. The kitchen cache m_kitchens is shared by these loads
 * and is used to attach kitchens to each organization. Opening a detail screen disables the list,
 * the adapter and the scroll listeners until the transition call returns.
 */
package ru.cymevo.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.adapter.DeliveryOrganizationsAdapter;
import ru.cymevo.data.Basket;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.Kitchen;
import ru.cymevo.database.DbDeliveryOrganizationsHelper;
import ru.cymevo.database.DbKitchenHelper;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.utils.BottomBarHideScrollListener;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.MarketReplicationHelper;
import ru.beldelix.EndlessScrollListener;
import ru.beldelix.KeyboardHelper;

public class DeliveriesFragment extends SearchableListFragment
	implements SwipeRefreshLayout.OnRefreshListener, EndlessScrollListener.EndlessListener,
		AdapterView.OnItemClickListener
{
	public static final String NAME = "DeliveriesFragment";
	private SwipeRefreshLayout swipeRefreshLayout;
	protected ListView listView;
	private ProgressBar progressBar;
	private EndlessScrollListener еndLessScrollListener;
	private BottomBarHideScrollListener bottomBarHideScrollListener;

	public DeliveriesFragment()
	{
		hasOptionsMenu();
	}

	@Override
	public CharSequence getTitle()
	{
		return this.getText(R.string.menu_item_delivery);
	}

	/**
	 * Формирование представления списка.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.deliveries, container, false/*attachToRoot*/);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeResources(
			R.color.swipe_color1, R.color.swipe_color2, R.color.swipe_color3, R.color.swipe_color4);
		swipeRefreshLayout.setOnRefreshListener(this);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		listView = (ListView) swipeRefreshLayout.findViewById(R.id.list);

		initListView(inflater);

		View searchBarView = rootView.findViewById(R.id.search_panel);
		initSearchPanel(searchBarView);

		listView.setOnItemClickListener(this);

		return rootView;
	}

	protected void initListView(LayoutInflater inflater)
	{
		// initListView must run after listView is assigned in createView, and it needs the host to
		// be MainActivity. The empty footer is as tall as the bottom bar plus the search bar.
		MainActivity homeActivity = (MainActivity)getActivity();
		View footerView =
			BottomBarUtils.addEmptyFooterView(listView, homeActivity.getBottomBarHeightWithSearchBar());

		// The adapter starts empty; rows arrive only through the onPostExecute of
		// loadDataFromDb(int).
		adapter = new DeliveryOrganizationsAdapter(inflater, new ArrayList<DeliveryOrganization>(), this);
		listView.setAdapter(adapter);

		// Слушатель (установить перед bottomBarHideScrollListener)
		еndLessScrollListener = new EndlessScrollListener(adapter, this);
		// The endless listener is not set on the list directly. It gets scroll events only by
		// being chained into the bottom-bar listener, and it is chained only when the activity
		// returns a non-null listener.
		bottomBarHideScrollListener = homeActivity.hideBottomBarOnScroll(listView);
		if(bottomBarHideScrollListener != null)
		{
			bottomBarHideScrollListener.addScrollListener(еndLessScrollListener);
		}
		BottomBarUtils.setupListViewWithBottomBarNavigator(homeActivity, listView, footerView);
	}

	// UI

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		beforeCreateOptionsMenu(menu);
		inflater.inflate(R.menu.deliveries, menu);
		super.onCreateOptionsMenu(menu, inflater);

		ListView listView = this.listView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(R.id.shopping_bag == item.getItemId())
		{
			openBasket();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// implements SwipeRefreshLayout.OnRefreshListener

	@Override
	public void onRefresh()
	{
		// A non-empty list syncs with the server first: the swipe spinner shows, then the whole
		// list is reloaded in mode 2. An empty list only reads from the database in mode 1; with
		// zero items that starts from anchor 0 and shows the progress bar instead of the spinner.
		if(adapter.getCount() > 0)
		{
			loadDataFromServer(Menu.NONE/*0*/);
		}
		else
		{
			loadDataFromDb(Menu.FIRST/*1*/);
		}
	}

	// EndlessListener

	@Override
	public void loadData()
	{
		// Called through EndlessListener. Mode 1 appends the next page after the last loaded item.
		DeliveryOrganizationsAdapter adapter = (DeliveryOrganizationsAdapter)this.adapter;
		if( adapter != null && false == adapter.isFilterSet() )
		{
			// Во время выполнения фильтра подгрузка данных по скроллингу отключена
			loadDataFromDb(Menu.FIRST/*1*/);
		}
	}

	// Data

	@Override
	protected String getTrackerLabel()
	{
		return TrackerEventHelper.makeLabel("section", "delivery_organizations");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Puts the basket sum in the toolbar; onDetach hides it again.
		showBasketSum(true);

		// Mode 0 shows the cached rows first, rebuilds the kitchen cache and then starts a server
		// sync.
		loadDataFromDb(Menu.NONE/*0*/);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDetach()
	{
		final MainActivity homeActivity = (MainActivity)getActivity();
		if (homeActivity != null)
		{
			homeActivity.hideOrderSum(true);
		}
		super.onDetach();
	}

	/**
	 * Подключение суммы корзины к тулбару.
	 */
	private void showBasketSum(boolean safe)
	{
		// The safe flag goes straight to Basket.getSumText: true on first display, false when
		// returning from the back stack.
		Basket basket = GlobalContext.getRootData().basket;
		if( null != basket )
		{
			final MainActivity homeActivity = (MainActivity) getActivity();
			if (homeActivity != null)
			{
				homeActivity.showOrderSum(basket.getSumText(homeActivity, safe));
			}
		}
	}

	private void openBasket()
	{
		openDetailFragment(new DeliveryBasketFragment(), DeliveryBasketFragment.NAME);
	}

	/**
	 * Реакция на нажатие правой кнопки с содержимым заказа.
	 */
	@Override
	public void onRightIndicatorClick(View view)
	{
		openBasket();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.shopping_bag);
		if( null != menuItem )
		{
			Basket basket = GlobalContext.getRootData().basket;
			// A basket with a positive sum gets an enabled, fully opaque icon (255). A missing
			// basket or a zero-sum basket disables the item and dims the icon to alpha 77.
			if(null != basket && basket.getSum() > 0)
			{
				// Корзина не пуста
				menuItem.setEnabled(true);
				(menuItem.getIcon()).setAlpha(255);
			}
			else
			{
				// Корзина пуста
				menuItem.setEnabled(false);
				(menuItem.getIcon()).setAlpha(77);
			}
		}
	}

	// implements AdapterView.OnItemClickListener

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		KeyboardHelper.hideSoftKeyboard(getActivity());

		// A null item is reported with a toast, and nothing is opened.
		DeliveryOrganization deliveryOrganization = (DeliveryOrganization)(adapter.getItem(position));
		if( null == deliveryOrganization )
		{
			Toast.makeText(view.getContext(), "internal adapter error", Toast.LENGTH_LONG).show();
			return;
		}

		DeliveryOrganizationFragment fragment = new DeliveryOrganizationFragment();
		fragment.setData(deliveryOrganization);
		openDetailFragment(fragment, "DeliveryOrganizationFragment");
	}

	@Override
	public boolean openDetailFragment(Fragment fragment, String name)
	{
		// Hides both loading indicators, and blocks list clicks and scroll-triggered loads while
		// the transaction is issued. Everything is enabled again right after, and again in
		// onFragmentRestoredFromBackStack.
		setEnabled(false);
		showProgressBar(false);
		stopSwipeRefreshing();
		boolean res = super.openDetailFragment(fragment, name);
		setEnabled(true);
		return res;
	}

	private void setEnabled(boolean enabled)
	{
		if( null != listView )
		{
			listView.setEnabled(enabled);
		}
		DeliveryOrganizationsAdapter adapter = (DeliveryOrganizationsAdapter)this.adapter;
		if( null != this.adapter )
		{
			adapter.setEnabled(enabled);
		}
		if(null != еndLessScrollListener)
		{
			еndLessScrollListener.setEnabled(enabled);
		}
		if(null != bottomBarHideScrollListener)
		{
			bottomBarHideScrollListener.setEnabled(enabled);
		}
	}

	/**
	 * The current server sync task. When it is non-null and not FINISHED, a sync is in progress;
	 * its onPostExecute clears it.
	 */
	private AsyncTask<Void, Void, Void> m_updateTask;

	// Кэш ссылок на кухни.
	LongSparseArray<Kitchen> m_kitchens = null;

	/**
	 * Runs on a background thread, called from loadDataFromDb(int). It returns an empty list when
	 * detached; otherwise it passes lastPos, lastId, a limit of 40 and filterPattern to
	 * DbDeliveryOrganizationsHelper.get1. The kitchen cache, keyed by kitchen id, is rebuilt when
	 * it is null or when mode is 0, which mode 2 also becomes. Each organization then gets only
	 * the cached kitchens that are present and not deleted; an id missing from the cache is
	 * dropped silently.
	 */
	public ArrayList<DeliveryOrganization> loadDataFromDb(int mode, long lastId, int lastPos, final String filterPattern)
	{
		final Activity activity = getActivity();
		if (activity == null)
		{
			return new ArrayList<>();
		}

		final _Application application = (_Application) activity.getApplicationContext();
    	SQLiteDatabase db = application.getDbHelper().getWritableDatabase();

		// Кэшируем ссылки на кухни.
		if(m_kitchens == null || mode == 0)
		{
			m_kitchens = DbKitchenHelper.get(db, Integer.MAX_VALUE, "id", 0L,
				new GenericCollectionAppendAdapter<Kitchen, LongSparseArray<Kitchen>>(new LongSparseArray<Kitchen>())
			{
				@Override
				public void add(Kitchen item)
				{
					getCollection().append(item.id, item);
				}
			});
		}

		return DbDeliveryOrganizationsHelper.get1(db, lastPos, lastId, 40,
			filterPattern,
			new GenericCollectionAppendAdapter<DeliveryOrganization, ArrayList<DeliveryOrganization>>(new ArrayList<DeliveryOrganization>())
			{
				@Override
				public void add(DeliveryOrganization item)
				{
					item.kitchens = new ArrayList<Kitchen>();
					for(Long kitchenId : item.kitchen_ids)
					{
						Kitchen kitchen = m_kitchens.get(kitchenId);
						if(kitchen != null && !kitchen.isDeleted)
						{
							item.kitchens.add(kitchen);
						}
					}

					getCollection().add(item);
				}
			});
	}

	/**
	 * Mode 0 reloads from the start with the swipe spinner and then syncs with the server. Mode 1
	 * appends after the last item with the progress bar. Mode 2 reloads like mode 0 but starts no
	 * sync. A negative mode prepends, using the first item as the anchor. Anchors and the filter
	 * are read on the UI thread before the task starts.
	 */
	private void loadDataFromDb(final int mode)
	{
		final Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		final _Application application = (_Application) activity.getApplicationContext();
		final DeliveryOrganizationsAdapter dataAdapter = (DeliveryOrganizationsAdapter) adapter;

		final boolean updateFromServer = (mode == 0);

		// Режим 2 (после обновления с сервера) загружает данные как режим 0
		final int internalMode = (2 == mode) ? Menu.NONE/*0*/ : mode;

		// Example: with 40 rows in mode 1, dataCount is 40, lastId and lastPos come from item 39,
		// and the new page is inserted at index 40. In modes 0 and 2, dataCount is 0, both anchors
		// are 0, and setObjects replaces the whole list.
		final int dataCount = (internalMode == Menu.NONE) ? 0 : dataAdapter.getDataCount();
		final long lastId =
			(dataCount == 0)? 0:
			(internalMode < 0? dataAdapter.getItem(0): dataAdapter.getItem(dataCount - 1)).id;
		final int lastPos =
			(dataCount == 0)? 0:
			(internalMode < 0? dataAdapter.getItem(0): dataAdapter.getItem(dataCount - 1)).position;
		final String filterPattern = dataAdapter.getFilterPattern();

		application.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, ArrayList<DeliveryOrganization>>()
		{
			@Override
			protected void onPreExecute()
			{
				if( mode != Menu.NONE/*0*/ && 2 != mode )
				{
					showProgressBar(true);
					stopSwipeRefreshing();
				}
				else
				{
					startSwipeRefreshing();
					showProgressBar(false);
				}
			}

			@Override
			protected ArrayList<DeliveryOrganization> doInBackground(final Void... params)
			{
				ArrayList<DeliveryOrganization> res = loadDataFromDb(
					internalMode,
					lastId,
					lastPos,
					filterPattern);
				return res;
			}

			@Override
			protected void onPostExecute(final ArrayList<DeliveryOrganization> data)
			{
				stopSwipeRefreshing();
				showProgressBar(false);
				if(dataCount == 0 )
				{
					dataAdapter.setObjects(data, false);
				}
				else if( internalMode < 0 )
				{
					dataAdapter.addObjects(0, data, false);
				}
				else
				{
					dataAdapter.addObjects(dataCount, data, false);
				}
				dataAdapter.notifyDataSetChanged();
				// The endless listener is enabled again after every load, whether or not any rows
				// came back.
				еndLessScrollListener.setEnabled(true);

				// Only mode 0 starts the server sync. The sync ends with a mode 2 reload, so the
				// two loads do not trigger each other again.
				if( true == updateFromServer )
				{
					loadDataFromServer(mode);
				}
			}
		});
	}

	private void loadDataFromServer(final int mode)
	{
		// A request made while a sync is still pending or running is dropped, so repeated swipes
		// cannot start parallel syncs.
		if(m_updateTask != null && AsyncTask.Status.FINISHED != m_updateTask.getStatus())
		{
			// Already loading
			return;
		}

		final FragmentActivity activity = getActivity();
		if(activity == null)
		{
			return;
		}

		final _Application app = (_Application)activity.getApplicationContext();
		app.getAsyncTaskExecutor().execute(m_updateTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void[] args)
			{
				// Blocks this worker thread until replication ends. The controller lets
				// replication poll whether this task was cancelled.
				MarketReplicationHelper.loadDataFromServer(app, false, new MarketReplicationHelper.ICancelableOperationController()
				{
					@Override
					public boolean isCancelled()
					{
						return m_updateTask.isCancelled();
					}
				});

				return null;
			}

			@Override
			protected void onPreExecute()
			{
				if(mode == 0)
				{
					startSwipeRefreshing();
					showProgressBar(false);
				}
				else
				{
					showProgressBar(true);
					stopSwipeRefreshing();
				}
			}

			@Override
			protected void onPostExecute(final Void res)
			{
				m_updateTask = null;
				stopSwipeRefreshing();
				showProgressBar(false);
				// Reloads the whole list from the database so that it shows the replicated data.
				loadDataFromDb(2);
			}
		});
	}

	// UI

	void startSwipeRefreshing()
	{
		final FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		SwipeRefreshLayout swipeLayout = this.swipeRefreshLayout;
		// Changes the state only when it differs, and does nothing once the fragment has no
		// activity, because tasks may finish after it is detached.
		if(swipeLayout != null && !swipeLayout.isRefreshing())
		{
			swipeLayout.setRefreshing(true);
		}
	}

	void stopSwipeRefreshing()
	{
		final FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}

		SwipeRefreshLayout swipeLayout = this.swipeRefreshLayout;
		if(swipeLayout != null && swipeLayout.isRefreshing())
		{
			swipeLayout.setRefreshing(false);
		}
	}

	void showProgressBar(boolean value)
	{
		final FragmentActivity activity = this.getActivity();
		if (activity == null)
		{
			return;
		}
		ProgressBar progressBar = this.progressBar;
		if(progressBar != null)
		{
			int visibility = value ? View.VISIBLE : View.GONE;
			progressBar.setVisibility(visibility);
		}
	}

	@Override
	public void onFragmentRestoredFromBackStack()
	{
		// Undoes any disabled state left by openDetailFragment, and shows the basket sum again
		// with safe set to false.
		setEnabled(true);
		showBasketSum(false);
	}
}
