/*
 * Shows one video page inside a WebView: setData stores the address and title before the view
 * exists, and createView inflates the layout, sets up the WebView and loads the address after
 * passing it through YouTubeHelper. The inner chrome client swaps the WebView for a full-screen
 * view supplied by the page and back again. It shares mCustomView and customViewCallback with the
 * fragment, so onStop can leave full screen. The inner WebViewClient shows a progress dialog while
 * a page loads, can simulate a tap in the middle of the page once loading ends, and reports load
 * errors in a Snackbar with a reload action.
 */
package ru.cymevo.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.Closeable;
import java.io.IOException;

import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.beldelix.WebViewLinkHandler;
import ru.beldelix.YouTubeHelper;

/**
 *
 * Класс предназначен для просмотра видео, пришедшего с сервера, путем загрузки
 * его в WebView для последующего воспроизведения средствами Youtube (или любые другие стредства
 * поддерживаемые Web видеоплеером.
 *
 *
 */

public class VideoPreview extends BaseFragment {
	public static final String FRAGMENT_TAG = "VideoPreview";

    private FrameLayout customViewContainer;
    private WebView webView;
    private MyWebChromeClient mWebChromeClient;
    private _WebViewClient mWebViewClient;

	private String urlToLoad;
	private CharSequence title;

	private View rootView;

	/**
	 * The options menu is enabled in the constructor, so onCreateOptionsMenu runs for this
	 * fragment.
	 */
	public VideoPreview() {
		setHasOptionsMenu(true);
	}

	/**
	 * Must be called before the view is created: init reads urlToLoad at once to start loading,
	 * and onViewCreated uses it to decide whether to send the tracking event.
	 */
	public void setData(String urlToLoad, CharSequence title) {
		this.urlToLoad = urlToLoad;
		this.title = title;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video_preview, container, false);
		init(view);
		return view;
	}

	private void init(View rootView) {
		this.rootView = rootView;
		customViewContainer = (FrameLayout) rootView.findViewById(R.id.customViewContainer);
		webView = (WebView) rootView.findViewById(R.id.webView);
		// Both clients are kept in fields because onDestroyView dismisses the page client's dialog
		// and hideCustomView calls the chrome client directly.
		webView.setWebViewClient(mWebViewClient = new _WebViewClient());
		webView.setWebChromeClient(mWebChromeClient = new MyWebChromeClient());

		// JavaScript and DOM storage are turned on because web video players run as scripts inside
		// the page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSaveFormData(true);
		webView.requestFocus();

		loadWebUrl(prepareUrl(urlToLoad));
	}

	String prepareUrl(String url) {
		return YouTubeHelper.prepareYoutubeUrlForWebView(url);
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	public void loadWebUrl(String url) {
		webView.loadUrl(url);
	}

    /**
     * Non-null exactly while a full-screen view from the page is shown; MyWebChromeClient sets it
     * and clears it.
     */
    private View mCustomView;

	private WebChromeClient.CustomViewCallback customViewCallback;

	private boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Goes through the chrome client's own handler, so the container is emptied and the page's
     * callback is told, just as when the page ends full screen itself.
     */
    private void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	public void onDestroyView() {
		// A progress dialog still showing from the last page load is closed before the WebView is
		// destroyed.
		if (mWebViewClient != null && mWebViewClient.loadingDialog != null) {
			mWebViewClient.loadingDialog.dismiss();
		}
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroyView();
	}

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the fragment leaves full screen, so the page view is what shows on return.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tracking event is sent only when an address was set through setData.
        if (urlToLoad != null) {
            TrackerEventHelper.sendEventStatistics(new TrackerEvent(TrackerHelper.getTracker(view), "pages", "open",
                    "page", "video", TrackerEventHelper.makeLabelParameter("url", urlToLoad)));
        }
    }

    class MyWebChromeClient extends WebChromeClient {

		private View mVideoProgressView;

		/**
		 * The overload with a requested orientation ignores the orientation and uses the same
		 * handling.
		 */
		@Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;
            // The WebView is hidden and the container shown, so the page's view takes the place of
            // the page.
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated on first request and reused for every later request.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
			}
			return mVideoProgressView;
		}

		@Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // super is called first in every case; with no custom view showing there is nothing to
            // undo.
            if (mCustomView == null)
                return;

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
                customViewContainer.removeView(mCustomView);
            // Tells the page that full screen has ended, using the callback stored in
            // onShowCustomView.
            customViewCallback.onCustomViewHidden();

            mCustomView = null;
        }
    }

	/**
	 * Set to PAGE_STARTED by onPageStarted; onPageFinished closes the dialog only when it holds
	 * that value.
	 */
	private int webViewPreviousState;
	private final int PAGE_STARTED = 1;
	private final int PAGE_REDIRECTED = 2;
	/**
	 * When true, every page finish that closes the loading dialog is followed by a simulated tap.
	 */
	private boolean emulateClick;

	class _WebViewClient extends WebViewClient implements Closeable {
		/**
		 * Starts as a dialog that is not showing, so the first onPageStarted replaces it with a
		 * progress dialog; onPageFinished sets it to null, so the next page start builds a new
		 * one.
		 */
		Dialog loadingDialog = new Dialog(getActivity());

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUri(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUri(view, request.getUrl().toString());
		}

		private boolean handleUri(WebView view, final String url) {
			// WebViewLinkHandler decides whether the WebView loads the link itself; this client is
			// passed as the Closeable, so closing it closes the fragment.
			return WebViewLinkHandler.handleUri(view,url, this);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Returning null lets the WebView fetch every resource itself.
			return null;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webViewPreviousState = PAGE_STARTED;

			// A new dialog is made only when none is showing, so a redirect that starts another
			// page during a load keeps a single dialog.
			if ((loadingDialog == null || !loadingDialog.isShowing())) {
				loadingDialog = ProgressDialog.show(VideoPreview.this.getActivity(), "",
						getText(R.string.video_loading), true, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
			}
			// Cancelling is turned off for every dialog, including one already showing, so the
			// user cannot dismiss it while the page loads.
			loadingDialog.setCancelable(false);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			Uri url = request.getUrl();
			// The newer API's code and description go to handleError as a non-HTTP error.
			handleError(view, error.getErrorCode(), error.getDescription().toString(), url, false);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			handleError(view, errorCode, description, Uri.parse(failingUrl), false);
		}

		private void handleError(WebView view, int errorCode, String description, Uri url, boolean http) {
			// Descriptions starting with the blocked-by-response or cache-miss network codes,
			// compared ignoring case, return without any message; every other error shows its
			// description.
			if(!http && description!=null && ( (description.length()>="net::ERR_BLOCKED_BY_RESPONSE".length() && description.regionMatches(true,0,"net::ERR_BLOCKED_BY_RESPONSE",0,28) ) || (description.length()>="net::ERR_CACHE_MISS".length() && description.regionMatches(true,0,"net::ERR_CACHE_MISS",0,19) ))) {
				return;
			}
			// The reload action loads the address from setData again, not the failing address
			// passed in url.
			Snackbar.make(rootView, description, Snackbar.LENGTH_LONG).setAction(getText(R.string.video_reload), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadWebUrl(prepareUrl(urlToLoad));
				}
			}).show();
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
			// HTTP errors skip the prefix filter, and the status code with its reason phrase is what
			// appears in the message.
			handleError(view, errorResponse.getStatusCode(), errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase(), request.getUrl(), true);
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// If onPageFinished fires again after the dialog was cleared, the null check skips
			// both dismissal and the simulated tap, so the tap happens once for each shown dialog.
			if (webViewPreviousState == PAGE_STARTED) {
				if(loadingDialog!=null) {
					loadingDialog.dismiss();
					loadingDialog = null;
					if (emulateClick) {
						emulateClick();
					}
				}
			}
		}

		@Override
		public void close() throws IOException {
			// Lets the link handler close the fragment through this client.
			VideoPreview.this.close();
		}
	}

	/**
	 * Must be set before the page finishes loading to take effect for that load.
	 */
	public void emulateClick(boolean emulate) {
		this.emulateClick = emulate;
	}

	/**
	 * Taps the centre of the WebView; with left 0 and width 1081, integer division gives x = 0 +
	 * 540.
	 */
	private void emulateClick() {
		final WebView webview = webView;
		long now = SystemClock.uptimeMillis();
		float x=webview.getLeft()+(webview.getWidth()/2);
		float y=webview.getTop()+(webview.getHeight()/2);
		// Both events share the down time now; the press is stamped now+100 ms and the release
		// now+200 ms. Both are sent 10 ms after posting so the page can take them.
		final MotionEvent motionEvent = MotionEvent.obtain(now, now+100, MotionEvent.ACTION_DOWN, x, y, 0);
		final MotionEvent motionEvent2 = MotionEvent.obtain(now, now+200, MotionEvent.ACTION_UP, x, y, 0);
		webview.postDelayed(new Runnable() {
			@Override
			public void run() {
				 webview.dispatchTouchEvent(motionEvent);
				 webview.dispatchTouchEvent(motionEvent2);
			}
		},10);
	}

	/**
	 * Returns false when there is no connectivity service or no active network, and otherwise
	 * whether the active network is connected.
	 */
	public static boolean isConnected(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			final NetworkInfo netInfo =  cm.getActiveNetworkInfo();
			return netInfo != null && netInfo.isConnected();
		}
		return false;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        beforeCreateOptionsMenu(menu);
		// The menu is cleared before inflating, so only the browser menu shows, with its exit item
		// hidden.
		menu.clear();
		inflater.inflate(R.menu.browser, menu);
		MenuItem item = menu.findItem(R.id.exit);
			if(item!=null) {item.setVisible(false);}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
			// Returns true even when the activity is null, so the item counts as handled either
			// way.
			if (R.id.open_in_browser == menuItem.getItemId()) {
				MainActivity activity = ((MainActivity) getActivity());
				if (null != activity) {
					activity.openUrlInExternalBrowser(urlToLoad);
                }
				return true;
			} else {
				return super.onOptionsItemSelected(menuItem);
			}
	}

	@Override
	public boolean isSupportsBottomBar() {
		return false;
	}

}
