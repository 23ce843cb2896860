/*
 * Shows the shared basket as a list with its total and an order button. The bottom navigation bar
 * is hidden while this screen is shown, and its auto-hide is turned back on at detach. createView
 * makes sure GlobalContext holds a basket and loads the basket's currency from the database when
 * it is unset; the adapter reports plus, minus and item clicks back here. Each quantity change
 * refreshes the sums on screen and in the toolbar, marks the basket for server sync and writes a
 * checkpoint asynchronously. When the basket has no server id yet, onViewCreated replicates it on
 * a background task before sending the page-open statistics event.
 */
package ru.cymevo.fragment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.adapter.BasketProductPageAdapter;
import ru.cymevo.data.Basket;
import ru.cymevo.data.BasketItem;
import ru.cymevo.database.DbBasketHelper;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GlobalContext;

public class DeliveryBasketFragment extends BaseFragment implements BasketProductPageAdapter.IOnClickListener, View.OnClickListener
{
	public static final String NAME = "DeliveryBasketFragment";
	BasketProductPageAdapter adapter;
	Basket basket;
	View orderButton;
	TextView textViewSum;
	private String title;

	@Override
	public CharSequence getTitle()
	{
		// The title string is looked up once and then cached.
		if(title == null)
			title = GlobalContext.getApplication().getString(R.string.delivery_basket_title);
		return title;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View basketContainer = inflater.inflate(R.layout.delivery_backet, container, false);
		basketContainer.setClickable(true);
		orderButton = basketContainer.findViewById(R.id.order);
		orderButton.setOnClickListener(this);
		{
			BottomNavigationBar bottomNavigationBar = ((MainActivity) getActivity()).getBottomNavigationBar();
			bottomNavigationBar.hide(false);
			bottomNavigationBar.setAutoHideEnabled(false);
		}

		textViewSum = (TextView)basketContainer.findViewById(R.id.sum);

		final Context context = inflater.getContext();
		final _Application application = (_Application)(context.getApplicationContext());

		// A new basket is stored in GlobalContext, so the delivery list's menu and toolbar sum
		// read the same object.
		this.basket = GlobalContext.getRootData().basket;
		if(this.basket == null)
		{
			this.basket = new Basket();
			GlobalContext.getRootData().basket = this.basket;
		}

		// A missing currency is read from the database synchronously, on the UI thread, before the
		// sum text is formatted.
		if(this.basket.currency == null)
		{
            SQLiteDatabase db = application.getDbHelper().getReadableDatabase();
            DbBasketHelper.extractCurrency(db, this.basket);
		}

		textViewSum.setText(basket.getSumText(context, false));
		ListView listView = (ListView)basketContainer.findViewById(R.id.list);
		adapter = new BasketProductPageAdapter(inflater, basket, this);
		listView.setAdapter(adapter);

		return basketContainer;
	}

	@Override
	public void onDetach()
	{
		final MainActivity homeActivity = (MainActivity)getActivity();
		final BottomNavigationBar bottomNavigationBar = homeActivity.getBottomNavigationBar();
		{
			bottomNavigationBar.setAutoHideEnabled(true);
		}
		super.onDetach();
	}

	@Override
	public void onPlusClick(View sender, Basket basket, BasketItem item)
	{
		// The sum is refreshed before the sync flag and the checkpoint are set. The first argument
		// is true when this click brought the item's quantity to 1.
		updateBasketSum(basket, true);
		basket.needSyncWithServer = true;
		Basket.flushBasketCheckpointAsync(1 == item.quantity_of_product, basket, (_Application)getActivity().getApplicationContext());
	}

	private void updateBasketSum(Basket basket, boolean safe)
	{
		final MainActivity homeActivity = (MainActivity)getActivity();
		if( null == homeActivity )
		{
			return;
		}
		// Reads getSum before and after getSumText. When exactly one reading is zero, the options
		// menu is invalidated so that the host runs onPrepareOptionsMenu again. The order button
		// is enabled only for a positive sum, and an empty sum text is shown as "0".
		final float sumFromEvent = basket.getSum();
		final String sumText = basket.getSumText(homeActivity, safe);
		final float sumFromFunc = basket.getSum();
		if((sumFromEvent == 0 && sumFromFunc > 0) || (sumFromEvent > 0 && sumFromFunc == 0))
		{
			// Корзина была пуста и теперь не пуста, либо наоборот - нужно обновить меню
			homeActivity.supportInvalidateOptionsMenu();
		}
		orderButton.setEnabled(sumFromFunc > 0);
		homeActivity.showOrderSum(sumText);
		if(null != sumText && sumText.length() != 0)
		{
			textViewSum.setText(sumText);
		}
		else
		{
			textViewSum.setText("0");
		}
	}

	@Override
	public void onMinusClick(View sender, Basket basket, BasketItem item)
	{
		updateBasketSum(basket, true);
		basket.needSyncWithServer = true;
		// Here the first argument is true when the item's quantity dropped to 0.
		Basket.flushBasketCheckpointAsync(0 == item.quantity_of_product, basket, (_Application)getActivity().getApplicationContext());
	}

	@Override
	public void onItemClick(View sender, Basket basket, BasketItem item)
	{
		DeliveryProductFragment fragment = new DeliveryProductFragment();
		fragment.setData(basket.currency, item.getProduct(), item.quantity_of_product, true);
		setSaveView(true);
		openDetailFragment(fragment, "DeliveryProductFragment");
	}

	@Override
	public void onClick(View sender)
	{
		final int idOfSender = sender.getId();

		if (R.id.order == idOfSender)
		{
			sender.setEnabled(false);
			doOrder(sender);
			sender.setEnabled(true);
		}
	}

	private void doOrder(View sender)
	{
		Basket basket = GlobalContext.getRootData().basket;
		// A missing basket, or a sum of exactly 0, shows an error toast instead of opening the
		// order screen.
		if( null == basket || 0 == basket.getSum() )
		{
			showErrorToast(R.string.empty_basket_error);
			return;
		}

		openDetailFragment(new OrderFragment(), "OrderFragment");
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if(basket != null)
		{
			// A positive cms_basket_id means the server already has the basket, so the statistics
			// event is sent at once.
			if(basket.cms_basket_id > 0)
			{
				sendOnOpenStatistics();
			}
			else
			{
				final _Application application = (_Application)(view.getContext().getApplicationContext());
				// The flush runs synchronously inside this background task. The event is sent only
				// if it leaves a positive id; if the id is still not positive, nothing is sent.
				application.getAsyncTaskExecutor().execute(new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						// Реплицируем корзину для получения ее id с сервера
						Basket.flushBasketCheckpoint(true, basket, application);

						// Отправка события статистики
						if(basket.cms_basket_id > 0 )
						{
							sendOnOpenStatistics();
						}
						return null;
					}
				});
			}
		}
	}

	void sendOnOpenStatistics()
	{
		// May run on the UI thread or on a background thread. The basket's server id becomes the
		// delivery_cart_id label parameter.
		TrackerEventHelper.sendEventStatistics(new TrackerEvent(
			TrackerHelper.getTracker(GlobalContext.getApplication()),
			"pages", "open", "page", "delivery_org_cart",
			TrackerEventHelper.makeLabelParameter("delivery_cart_id", Long.toString(basket.cms_basket_id))));
	}

	@Override
	public boolean isSupportsBottomBar()
	{
		return false;
	}
}
