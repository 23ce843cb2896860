/*
 * Sends a link tapped in a web view to an outside app by its scheme or prefix: dial, SMS, market,
 * web store pages, mail, maps and t.me or tg: links. handleUri tests these cases in a fixed order
 * and returns true when it dealt with the link itself, false when the web view should keep it. For
 * the market and messenger cases, the optional parent is closed if the web view has no page to go
 * back to.
 */
package ru.beldelix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.webkit.WebView;

import java.io.Closeable;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewLinkHandler {

	private static Matcher telegramUrlMatcher;
	
	public static boolean isMarketWebUrl(final String src) {
		return src != null && (src.startsWith("http://play.google.com/store/apps/details?") || src.startsWith("https://play.google.com/store/apps/details?"));
	}

	public static boolean isTelegramUrl(final String src) {
		if (src == null)
			return false;
		
		// The matcher is compiled once and then reused by resetting it on each new string.
		if (telegramUrlMatcher == null)
			telegramUrlMatcher = Pattern.compile("\\bhttps?://(t|telegram)\\.me").matcher(src);
		else
			telegramUrlMatcher.reset(src);
		if (telegramUrlMatcher.find())
			return true;
		
		return src.startsWith("tg:");
	}
	
	public static boolean isWhatsAppUrl(final String src) {
		return src != null && src.startsWith("https://api.whatsapp.com");
	}

	public static boolean isMarketUrl(final String src) {
		return src != null && src.startsWith("market:");
	}

	public static boolean handleUri(final WebView webView, final String src, final Closeable parent) {
		boolean result = false;
		if (src != null && src.startsWith("tel:")) {
			try {
				final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(src));
				webView.getContext().startActivity(intent);
				return true;
			} catch (Throwable t) {
				return false;
			}
		}
		if (src != null && src.startsWith("sms")) {
			try {
				final Uri smsUri = Uri.parse(src);
				final String scheme = smsUri.getScheme();
				final Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsUri);
				// For sms:123?body=Hi%20there, parts[0] "sms:123" becomes the data and the decoded
				// "Hi there" goes into the sms_body extra.
				final String[] parts = src.split("\\?body=");
				if (scheme.startsWith("sms") && parts.length > 1) {
					sendIntent.setData(Uri.parse(parts[0]));
					sendIntent.putExtra("sms_body", URLDecoder.decode(parts[1]));
				}
				webView.getContext().startActivity(sendIntent);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		if (isMarketUrl(src)) {
			try {
				String url = src;
				final int detailsIdx = src.indexOf("details?");
				if (detailsIdx > 0) {
					int startIdx = detailsIdx + "details?".length();
					if (startIdx + 1 < src.length() - 1) {
						// keep only the first query parameter
						final int ampIdx = src.indexOf('&', startIdx + 2);
						if (ampIdx > 0)
							url = src.substring(0, ampIdx);
					}
				}
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				webView.getContext().startActivity(intent);
			} catch (Exception e) {
				final Uri address = Uri.parse(src);
				final String dst = "http://play.google.com/store/apps/" + address.getHost() + "?" + address.getQuery();
				webView.loadUrl(dst);
			}
			if (parent != null && !webView.canGoBack()) {
				try {
					parent.close();
				} catch (Throwable t) {	}
			}
			return true;
		}
		if (src != null && isMarketWebUrl(src)) {
			try {
				// e.g. http://play.google.com/store/apps/details?id=com.facebook.lite
				final Uri address = Uri.parse(src);
				String query = address.getQuery();
				// Only the first query parameter is kept, so id=a.b&hl=en becomes id=a.b.
				int idx = query.indexOf('&');
				if (idx > 0)
					query = query.substring(0, idx);
				final String dst = "market://details?" + query;
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dst));
				webView.getContext().startActivity(intent);
				result = true;
			} catch (Exception e) {	}
			// Here the parent is closed only after a launch succeeded, unlike the market branch
			// above.
			if (result && parent != null && !webView.canGoBack()) {
				try {
					parent.close();
				} catch (Throwable t) {	}
			}
			return result;
		}
		if (src != null && (src.startsWith("mailto:") || src.startsWith("geo:0,0?q=") || src.startsWith("maps:"))) {
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(src));
				webView.getContext().startActivity(intent);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		if (src != null && isTelegramUrl(src)) {
			final Context ctx = webView.getContext();
			try {
				// FLAG_ACTIVITY_NEW_TASK and the application id extra are set in this branch only;
				// a failure is logged and the method returns false.
				final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(src)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.getPackageName());
				ctx.startActivity(intent);
				result = true;
			} catch (Exception e) {
				Log.e("WebViewLinkHandler", e.getMessage(), e);
			}
			if (result && parent != null && !webView.canGoBack()) {
				try {
					parent.close();
				} catch (Throwable t) {	}
			}
			return result;
		}
		// Any other link, null included, is left to the web view.
		return false;
	}

}
