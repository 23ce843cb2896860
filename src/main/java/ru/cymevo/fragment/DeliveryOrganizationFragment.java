/*
 * Shows one delivery organization: a header with background and logo images, rating, working
 * hours, minimum order, delivery time and price, above a tabbed pager of menu, reviews and info
 * pages. setData must be called before the view is built, because it loads the organization's
 * product categories from the database, nests child categories under their parents and resolves
 * the currency that createView and the pages read. Each page receives this fragment and calls back
 * into it, for example for link clicks and for opening detail screens. The shared Basket in
 * GlobalContext drives both the order-sum display and whether the shopping-bag menu item is
 * enabled.
 */
package ru.cymevo.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import ru.cymevo.IPermissionCodes;
import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Basket;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.ProductCategory;
import ru.cymevo.database.DbCurrenciesHelper;
import ru.cymevo.database.DbProductCategoryHelper;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.GenericCollectionAppendAdapter;
import ru.cymevo.utils.GlobalContext;
import ru.cymevo.utils.TextFormatter;
import ru.cymevo.utils.WorkScheduleHelper;
import ru.beldelix.IOnLinkClick;
import ru.beldelix.PermissionsUtils;
import ru.beldelix.PhoneUtils;

public class DeliveryOrganizationFragment extends BaseFragment implements IOnLinkClick {
	 public static final String NAME = "DeliveryOrganizationFragment";

	public DeliveryOrganizationFragment(){
		hasOptionsMenu();
	}

	/**
	 * Set to false after the first onViewCreated, so the page-open tracker event fires once per
	 * fragment instance even when the view is created again.
	 */
	private boolean bFirst = true;
	private DeliveryOrganization deliveryOrganization;
	private NestedScrollView nestedScrollView;
	
	/**
	 * Stores the organization and, when it is not null, fills in its categories and currency in
	 * place. A null leaves the fragment with no organization details and an empty title.
	 */
	public void setData(DeliveryOrganization deliveryOrganization) {
		this.deliveryOrganization = deliveryOrganization;
		if (this.deliveryOrganization != null) {
			prepare(this.deliveryOrganization);
		}
	}

	/**
	 * Built by initTabs. onCreateView resets the adapter's position only when both of these exist
	 * and the base class's saveView flag is set, which the menu page sets before it opens a
	 * category.
	 */
	PagerAdapter adapter;
	ViewPager viewPager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (saveView && viewPager != null && adapter != null) {
			adapter.resetCurrentPosition();

		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * The currency is looked up by currency_code only when the organization does not already carry
	 * one, so later setData calls reuse the resolved object.
	 */
	private void prepare(DeliveryOrganization deliveryOrganization) {
		prepareProductCategories(deliveryOrganization);
		if (deliveryOrganization.currency == null){
			deliveryOrganization.currency =  DbCurrenciesHelper.get(deliveryOrganization.currency_code);
		}
	}

	private void prepareProductCategories(DeliveryOrganization deliveryOrganization) {
		// Categories are loaded only when none are attached yet. An already populated list is kept
		// as it is, so a second prepare does not nest it again.
		if ((deliveryOrganization.productCategories == null) || (deliveryOrganization.productCategories.isEmpty()) ) {
			_Application app = (_Application) GlobalContext.getApplication();
			String selection = "delivery_organization_id = " + deliveryOrganization.id;
			// Reads the rows whose delivery_organization_id matches this organization. The
			// anonymous adapter appends each row to a fresh ArrayList, which becomes the flat list
			// before nesting.
			ArrayList<ProductCategory> list = DbProductCategoryHelper.get(app.getDbHelper().getWritableDatabase(), Integer.MAX_VALUE, "position", selection, Long.MIN_VALUE, new GenericCollectionAppendAdapter<ProductCategory, ArrayList<ProductCategory>>(new ArrayList<ProductCategory>()) {
				@Override
				public void add(ProductCategory param) {
					getCollection().add(param);
				}
			});
			// Move child categories under their parents; restart the scan after each removal
			ArrayList<ProductCategory> all = new ArrayList<>(list);
			// The parent lookup searches all, the full flat copy, so a parent is still found after
			// it has itself been removed from list as a child. Example: A (id 1, parent 0), B (id
			// 2, parent 1) and C (id 3, parent 2) end as list [A], with A.children [B] and
			// B.children [C].
			for (int i = 0; i < list.size(); i++) {
				ProductCategory child = list.get(i);
				if (0 != child.parent_id) {
					list.remove(i);
					// With -1, the loop's i++ starts the scan again at index 0, because the
					// removal shifted the later elements down.
					i = -1;
					for(ProductCategory parent: all) {
						if (parent.id == child.parent_id) {
							if (parent.children == null)
								parent.children = new ArrayList<>();
							parent.children.add(child);
							child.parent = parent;
							break;
						}
					}
				}
			}
			// Only categories with parent_id 0 remain in the stored list.
			deliveryOrganization.productCategories = list;
		}
	}

	@Override
	public CharSequence getTitle() {
		// Returns an empty title while no organization is set.
		return deliveryOrganization != null ? deliveryOrganization.title : "";
	}

	@Nullable
	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.delivery_fragment, parent, false);
		_Application application = (_Application) inflater.getContext().getApplicationContext();



		nestedScrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
		// The listener attached below reacts to scroll changes of this view.
		nestedScrollView.setNestedScrollingEnabled(false);

		// Without an organization the header stays unfilled and no pages are created, so adapter
		// and viewPager remain null.
		if (deliveryOrganization != null) {
			initImages(view, application);
			initInfo(view);
			initTabs(view);
		}
		// Assumes the host activity is a MainActivity; the cast fails for any other host.
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			BottomNavigationBar bottomBar = mainActivity.getBottomNavigationBar();
			if (bottomBar != null) {
				nestedScrollView.setOnScrollChangeListener(new BottomBarScrollNestedViewOnScrollChangeListener(bottomBar));
			}
		}
		return view;
	}

	private void initTabs(View view){

		TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
		// The order of addFragment calls sets the tab order: menu, reviews, info. Each page gets
		// the organization, this fragment as its callback target and its tab title.
		adapter = new PagerAdapter(getChildFragmentManager());

		DeliveryOrganizationMenuFragment menuFragment = new DeliveryOrganizationMenuFragment();
		menuFragment.setData(deliveryOrganization, this, getString(R.string.delivery_organization_menu));
		adapter.addFragment(menuFragment);

		DeliveryOrganizationReviewsFragment reviewsFragment = new DeliveryOrganizationReviewsFragment();
		reviewsFragment.setData(deliveryOrganization, this, getString(R.string.delivery_organization_reviews));
		adapter.addFragment(reviewsFragment);

		DeliveryOrganizationInfoFragment infoFragment = new DeliveryOrganizationInfoFragment();
		infoFragment.setData(deliveryOrganization, this, getString(R.string.delivery_organization_info));
		adapter.addFragment(infoFragment);

		viewPager = (ViewPager) view.findViewById(R.id.pager);
		// The limit equals the page count, three here, so every page stays alive off screen and
		// switching tabs does not rebuild it.
		viewPager.setOffscreenPageLimit(adapter.getCount());
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);

		int countTabs = tabLayout.getTabCount();
		// setupWithViewPager has already created one tab per adapter page, and each of them now
		// gets the same custom layout.
		for(int i = 0; i < countTabs; i++){
			TabLayout.Tab selectedTab = tabLayout.getTabAt(i);
			selectedTab.setCustomView(R.layout.delivery_org_layout_tab);
		}
	}


	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(bFirst){
			bFirst = false;
			// entity_id is reported as 0 when no organization is set.
			TrackerEvent event = new TrackerEvent(TrackerHelper.getTracker(view), "pages", "open", "page", "delivery_organization", TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf((null != deliveryOrganization ? deliveryOrganization.id : 0L))));
			TrackerEventHelper.sendEventStatistics(event);
		}
		// Runs on every view creation. The host shows the basket's sum only when it formats to
		// non-empty text.
		Basket localBasket = GlobalContext.getRootData().basket;
		if(null != localBasket){
			String sumText = localBasket.getSumText(view.getContext(), false);
			if(false == TextUtils.isEmpty(sumText)){
				MainActivity ac = (MainActivity) getActivity();
				if(null != ac){
					ac.showOrderSum(sumText);
				}
			}
		}
	}
	String tempPhone;
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the call-phone request is handled. The number comes from tempPhone, which
		// makePhoneCall stores before it asks for permission.
		if (null != permissions && null != grantResults) {
			switch (requestCode) {
				case IPermissionCodes.PERMISSION_CALL_PHONE_RC: {
					if (PermissionsUtils.isAllPermissionsGranted(permissions, grantResults)) {
						// Passing false skips the permission check, since the permission was just
						// granted.
						makePhoneCall(tempPhone, false);
					}
					return;
				}
			}
		}
	}

	/**
	 * A null or empty number, or a detached fragment, does nothing. Without the permission it
	 * requests CALL_PHONE and returns, and the call is then made in onRequestPermissionsResult. A
	 * tracker event with entity_id and phone is sent only when makeCall reports success.
	 */
	void makePhoneCall(String phone, boolean checkPermission) {
		if (phone == null || phone.length() == 0) return;
		tempPhone = phone;
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		if (checkPermission && !PermissionsUtils.checkPermission(activity, Manifest.permission.CALL_PHONE)) {
			String permissions[] = new String[1];
			permissions[0] = Manifest.permission.CALL_PHONE;
			requestPermissions("OrganizationFragment", permissions, IPermissionCodes.PERMISSION_CALL_PHONE_RC);
			return;
		}
		if (true == PhoneUtils.makeCall(activity, phone)) {
			long id = (null != deliveryOrganization ? deliveryOrganization.id : 0L);
			TrackerEvent event = new TrackerEvent(TrackerHelper.getTracker(activity), "pages", "call", "call", "delivery_organization", TrackerEventHelper.appendLabelParameter(TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf(id)), TrackerEventHelper.makeLabelParameter("phone", phone)), id);
			TrackerEventHelper.sendEventStatistics(event);
		}
	}


	@Override
	public void onLinkClick(URLSpan span, View parent) {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (null == mainActivity)
			return;
		String url = span.getURL();
		// With no organization the fallback, getTitle, gives an empty title.
		CharSequence title = deliveryOrganization != null ? deliveryOrganization.title : getTitle();
		mainActivity.openUrl(url, title, false);
		long id = (null != deliveryOrganization ? deliveryOrganization.id : 0L);
		TrackerEvent event = new TrackerEvent(TrackerHelper.getTracker(parent), "pages", "site-click", "open-link", "delivery_organization", TrackerEventHelper.appendLabelParameter(TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf(id)), TrackerEventHelper.makeLabelParameter("url", url)), id);
		TrackerEventHelper.sendEventStatistics(event);
	}



	private void initInfo(View view) {
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		// Steps of 0.05 let the bar show fractional ratings such as 4.35 instead of rounding them
		// to the default half steps.
		ratingBar.setStepSize(0.05f);
		ratingBar.setRating((float) deliveryOrganization.votes_rating);
		
		Context context = view.getContext();
		Resources resources = context.getResources();
		String workingTime = WorkScheduleHelper.getWorkingTime(context, deliveryOrganization.workSchedule);
		TextView working_time = (TextView) view.findViewById(R.id.working_time);
		working_time.setText(workingTime);
		TextFormatter textFormatter = new TextFormatter();

		TextView min_order_price = (TextView) view.findViewById(R.id.min_order_price);

		min_order_price.setText(textFormatter.getPriceString(context,deliveryOrganization.min_order_price,deliveryOrganization.currency));

		TextView delivery_time = (TextView) view.findViewById(R.id.delivery_time);

		delivery_time.setText(textFormatter.getTimeString(resources, deliveryOrganization.delivery_time));

		TextView delivery_price = (TextView) view.findViewById(R.id.delivery_price);
		// A price of 0 or less shows the free label instead of a formatted amount.
		if(deliveryOrganization.delivery_price > 0) {
			delivery_price.setText(  textFormatter.getPriceString(context,deliveryOrganization.delivery_price,deliveryOrganization.currency));
		}
		else
			delivery_price.setText(R.string.price_free);
	}

	private void initImages(View view, _Application application) {
		String logo = null;
		String bg_image = null;
		// bg_image is converted with toString. A missing or empty result skips the load, and the
		// same rule applies to logo below.
		if (deliveryOrganization.bg_image != null)
			bg_image = deliveryOrganization.bg_image.toString();
		DisplayImageOptions options = null;
		if (bg_image != null && bg_image.length() != 0) {
			// Display options are built at most once and shared by both image loads.
			options = application.generateDefaultImageOptionsBuilder().build();
			application.getImageLoader().displayImage(bg_image, (ImageView) view.findViewById(R.id.bg_image), options);
		}
		if (deliveryOrganization.logo != null)
			logo = deliveryOrganization.logo;
		if (logo != null && logo.length() != 0) {
			if (options == null)
				options = application.generateDefaultImageOptionsBuilder().build();
			application.getImageLoader().displayImage(logo, (ImageView) view.findViewById(R.id.image), options);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		// Hides the order sum and restores the bottom bar state before the base detach runs.
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			mainActivity.hideOrderSum(true);
		}
		restoreBottomBarState();
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		beforeCreateOptionsMenu(menu);
		// Clearing the menu after beforeCreateOptionsMenu leaves only the items of the delivery
		// menu.
		menu.clear();
		inflater.inflate(R.menu.delivery, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
   @Override
   public void onPrepareOptionsMenu(Menu menu) {
       super.onPrepareOptionsMenu(menu);
   		// The shopping bag is enabled at full opacity only when a basket exists and its sum is
   		// above zero. Otherwise it is disabled and drawn at alpha 77 of 255, about 30 percent.
   		MenuItem item = menu.findItem(R.id.shopping_bag);
   		if (item != null) {
   			Basket basket = GlobalContext.getRootData().basket;
   			if (basket != null) {
   				double summ = basket.getSum();
   				if (summ > 0f) {
   					item.setEnabled(true);
   					item.getIcon().setAlpha(255);
   				} else {
   					item.setEnabled(false);
   					item.getIcon().setAlpha(77);
   				}
   			} else {
   				item.setEnabled(false);
   				item.getIcon().setAlpha(77);
   			}
   		}
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
	   if(R.id.shopping_bag == item.getItemId()){
		   openBasket();
		   return true;
	   }
	   return super.onOptionsItemSelected(item);
   }

	@Override
	public void onRightIndicatorClick(View view) {
		// The view is disabled only while the synchronous openBasket call runs, and it is enabled
		// again right after.
		view.setEnabled(false);
		openBasket();
		view.setEnabled(true);
	}
	
	/**
	 * Opens the basket screen as a detail fragment and does nothing when there is no basket or the
	 * basket is empty.
	 */
	private void openBasket() {
		Basket basketData = GlobalContext.getRootData().basket;
		if (basketData == null)
			return;
		
		if (basketData.isEmpty())
			return;

		openDetailFragment(new DeliveryBasketFragment(), "DeliveryBasketFragment");
	}
}
