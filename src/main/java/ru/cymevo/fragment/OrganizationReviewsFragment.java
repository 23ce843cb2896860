/*
 * Shows an organization's reviews as a list with an "add review" header and a report-error footer.
 * `onViewCreated` starts a progress indicator and calls `refresh`, which loads the first page of
 * up to `page_size` ratings on the app's async executor. Scrolling near the end makes
 * `EndlessScrollListener` call `loadData`, which asks for the next page older than the last shown
 * rating. An empty page turns endless loading off; a refresh turns it back on. Network failures
 * swap the list for an error panel whose button retries `refresh`.
 */
package ru.cymevo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo._AppCompatActivity;
import ru.cymevo._Application;
import ru.cymevo.adapter.RatingsAdapter;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Rating;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.RatingApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.EndlessScrollListener;
import ru.beldelix.ExpandableHeightListView;
import ru.beldelix.NetworkUtils;

public class OrganizationReviewsFragment extends OrganizationPageFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, EndlessScrollListener.EndlessListener {
	public static final String NAME = "OrganizationReviewsFragment";

	private RatingsAdapter adapter;
	protected ListView listView;
	private View footer;

	/**
	 * Both the refresh page size and the threshold `loadData` uses to decide whether more pages
	 * can exist.
	 */
	static final int page_size = 50;

	private ViewGroup content;
	private ViewGroup contentError;
	private TextView errorText;
	private SwipeRefreshLayout m_swipeRefreshLayout;
	private ProgressBar m_progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.organization_reviews, container, false);

		content = (ViewGroup) ret.findViewById(R.id.content_list_view);
		errorText = (TextView) ret.findViewById(R.id.error_text);
		contentError = (ViewGroup) ret.findViewById(R.id.content_error_view);
		View refreshErrorButton = ret.findViewById(R.id.refresh_error_btn);
		refreshErrorButton.setOnClickListener(this);
		m_progress = (ProgressBar) ret.findViewById(R.id.progress);
		listView = (ListView) ret.findViewById(R.id.list);
		initListView(inflater);

		return ret;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (m_swipeRefreshLayout != null) {
			m_swipeRefreshLayout.setRefreshing(true);
		} else {
			m_progress.setVisibility(View.VISIBLE);
		}
		// `refresh` returns false when no request was queued, so the indicator started above would
		// otherwise never be stopped.
		if (!refresh()) {
			stopSwipeRefreshing();
		}
	}

	/**
	 * Builds an empty adapter, attaches the header and footer views, then installs the endless
	 * scroll listener that drives `loadData`. The header and footer are added before `setAdapter`.
	 */
	protected void initListView(LayoutInflater inflater) {
		final ArrayList<Rating> list = new ArrayList<Rating>();
		adapter = new RatingsAdapter(inflater, list, true, true);
		adapter.setAllItemsEnabled(false);

		if (listView != null) {
			View v = inflater.inflate(R.layout.organization_reviews_list_header, null, false);
			View addReview = v.findViewById(R.id.add_review);
			if (addReview != null) {
				addReview.setOnClickListener(OrganizationReviewsFragment.this);
			}
			listView.addHeaderView(v);

			footer = inflater.inflate(R.layout.organization_reviews_list_footer, null, false);
			View errorReportView = footer.findViewById(R.id.send_report_error);
			if (errorReportView != null) {
				errorReportView.setOnClickListener(OrganizationReviewsFragment.this);
			}
			listView.addFooterView(footer);
			listView.setAdapter(adapter);
		}

		((ExpandableHeightListView) listView).setExpanded(true);
		// The listener is kept in a field so the load callbacks can clear its loading flag and
		// enable or disable it.
		endlessScrollListener = new EndlessScrollListener(adapter, this);
		listView.setOnScrollListener(endlessScrollListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.send_report_error:
				baseFragment.sendReportError();
				break;
			case R.id.refresh_error_btn:
				refresh();
				break;
			case R.id.add_review:
				addReview();
				break;
		}
	}

	@Override
	public void onRefresh() {
		if (!refresh()) {
			stopSwipeRefreshing();
		}
	}

	/**
	 * Returns true only when a request was actually submitted. Without a network connection it
	 * shows the connection error text and returns false. With no attached activity it returns
	 * false without touching the views.
	 */
	private boolean refresh() {
		Context context = getContext();
		if (NetworkUtils.isNetworkConnected(context)) {

			_AppCompatActivity activity = (_AppCompatActivity) getActivity();
			if (activity == null) {
				return false;
			}

			final _Application app = (_Application) activity.getApplication();

			app.getAsyncTaskExecutor().execute(new HttpRequestTask<ArrayList<Rating>>(new ArrayList<Rating>(), new HttpRequestTask.HttpFunctor<ArrayList<Rating>>() {

				@Override
				public HttpClient.Result invoke(ArrayList<Rating> result) {
					// Fetches the newest ratings, limited to `page_size`, for this organization's
					// id.
					return RatingApi.getRatings(EntityType.Organizations, organization.id, page_size, 0, 10000, null, 1, true);
				}

			}, new IResultCallback() {

				@Override
				public void onFinished(IResultCallback.Result result, Throwable ex) {
					// The indicator is stopped for success and failure alike. A non-zero `rc`
					// shows the content view but leaves the list as it was.
					stopSwipeRefreshing();
					if (ex == null) {
						showContent();
						if (result != null) {
							HttpRequestTask.Result r = (HttpRequestTask.Result) result;
							if (r.httpResult.rc == 0) {
								updateDataAfterRefresh((ArrayList<Rating>) r.httpResult.parseData);
							}
						}
					} else {
						showErrorTextView(app.getString(R.string.s7));
					}
				}
			}), new String[]{});
			return true;
		} else {
			_AppCompatActivity activity = (_AppCompatActivity) getActivity();
			if (activity != null) {
				showErrorTextView(activity.getString(R.string.internet_error_comment));
			}
			return false;
		}
	}

	/**
	 * The content view and the error view are mutually exclusive; `showContent` reverses these
	 * three visibility changes.
	 */
	private void showErrorTextView(String errorText1) {
		content.setVisibility(View.GONE);
		contentError.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.VISIBLE);
		errorText.setText(errorText1);
	}

	private void showContent() {
		contentError.setVisibility(View.GONE);
		errorText.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
	}

	@Override
	public void loadData() {
		final RatingsAdapter ad = adapter;
		if (adapter != null && adapter.isFilterSet()) {
			return;
		}

		final _AppCompatActivity activity = (_AppCompatActivity) getActivity();
		if (activity == null) {
			return;
		}
		final _Application app = (_Application) activity.getApplication();
		final int count = ad.getCount();
		if (count == 0) {
			return;
		}
		if (count < page_size) {
			return;
		}
		// The next page starts before the oldest rating already shown
		final Rating rating = ((RatingsAdapter.RatingView) ad.getItem(count - 1)).m_rating;

		app.getAsyncTaskExecutor().execute(new HttpRequestTask<ArrayList<Rating>>(new ArrayList<Rating>(), new HttpRequestTask.HttpFunctor<ArrayList<Rating>>() {
			@Override
			public HttpClient.Result invoke(ArrayList<Rating> result) {
				// Asks for up to `page_size` ratings whose `created_at` is below the last shown
				// rating's `createdAt` divided by 1000, sorted by `created_at`.
				return RatingApi.getRatings(EntityType.Organizations, organization.id, 0, "created_at", true, "lt:", rating.createdAt / 1000, "created_at", page_size, 1, "all", false);
			}

		}, new IResultCallback() {
			@Override
			public void onFinished(IResultCallback.Result result, Throwable ex) {
				stopSwipeRefreshing();
				if (endlessScrollListener != null) {
					endlessScrollListener.setLoading(false);
				}
				if (ex == null) {
					if (result != null) {
						HttpRequestTask.Result r = (HttpRequestTask.Result) result;
						if (r.httpResult.rc == 0) {
							updateDataAfterScrollToBottom((ArrayList<Rating>) r.httpResult.parseData);
						}
					}
				} else {
					// A failed page load only shows a toast; the list already on screen is kept.
					activity.showErrorToast(R.string.s7, false);
				}
			}
		}), new String[]{});
	}

	/**
	 * New ratings are appended after the current ratings count. An empty or null page means the
	 * end was reached, so the listener is disabled and no more pages are requested until the next
	 * refresh.
	 */
	protected void updateDataAfterScrollToBottom(ArrayList<Rating> data) {
		if (data != null && !data.isEmpty()) {
			adapter.appendRatings(adapter.getRatingsCount(), data, true);
			if (endlessScrollListener != null) {
				endlessScrollListener.setLoading(false);
			}
		} else if (endlessScrollListener != null) {
			endlessScrollListener.setLoading(false);
			endlessScrollListener.setEnabled(false);
		}
	}

	/**
	 * Replaces the whole list, treating null as empty, and re-enables endless loading that an
	 * earlier empty page may have turned off.
	 */
	void updateDataAfterRefresh(ArrayList<Rating> ratings) {
		if (ratings == null) {
			ratings = new ArrayList<Rating>();
		}
		if (adapter != null) {
			adapter.setRatings(ratings, true);
		}

		if (endlessScrollListener != null) {
			endlessScrollListener.setEnabled(true);
		}

		if (footer != null) {
			BottomBarUtils.setupListViewWithBottomBarNavigator(getActivity(), listView, footer);
		}

	}

	private EndlessScrollListener endlessScrollListener;

	/**
	 * Whichever indicator was started in `onViewCreated` is hidden: the swipe layout if present,
	 * otherwise the progress bar.
	 */
	void stopSwipeRefreshing() {
		if (m_swipeRefreshLayout != null) {
			if (m_swipeRefreshLayout.isRefreshing()) {
				m_swipeRefreshLayout.setRefreshing(false);
			}
		} else {
			m_progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the add-rating screen only after the user is authorized. A null auth result ends the
	 * flow silently. The new fragment targets `baseFragment` with request code 0.
	 */
	private void addReview() {
		UserAuthorizationHelper.doActionWithUserPromptAuthorization(baseFragment, title, new UserAuthorizationController.AuthorizationCompleteListener() {
			@Override
			public void onAuthorizationComplete(SocialNetworkAuthData data, Throwable failure) {
				if (data == null) {
					return;
				}
				AddRatingFragment addRatingFragment = new AddRatingFragment();
				addRatingFragment.setData(getText(R.string.a84), organization.id, EntityType.Organizations, "tab");
				addRatingFragment.setTargetFragment(baseFragment, 0);
				baseFragment.openDetailFragment(addRatingFragment, "AddRatingFragment");
			}
		});
	}
}
