/*
 * Shows a web page inside the app in a WebView fragment, with a progress bar, the page's title
 * passed to the hosting activity, and a menu to open the page externally or exit. setData supplies
 * the address and must come before the view is built, because createView configures the WebView,
 * attaches the two client objects and loads the address once. Link taps and certificate errors go
 * through the inner _WebViewClient, and file-upload requests go through the chrome client. The
 * upload callbacks and photo file it stores in fields are answered and cleared in
 * onActivityResult. Pause and resume pass through to the WebView and its timers.
 */
package ru.cymevo.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ZoomButtonsController;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.cymevo.ApplicationFileProvider;
import ru.cymevo.IFragmentInterface;
import ru.cymevo.MainActivity;
import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.database.DbPermittedUrlsHelper;
import ru.beldelix.WebViewLinkHandler;
import ru.beldelix.YouTubeHelper;

/**
 * Fragment that owns one WebView for its view's lifetime; the exit menu item sets the field to
 * null, so later lifecycle callbacks check for that.
 */
public class InternalBrowser extends BaseFragment{

    private WebView webView;

    public static final String FRAGMENT_TAG = "InternalBrowser";

    static final String TAG = "InternalBrowser";

    /**
     * Gates the blank-page load and the pauseTimers/resumeTimers calls; nothing in this class
     * assigns it false.
     */
    private boolean closeScripts = true;
    /**
     * Address loaded once in createView and reused by the open-in-browser menu item.
     */
    private String url;

    /**
     * Starts as the caller's title and is replaced by each finished page's non-empty title.
     */
    CharSequence title;

    /**
     * Request code shared by both file-chooser paths; onActivityResult ignores any other code.
     */
    public final static int BROWSER_REQUEST = 10;

    /**
     * Null means the layout's own background is kept.
     */
    private Integer initBackgroundColor;

    public void setData(String url, CharSequence title) {
        if (url != null && !url.startsWith("http")) {
            url = "http://" + url;
        }
        
        this.url = url;
        this.title = title;
    }

    public InternalBrowser()
    {
        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.internal_browser, container, false);

        webView = (WebView)v.findViewById(R.id.webview);

        if(initBackgroundColor != null)
        {
            v.setBackgroundColor(initBackgroundColor);
            webView.setBackgroundColor(initBackgroundColor);
        }

        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress);
        final WebSettings webSettings = webView.getSettings();

        // File and content URLs may load, but on API 16+ pages from file URLs get no cross-origin
        // access.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        if(Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // On API 11+ the on-screen zoom buttons are hidden 100 ms after setup; older versions
        // reach the zoom controller by reflection, and any failure there is swallowed, leaving the
        // buttons visible.
        if(Build.VERSION.SDK_INT >= 11) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webSettings.setDisplayZoomControls(false);
                }
            }, 100);
        }
        else
        {
            try {
                Method getZoomButtonsController = webView.getClass().getMethod("getZoomButtonsController");
                if (getZoomButtonsController != null) {
                    ZoomButtonsController zoomButtonsController = (ZoomButtonsController) getZoomButtonsController.invoke(webView, null);
                    zoomButtonsController.getContainer().setVisibility(View.GONE);

                }
            } catch (Throwable e) {

            }
        }

        webSettings.setDomStorageEnabled(true);


        // Scale 1 together with overview mode and a wide viewport starts pages zoomed out to fit
        // their full width on screen.
        webView.setInitialScale(1);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // API 19+ renders in a hardware layer and API 21+ also blocks HTTP content on HTTPS pages;
        // API 11 to 18 uses a software layer and requests focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        } else if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB) {
            webView.requestFocus();
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Back steps through the WebView's history; returning false when there is none lets the
        // key go on to the activity.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if ((KeyEvent.KEYCODE_BACK == keyCode)) {
                        WebView webView = (WebView) v;
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Both clients are set before loadUrl, so the first load already shows the progress bar
        // and goes through link handling.
        webView.setWebViewClient(new _WebViewClient(progressBar));
        setWebChromeClient();
        webView.loadUrl(prepareUrl(url));
        return v;
    }

    private String prepareUrl(String url)
    {
        return YouTubeHelper.prepareYoutubeUrlForWebView(url);
    }

    /**
     * Drives the progress bar, title updates and certificate prompts. It is Closeable so the link
     * handler can close the fragment.
     */
    private class _WebViewClient extends WebViewClient implements Closeable{

        private final ProgressBar progressBar;

        public _WebViewClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(view, url);
        }

        /**
         * The API 24+ overload passes the request URL as a string, so both overloads share one
         * code path.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl().toString());
        }
        
        /**
         * The handler's result decides whether the WebView skips the load; passing this lets it
         * call close().
         */
        private boolean handleUri(WebView view, String url) {
            return WebViewLinkHandler.handleUri(view, url, this);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
             // A null or empty title leaves the previous title shown; the activity is cast to
             // IFragmentInterface and is skipped when detached.
             String pageTitle =  view.getTitle();
            if(pageTitle != null && pageTitle.length() !=0)
            {
                title = pageTitle;
                IFragmentInterface activity = (IFragmentInterface) getActivity();
                if(activity != null)
                    activity.setTitleText(InternalBrowser.this.title);
            }
        }

        // Resources whose certificate errors the user has already accepted load without asking again
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The reported URL is the key for the stored list of accepted certificate errors.
            final String url = error.getUrl();
            final _Application app = (_Application) view.getContext().getApplicationContext();
            if(DbPermittedUrlsHelper.isExists(app.getDbHelper().getReadableDatabase(), url))
            {
                handler.proceed();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(R.string.ssl_certificate_error);
            // Continuing records the URL before proceeding, so later errors for the same URL skip
            // this dialog.
            builder.setPositiveButton(getString(R.string.s_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DbPermittedUrlsHelper.insert(app.getDbHelper().getWritableDatabase(), url);
                    handler.proceed();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            // If showing the dialog throws, the error is cancelled so the load does not wait on a
            // handler nothing will answer.
            try {
                dialog.show();
            }catch(Throwable ex)
            {
                handler.cancel();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Null lets the WebView fetch every resource itself.
            return null;
        }

        @Override
        public void close() throws IOException {
           // Delegates to the fragment's own close().
           InternalBrowser.this.close();
        }
    }

    protected void setWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient()
        {

            boolean ASWP_FUPLOAD     =  true;
            boolean ASWP_CAMUPLOAD   =  true;
            String  ASWV_F_TYPE      =  "*/*";

            // Older-WebView upload entry: it keeps the single-URI callback for the pre-21 branch
            // of onActivityResult. If no chooser can start, the error is swallowed.
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture)
            {

                InternalBrowser.this.asw_file_message = uploadFile;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                try{
                    startActivityForResult(Intent.createChooser(i, getString(R.string.internal_browser_file_chooser_title)), BROWSER_REQUEST);
                }catch (Throwable ex)
                {
                }
            }

            // For Android 5.0+
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier pending callback is answered with null before being replaced, so each
                // request the WebView made gets exactly one answer.
                if (InternalBrowser.this.asw_file_path != null) {
                    InternalBrowser.this.asw_file_path.onReceiveValue(null);
                }
                InternalBrowser.this.asw_file_path = filePathCallback;


                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                galleryIntent.setType("*/*");


                // Camera capture image intent
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera is offered only when some app handles image capture. The photo goes
                // to a temp file exposed through ApplicationFileProvider, and its "file:" path is
                // kept for the result. If the file cannot be created, the camera option is dropped
                // and only the picker remains.
                if (cameraIntent.resolveActivity(webView.getContext().getPackageManager()) != null) {
                    File videoFile = null;
                    try {
                        videoFile = create_image();
                        _photoFile = videoFile;
                        cameraIntent.putExtra("PhotoPath", InternalBrowser.this.asw_cam_message);
                    } catch (IOException ex) {
                        Log.e(TAG, "Image file creation failed", ex);
                    }
                    if (videoFile != null) {
                        InternalBrowser.this.asw_cam_message = "file:" + videoFile.getAbsolutePath();

                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, ApplicationFileProvider.getPictureUri(videoFile, 0));

                    } else {
                        cameraIntent = null;
                    }
                }


                // The chooser's extra options are either just the camera intent or none.
                Intent[] intentArray = null;
                if (cameraIntent != null) {
                    intentArray = new Intent[]{cameraIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // The chooser wraps the generic content picker and lists the camera as an
                // additional option.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.internal_browser_file_chooser_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                try {
                    startActivityForResult(chooserIntent, BROWSER_REQUEST);
                } catch (Throwable ex) {
                    // False tells the WebView no chooser is showing.
                    return false;
                }
                return true;
            }
        });
    }
    
    /**
     * Shared between the chrome client, which sets them, and onActivityResult, which answers and
     * clears them.
     */
    String asw_cam_message;
    ValueCallback<Uri> asw_file_message;
    ValueCallback<Uri[]> asw_file_path;

    File _photoFile;
    
    /**
     * Creates an empty .jpg in the application's temp cache directory, named "file_" plus a
     * timestamp plus createTempFile's unique part. Throws IOException when the file cannot be
     * created, and needs an attached activity.
     */
    File create_image() throws IOException {
        String fileName = "file_";
        String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        File albumDir = ((_Application) getActivity().getApplication()).getTempCacheDirectory();
        return File.createTempFile(fileName + timeStamp + "_", ".jpg",albumDir);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is cleared after the base hook, so it holds only the browser menu's items.
        beforeCreateOptionsMenu(menu);
        menu.clear();
        inflater.inflate(R.menu.browser, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        if(R.id.open_in_browser==id){
            openInExternalBrowser();
            return true;
        }

        // Exit stops and drops the WebView before closing. This item is not returned as handled
        // here, so the result comes from super.
        if(R.id.exit==id){
            if (webView!=null){
                stopWebView(isRemoving());
                webView=null;
            }
            close();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Outside MainActivity it launches ACTION_VIEW itself and returns true only if that starts.
     * Inside MainActivity it hands the address to the activity and returns false.
     */
    private boolean openInExternalBrowser() {
        final Activity activity = getActivity();
        if (activity==null || !(activity instanceof MainActivity)){
            try {
                final Intent intent=new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
                startActivity(intent);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }else {

            ((MainActivity)activity).openUrlInExternalBrowser(url);
            return false;
        }
    }

    public CharSequence getTitle() {
        return title;
    }

    @Override
    public boolean onBackPressed() {
        // True only when a history step was taken, so the caller handles back itself otherwise.
        if(webView!=null && webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // API 21+ answers the Uri[] callback. On success with no intent the camera path is used;
        // otherwise the returned data string is used. If both give nothing, the saved photo file
        // is tried. A cancelled result sends null, and the callback and photo are cleared either
        // way.
        if(Build.VERSION.SDK_INT >= 21) {
            Uri[] results = null;
            if (requestCode != BROWSER_REQUEST || asw_file_path == null) {
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    //Capture Photo if no image available
                    if (asw_cam_message != null) {
                        // E.g. the camera returns OK with no intent, and "file:/…/file_…jpg" from
                        // asw_cam_message becomes the single result.
                        results = new Uri[]{Uri.parse(asw_cam_message)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            if(results == null && resultCode == Activity.RESULT_OK && _photoFile != null)
            {
                results = new Uri[]{buildResultFromFile(_photoFile)};
            }

            asw_file_path.onReceiveValue(results);
            asw_file_path = null;
            _photoFile = null;
        }else {

            // Pre-21 path answers the single-URI callback with the intent's data, falling back to
            // the photo file on success.
            if (requestCode != BROWSER_REQUEST) {
                return;
            }
            if (asw_file_message == null) {
                return;
            }
            Uri result = null;

            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }

            if (result == null && resultCode == Activity.RESULT_OK && _photoFile != null) {
                result = buildResultFromFile(_photoFile);
                _photoFile = null;
            }

            asw_file_message.onReceiveValue(result);
            asw_file_message = null;
            _photoFile = null;
        }
    }

    /**
     * Registers the photo with MediaStore and returns the content URI it gives. An empty answer or
     * any exception falls back to a plain file URI.
     */
    private Uri buildResultFromFile(File file)
    {
        try {
            ContentResolver contentResolver = getActivity().getContentResolver();
            contentResolver.notifyChange(Uri.fromFile(file), null);
            String microString = MediaStore.Images.Media.insertImage(contentResolver, file.getAbsolutePath(), null, null);
            if (!TextUtils.isEmpty(microString)) {
                return Uri.parse(microString);
            }
        }catch(Throwable ex)
        {

        }
        return Uri.fromFile(file);
    }

    @Override
    public void onPause() {
        super.onPause();
        // isRemoving() is true only while the fragment is being removed, and then the page is also
        // blanked.
        if(webView!=null){
            stopWebView(isRemoving());
        }
    }

    /**
     * When finishing, loading about:blank ends the page's scripts before pausing. pauseTimers acts
     * on every WebView in the process, not only this one.
     */
    private void stopWebView( boolean isfinishing) {
        if (isfinishing){
            if(closeScripts)
                webView.loadUrl("about:blank");
            webView.onPause();
            if(closeScripts)
                webView.pauseTimers();
        }
        else {
            webView.onPause();
            if(closeScripts)
                webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(webView!=null){

            // Mirrors stopWebView: timers restart before the WebView itself resumes.
            if(closeScripts)
                webView.resumeTimers();
            webView.onResume();
        }
    }

    /**
     * Takes effect only when set before createView runs; returns this for chaining.
     */
    public InternalBrowser setInitBackgroundColor(int initBackgroundColor) {
        this.initBackgroundColor = initBackgroundColor;
        return this;
    }

    @Override
    public boolean isSupportsBottomBar() {
        // This fragment opts out of the host's bottom bar.
        return false;
    }
}
