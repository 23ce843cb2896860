/*
 * Shows a delivery organization's reviews as a list of ratings: it loads the first page when the
 * view is created and pages further as the user scrolls. onCreateView wires the list with a header
 * holding the add-review button, a footer spacer and an EndlessScrollListener. onViewCreated shows
 * a loading indicator and calls refresh, whose background HttpRequestTask replaces the adapter's
 * ratings. When the list reaches its end the scroll listener calls loadData, which fetches ratings
 * older than the last one shown and appends them. A failed refresh swaps the list for an error
 * panel whose button retries.
 */
package ru.cymevo.fragment;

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

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._AppCompatActivity;
import ru.cymevo._Application;
import ru.cymevo.adapter.RatingsAdapter;
import ru.cymevo.data.DeliveryOrganization;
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

public class DeliveryOrganizationReviewsFragment extends DeliveryOrganizationPageFragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, EndlessScrollListener.EndlessListener {

    public static final String NAME = "DeliveryOrganizationReviewsFragment";
    protected ListView listView;

    private RatingsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ViewGroup content;
    private TextView errorText;
    private ViewGroup contentError;
    private ProgressBar progressBar;

    /**
     * Serves as both request size and threshold. loadData asks for more only when the adapter
     * holds at least this many items, so a refresh that returned 30 ratings means no further page
     * is requested.
     */
    static final int page_size = 50;

    /**
     * Created in initListView. Its loading flag is cleared in loadData's callback; it is disabled
     * when a page comes back empty and re-enabled by each refresh.
     */
    private EndlessScrollListener endlessScrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The views are looked up before initListView because initListView works on listView.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.delivery_organization_reviews, container, false);
        content = (ViewGroup)v.findViewById(R.id.content_list_view);
        errorText = (TextView)v.findViewById(R.id.error_text);
        contentError = (ViewGroup)v.findViewById(R.id.content_error_view);
        v.findViewById(R.id.refresh_error_btn).setOnClickListener(this);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        listView = (ListView) v.findViewById(R.id.list);
        initListView(inflater);
        return v;
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Whichever indicator is shown stays visible until stopSwipeRefreshing runs in the request
        // callback, or here when no request starts.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(true);
        else
            progressBar.setVisibility(View.VISIBLE);

        if (!refresh())
            stopSwipeRefreshing();
    }

    /**
     * The adapter starts empty and is filled by refresh. The footer height comes from
     * MainActivity, so the host activity has to be a MainActivity.
     */
    protected void initListView(LayoutInflater inflater) {
        ArrayList<Rating> dta = new ArrayList<Rating>();
        adapter = new RatingsAdapter(inflater, dta, true, true);
        adapter.setAllItemsEnabled(false);
        if (listView != null) {
            View v = inflater.inflate(R.layout.organization_reviews_list_header, null, false);
            View btn = v.findViewById(R.id.add_review);
            if (btn != null) btn.setOnClickListener(this);
            listView.addHeaderView(v);
            MainActivity mainActivity = (MainActivity) getActivity();
            BottomBarUtils.addEmptyFooterView(listView, mainActivity.getBottomBarHeightWithSearchBar());
            listView.setAdapter(adapter);
        }

        ((ExpandableHeightListView) listView).setExpanded(true);

        // The listener gets the adapter and this fragment, whose loadData it calls when the list
        // end is reached.
        endlessScrollListener = new EndlessScrollListener(adapter, this);
        listView.setOnScrollListener(endlessScrollListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_review:
                addReview();
                break;
            case R.id.refresh_error_btn:
                // Retrying from the error panel ignores refresh's result.
                refresh();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // With no request started no callback will come, so the indicator is stopped here.
        if (!refresh())
            stopSwipeRefreshing();
    }

    /**
     * Returns true only when a request was queued. It returns false with no activity attached, or
     * with no network, where it also shows the internet error text; the caller then has to stop
     * the indicator itself.
     */
    private boolean refresh() {
        if (NetworkUtils.isNetworkConnected(getContext())) {
            final _AppCompatActivity activity = (_AppCompatActivity) getActivity();
            if (activity == null)
                return false;
            final _Application app = (_Application) activity.getApplication();

            ArrayList<Rating> data = new ArrayList<Rating>();

            HttpRequestTask.HttpFunctor httpFunctor = new HttpRequestTask.HttpFunctor<ArrayList<Rating>>() {
                @Override
                public HttpClient.Result invoke(ArrayList<Rating> data) {
                    return RatingApi.getRatings(EntityType.DeliveryOrganization, deliveryOrganization.id, page_size, 0, 10000, null, 1, true);
                }
            };

            IResultCallback resultCallback = new IResultCallback() {

                @Override
                public void onFinished(Result result, Throwable error) {

                    // The indicator is stopped first, whatever the outcome.
                    stopSwipeRefreshing();

                    if (error == null) {

                        // With no error the list is shown even when the result is null or rc is
                        // nonzero; only rc 0 replaces the ratings, so otherwise the old list
                        // stays.
                        showContent();

                        if (result != null) {
                            HttpRequestTask.Result r = (HttpRequestTask.Result) result;
                            HttpClient.Result r1 = r.httpResult;
                            if (r1.rc == 0)
                                updateDataAfterRefresh((ArrayList<Rating>) r1.parseData);
                        }

                    } else {
                        // Any thrown error replaces the list with the error panel and the s7
                        // message.
                        showErrorTextView(app.getString(R.string.s7));
                    }

                }
            };

            HttpRequestTask task = new HttpRequestTask(data, httpFunctor, resultCallback);
            app.getAsyncTaskExecutor().execute(task, new String[0]);
            return true;
        } else {
            _AppCompatActivity activity = (_AppCompatActivity) getActivity();
            if (activity != null)
                showErrorTextView(activity.getString(R.string.internet_error_comment));
        }
        return false;
    }

    /**
     * Error panel and list are mutually exclusive; showContent reverses these steps.
     */
    private void showErrorTextView(String message) {
        content.setVisibility(View.GONE);
        contentError.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    private void showContent() {
        contentError.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadData() {
        final _AppCompatActivity activity = (_AppCompatActivity) getActivity();
        if (activity == null)
            return;
        final _Application app = (_Application) activity.getApplication();

        RatingsAdapter ratingsAdapter = adapter;

        if (ratingsAdapter.isFilterSet())
            return;

        int cnt = ratingsAdapter.getCount();
        if (cnt == 0)
            return;

        if (cnt < page_size)
            return;

        // The last item's rating is the paging cursor. Example: with 50 items shown, the request
        // asks for up to page_size ratings whose created_at is below that rating's createdAt
        // divided by 1000.
        Rating rt = ((RatingsAdapter.RatingView) ratingsAdapter.getItem(cnt - 1)).m_rating;

        ArrayList<Rating> data = new ArrayList<Rating>();

        // Next page: ratings created before the last loaded one
        HttpRequestTask.HttpFunctor httpFunctor = new HttpRequestTask.HttpFunctor<ArrayList<Rating>>() {
            @Override
            public HttpClient.Result invoke(ArrayList<Rating> data) {
                return RatingApi.getRatings(EntityType.DeliveryOrganization, deliveryOrganization.id, 0, "created_at", true,
                        "lt:", rt.createdAt / 1000, "created_at", page_size, 1, "all", false);
            }
        };

        IResultCallback resultCallback = new IResultCallback() {

            @Override
            public void onFinished(Result result, Throwable error) {

                stopSwipeRefreshing();
                // Clearing the loading flag lets the next time the list end is reached trigger
                // another page.
                if (endlessScrollListener != null) endlessScrollListener.setLoading(false);

                if (error == null) {
                    if (result != null) {
                        HttpRequestTask.Result r = (HttpRequestTask.Result) result;
                        HttpClient.Result r1 = r.httpResult;
                        if (r1.rc == 0)
                            updateDataAfterScrollToBottom((ArrayList<Rating>) r1.parseData);

                    }
                } else {
                    // A paging error only shows a toast, so the loaded list stays visible, unlike
                    // a failed refresh.
                    activity.showErrorToast(R.string.s7, false);
                }
            }
        };

        HttpRequestTask task = new HttpRequestTask(data, httpFunctor, resultCallback);
        app.getAsyncTaskExecutor().execute(task, new String[0]);
    }

    protected void updateDataAfterScrollToBottom(final ArrayList<Rating> dta) {
        //Вызывается при скроллинге листа до последней записи для подгрузки следующей порции отзывов
        if (dta != null && !dta.isEmpty()) {
            // New ratings go after the current ratings count, so existing rows keep their
            // positions.
            adapter.appendRatings(adapter.getRatingsCount(), dta, true);
            if (endlessScrollListener != null) endlessScrollListener.setLoading(false);
        } else {
            // A null or empty page means nothing older remains, so paging is disabled until the
            // next refresh enables it again.
            if (endlessScrollListener != null) {
                endlessScrollListener.setLoading(false);
                endlessScrollListener.setEnabled(false);
            }
        }
    }

    void updateDataAfterRefresh(ArrayList<Rating> d) {
        // A null result is treated as empty, which clears the list.
        if (d == null)
            d = new ArrayList<Rating>();

        if (adapter != null)
            adapter.setRatings(d, true);

        if (endlessScrollListener != null)
            endlessScrollListener.setEnabled(true);

    }

    /**
     * Only a swipe layout that is still refreshing is switched off; without one, the progress bar
     * is hidden instead.
     */
    void stopSwipeRefreshing() {
        if (swipeRefreshLayout != null) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void addReview() {
        // Runs behind the authorization prompt using the owning fragment and this tab's title.
        // Null data ends the action; otherwise AddRatingFragment opens through the owning
        // fragment, which is also set as its target.
        UserAuthorizationHelper.doActionWithUserPromptAuthorization(baseFragment, title, new UserAuthorizationController.AuthorizationCompleteListener() {
            @Override
            public void onAuthorizationComplete(SocialNetworkAuthData data, Throwable error) {
                if (data == null)
                    return;

                AddRatingFragment fragment = new AddRatingFragment();
                fragment.setData(getText(R.string.a84), deliveryOrganization.id, EntityType.DeliveryOrganization,"tab");
                fragment.setTargetFragment(baseFragment,0);
                baseFragment.openDetailFragment(fragment, "AddRatingFragment");
            }
        });
    }
}
