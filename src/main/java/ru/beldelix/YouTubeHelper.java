/*
 * Picks a video id out of YouTube links and builds thumbnail addresses sized to the screen
 * density. extractVideoIdFromUrl strips any scheme and domain with the shared link pattern, then
 * tries the id patterns in order and returns the first capture. The matchers are static and reused
 * by resetting, so every call shares their state.
 */
package ru.beldelix;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeHelper {

    private static final Matcher youTubeUrlRegExMatcher = Pattern.compile(
            "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/")
            .matcher("");

    /**
     * Tried in order: a v= or vi= query, a watch query with v= later on, an embed/, v/ or vi/
     * path, and finally a leading run of id characters, so a bare id comes back as it is.
     */
    private static final String[] videoIdRegex = {"\\?vi?=([^&]*)", "watch\\?.*v=([^&]*)", "(?:embed|vi?)/([^/?]*)",
            "^([A-Za-z0-9\\-]*)"};
    private static final Matcher[] videoIdRegexMatcher = new Matcher[videoIdRegex.length];

    public static String extractVideoIdFromUrl(String url) {
        if (url == null)
            return null;

        // Links without "yout" are turned away before any regex runs.
        if (!url.contains("yout"))
            return null;
        String ytUrl = youTubeLinkWithoutProtocolAndDomain(url);
        if (ytUrl == null)
            return null;

        for (int i = 0; i < videoIdRegex.length; i++) {
            Matcher matcher = videoIdRegexMatcher[i];
            if (matcher == null) {
                matcher = Pattern.compile(videoIdRegex[i]).matcher("");
                videoIdRegexMatcher[i] = matcher;
            }
            Matcher matcher2 = matcher.reset(ytUrl);
            if (matcher2.find())
                return matcher2.group(1);
        }

        return null;
    }

    public static boolean isYoutubeLink(String link) {
        if (link == null || link.length() == 0)
            return false;
        return youTubeUrlRegExMatcher.reset(link).find();
    }

    private static String youTubeLinkWithoutProtocolAndDomain(String youTubeUrl) {
        Matcher matcher = youTubeUrlRegExMatcher.reset(youTubeUrl);
        if (matcher.find())
            return youTubeUrl.replace(matcher.group(), "");

        return youTubeUrl;
    }

    public static String prepareYoutubeUrlForWebView(String url) {
        return url;
    }

    public static ThumbUrl getYouTubeThumbnail(final Context context, final String videoId) {
        if (videoId == null)
            return null;
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        final String thumbnailFile, thumbnailFileFallback;
        int density = metrics.densityDpi;
        // Below 120 dpi only 2.jpg is used, with no fallback; up to 320 it is mqdefault, up to 480
        // hqdefault, and above that sddefault, each falling back to the next smaller file.
        if (density < 120) {
            thumbnailFile = "2.jpg";
            thumbnailFileFallback = null;
        }
        else if (density <= 320) {
            thumbnailFile = "mqdefault.jpg";
            thumbnailFileFallback = "2.jpg";
        }
        else if (density <= 480) {
            thumbnailFile = "hqdefault.jpg";
            thumbnailFileFallback = "mqdefault.jpg";
        }
        else {
            thumbnailFile = "sddefault.jpg";
            thumbnailFileFallback = "hqdefault.jpg";
        }

        final ThumbUrl result = new ThumbUrl();
        result.url = "http://img.youtube.com/vi/" + videoId + "/" + thumbnailFile;
        result.fallbackUrl = thumbnailFileFallback != null ? "http://img.youtube.com/vi/" + videoId + "/" + thumbnailFileFallback : null;
        return result;
    }


    public static final class ThumbUrl {
        public String url;
        public String fallbackUrl;
    }
}
