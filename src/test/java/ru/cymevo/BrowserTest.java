/*
 * Robolectric tests of the in-app browser fragment that MainActivity opens for a link. setUp
 * drives MainActivity past the activity it starts for a result at launch, then opens one address.
 * It keeps the fragment and its WebView in fields that every test works on. The tests call the
 * WebView's client callbacks directly and read the outcome back through Robolectric shadows: the
 * intents the activity starts, the dialog it shows, and what the SslErrorHandler and the
 * file-chooser callback receive.
 */
package ru.cymevo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import ru.cymevo.fragment.InternalBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;

/**
 * Web links inside the app: MainActivity's in-app browser and where its links go.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Set afresh by setUp before each test, so no test sees another's browser.
     */
    private MainActivity main;
    private InternalBrowser browser;
    private WebView webView;

    /** The main screen once its start screen is done, with a link opened in the app. */
    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, and by then it has already
        // started its start screen for a result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The pending start is taken from the shadow and answered with RESULT_OK, as the start
        // screen would answer when it finishes.
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, null);
        // (the interests question it asks is not part of this)
        shadowOf(main).clearNextStartedActivities();
        main.openUrl("news.example/today", "Новости", false);
        // idle() lets the work queued by openUrl run before the fragment is looked up by its tag.
        idle();
        browser = (InternalBrowser) main.getSupportFragmentManager().findFragmentByTag(InternalBrowser.FRAGMENT_TAG);
        webView = (WebView) browser.getView().findViewById(R.id.webview);
    }

    @Test
    public void aLinkOpensInTheAppAndCanGoToTheSystemsBrowser() {
        // The fragment sits in the content_root container, and the action bar takes the title
        // passed to openUrl.
        assertEquals(R.id.content_root, browser.getId());
        assertEquals("http://news.example/today", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Новости", main.getSupportActionBar().getTitle());

        // The menu item hands the loaded address, scheme included, to an ACTION_VIEW intent for
        // another app.
        assertTrue(shadowOf(main).clickMenuItem(R.id.open_in_browser));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://news.example/today", intent.getDataString());

        // Back removes the browser, so nothing is left under its tag.
        main.onBackPressed();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(InternalBrowser.FRAGMENT_TAG));
    }

    @Test
    public void linksThePageCannotShowGoToOtherApps() {
        // A true result means the client handled the address itself by starting an activity; false
        // lets the WebView load it.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+74942000000"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+74942000000", dial.getDataString());

        // The body query leaves the data: the percent-encoded body must arrive decoded in the
        // sms_body extra, and the data keeps only the scheme and number.
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:+74942000000?body=%D0%94%D0%B0"));
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:+74942000000", sms.getDataString());
        assertEquals("Да", sms.getStringExtra("sms_body"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=ru.example&referrer=x"));
        assertEquals("market://details?id=ru.example", shadowOf(main).getNextStartedActivity().getDataString());

        // a web page stays in the app's browser
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://news.example/tomorrow"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Sends one SSL_UNTRUSTED error for the loaded page to the client, with a handler made by
     * Shadow.newInstanceOf so the test can ask whether proceed was called, then idles so a dialog
     * can show.
     */
    private SslErrorHandler sslError() {
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("news.example", "news.example", new Date(), new Date()), "http://news.example/today"));
        idle();
        return handler;
    }

    @Test
    public void aCertificateErrorIsAskedOncePerPage() {
        SslErrorHandler first = sslError();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(first).wasProceedCalled());

        // the page the user let through loads without asking again
        SslErrorHandler second = sslError();
        // No new dialog appears for the second error, and its handler is proceeded at once.
        assertTrue(dialog == ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(second).wasProceedCalled());
    }

    @Test
    public void aPageAsksForAFileAndGetsThePhotoTheCameraTook() {
        // Giving the package manager a resolver for ACTION_IMAGE_CAPTURE is what makes a capture
        // intent appear among the chooser's initial intents.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Capture";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // A one-slot array lets the anonymous callback hand its value back to the test.
        final Uri[][] chosen = new Uri[1][];
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null));

        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes through the app's provider: another app may not be handed a file: address
        assertEquals("content", output.getScheme());
        // RESULT_OK with null data: the browser must answer with the output Uri it gave the
        // camera; the paths are compared.
        browser.onActivityResult(InternalBrowser.BROWSER_REQUEST, Activity.RESULT_OK, null);
        assertEquals(output.getPath(), chosen[0][0].getPath());
    }

    @Test
    public void aFileChooserResultWithNoUploadWaitingIsIgnored() {
        // No upload is waiting here, since onShowFileChooser was never called; the result must be
        // dropped and the fragment stay added.
        browser.onActivityResult(InternalBrowser.BROWSER_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(browser.isAdded());
    }
}
