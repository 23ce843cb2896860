/*
 * Shows a form for posting a news item with body text, a contact email and at most one picture,
 * and sends it to the server when the OK menu action is chosen. Tapping the image view starts
 * picture selection through SelectPictureHelper. apply() expects the chosen File in that view's
 * tag, reads the text fields and an optional location, stamps the current time and passes
 * everything to onApply(). onApply() restores authorization, runs an HttpRequestTask that posts
 * through NewsApi on the application's executor, and closes the fragment once it finishes.
 * createView must run first, since every lookup searches rootView.
 */
package ru.cymevo.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;

import org.json.JSONObject;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.NewsRequest;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.geo.LocationController;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.NewsApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.cymevo.utils.SelectPictureHelper;
import ru.cymevo.utils.UserAuthorizationController;
import ru.cymevo.utils.UserAuthorizationHelper;
import ru.beldelix.KeyboardHelper;
import ru.beldelix.LocationHelper;

public class AddNewsFragment extends BaseFragment {
    public static final String NAME = "AddNewsFragment150";

    public AddNewsFragment(){
        hasOptionsMenu();
    }

    /**
     * Set only through setData and returned by getTitle; null until setData is called.
     */
    protected CharSequence title;
    @Override
    public CharSequence getTitle() {
        return title;
    }

    public void setData(CharSequence title){
        this.title = title;
    }

    /**
     * Inflated layout that all lookups search; null until createView runs.
     */
    protected View rootView;
    /**
     * May be null if the layout lacks android.R.id.progress, so every use checks first.
     */
    protected ProgressBar progress;

    @Override
    public void onDetach() {
        // Hides the keyboard before the superclass detaches, while the host activity is still
        // reachable.
        KeyboardHelper.hideSoftKeyboard(getActivity());
        super.onDetach();
    }

    @Nullable
    @Override
    public View createView(@Nullable final LayoutInflater inflater,
                           @Nullable final ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the view is returned to the caller to attach.
        this.rootView = inflater.inflate(R.layout.add_news,
                container, false);
        this.progress = (ProgressBar)this.rootView.findViewById(android.R.id.progress);

        this.rootView.findViewById(R.id.add_image).setOnClickListener(
                new View.OnClickListener(){
                    @Override public void onClick(final View view) {
                        // A fresh helper is built on each tap and bound to the same image view,
                        // which apply() later reads the picture from.
                        final SelectPictureHelper helper = new SelectPictureHelper(AddNewsFragment.this,
                                (ImageView)AddNewsFragment.this.rootView.findViewById(R.id.add_image));
                        helper.selectImage(view);
                    }
                });

        return this.rootView;
    }

    @Override
    public void onResume() {
        // Hides the target fragment's menu while this form shows; onStop restores it.
        getTargetFragment().setMenuVisibility(false);

        super.onResume();

        final View rootView = this.getRootView();

        // Hide the bottom bar after a short delay
        if (null != rootView) {
            // Runs 380 ms later and rechecks the activity, which may be gone by then; the cast
            // expects a MainActivity host.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final MainActivity activity = (MainActivity) AddNewsFragment.this.getActivity();
                    if (null != activity) {
                        activity.showBottomBar(false, false);
                    }
                }
            }, 380L);
        }
    }

    @Override
    public void onStop() {
        // Restores the menu hidden in onResume.
        getTargetFragment().setMenuVisibility(true);

        super.onStop();
    }

    @Override
    public boolean isSupportsBottomBar() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        this.beforeCreateOptionsMenu(menu);
        // The base hook sees the menu before R.menu.add_news is inflated into it.
        inflater.inflate(R.menu.add_news, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Only the OK action submits; other items go to the superclass.
        if (R.id.action_ok == id) {
            apply();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unchecked cast; the id must name an EditText in rootView, and an unknown id gives null.
     */
    private EditText getEditText(final int id) {
        return (EditText)this.rootView.findViewById(id);
    }

    protected String getFormName(){
        return "AddNews150Form";
    }

    private void apply() {
        // Both coordinates stay empty strings unless location is enabled and a fix no older than
        // 7200000 ms is returned.
        String latitude = "";
        String longitude = "";

        final Activity activity = this.getActivity();
        final LocationHelper.LocationEnabledStatus locationStatus = LocationHelper.getLocationStatus(activity);

        if (locationStatus.isEnabled()) {
            final LocationController locationController =
                    ((_Application)activity.getApplication()).
                            getLocationController(locationStatus);
            if (null != locationController) {
                // Accept a location no older than two hours
                final Location location = locationController.getLocation(7200000L);
                if (null != location) {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                }
            }
        }

        final ImageView pictureImageView = (ImageView)this.rootView.findViewById(R.id.add_image);

        // The tag is cast to File. With no picture chosen it is null, and images is passed as null
        // rather than an empty array.
        final File imageFile = (File)pictureImageView.getTag();
        final File[] images = null != imageFile ? new File[]{imageFile} : null;

        // The post's date is the moment OK is pressed, not a user choice.
        this.onApply(
                this.getEditText(R.id.add_news_news_body).getText().toString(),
                latitude,
                longitude,
                System.currentTimeMillis(),
                this.getEditText(R.id.add_news_news_email).getText().toString(),
                images);
    }

    /**
     * Runs on the main thread: shows progress, hides the keyboard, and sends only after
     * authorization completes. The form closes after an error-free finish or failed authorization,
     * but stays open when the request reports an error.
     */
    protected void onApply(final String body,
                           final String latitude,
                           final String longitude,
                           final long date,
                           final String email,
                           final File pictures[]) {
        final FragmentActivity activity = this.getActivity();
        // Nothing is sent if the fragment is no longer attached.
        if (null == activity) {
            return;
        }

        if (null != this.progress) {
            this.progress.setVisibility(View.VISIBLE);
        }

        final _Application context = (_Application)activity.getApplicationContext();

        KeyboardHelper.hideSoftKeyboard(activity);

        // Uses getView() and its parent's id, so both must exist at this point.
        UserAuthorizationHelper.doActionWithRestoreAuthorization(
                this.getActivity(),
                ((ViewGroup)this.getView().getParent()).getId(),
                new UserAuthorizationController.AuthorizationCompleteListener() {
                    @Override
                    public void onAuthorizationComplete(
                            final SocialNetworkAuthData authData,
                            final Throwable authError) {
                        if (null != authData) {
                            // All request data lives in the NewsRequest; the empty String array
                            // fills the execute call's parameter list.
                            context.getAsyncTaskExecutor().execute(
                                    new HttpRequestTask<NewsRequest>(
                                            new NewsRequest(body, latitude, longitude, date, email, pictures),
                                            new HttpRequestTask.HttpFunctor<NewsRequest>() {
                                                @Override
                                                public HttpClient.Result invoke(
                                                        final NewsRequest argument) {
                                                    // Posts with the user id and API access token
                                                    // captured from authData.
                                                    return NewsApi.postNews(
                                                            argument,
                                                            authData.userId,
                                                            authData.apiAccessToken);
                                                }
                                            },
                                            new IResultCallback() {
                                                @Override
                                                public void onFinished(
                                                        final Result result,
                                                        final Throwable error) {
                                                    AddNewsFragment.this.hideProgress();

                                                    if (null != error) {
                                                        // result is cast only when non-null, so an error
                                                        // without a result passes a null HTTP result.
                                                        UserAuthorizationHelper.processAuthorizationError(
                                                                error,
                                                                null != result ? ((HttpRequestTask.Result) result).httpResult : null,
                                                                activity);
                                                        return;
                                                    }

                                                    final HttpRequestTask.Result r =
                                                            (HttpRequestTask.Result)result;
                                                    // onGetData runs only when rc is 0; otherwise the
                                                    // form closes silently.
                                                    if (null != result &&
                                                            0 == r.httpResult.rc) {
                                                        AddNewsFragment.this.onGetData(
                                                                (JSONObject)r.httpResult.parseData);
                                                    }

                                                    AddNewsFragment.this.close();
                                                }
                                            }), new String[0]);
                        } else {
                            // Authorization failed: progress is hidden, the form closes, and the
                            // error dialog uses string s7.
                            AddNewsFragment.this.hideProgress();
                            AddNewsFragment.this.close();
                            AddNewsFragment.this.showAuthorizationErrorDialog(
                                    authError, R.string.s7, null);
                        }
                    }
                });
    }

    private void hideProgress() {
        if (null != this.progress) {
            this.progress.setVisibility(View.GONE);
        }
    }

    private void onGetData(final JSONObject jsonObject) {
        // optInt gives 0 for a missing "code", so such a body counts as success; a null body or a
        // non-zero code shows the s7 error toast.
        if (null == jsonObject || 0 != jsonObject.optInt("code")) {
            this.showErrorToast(R.string.s7, false);
            return;
        }

        // Sends a tracker event labelled app, add, section and news after a successful post.
        final TrackerEvent event = new TrackerEvent(
                TrackerHelper.getTracker(this.getContext()),
                "app",
                "add",
                "section",
                "news");
        TrackerEventHelper.sendEventStatistics(event);

        // optString yields an empty string for a missing "message", which falls back to the s9
        // text.
        final String message = null != jsonObject ?
                jsonObject.optString("message") : null;
        if (null == message || 0 == message.length()) {
            this.showInfoToast(R.string.s9, true);
        } else {
            this.showInfoToast(message, true);
        }
    }
}
