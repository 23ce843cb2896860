package ru.cymevo.utils;

public class PictureUtils {
    /**
     * A loadable URL for a picture address from the server: an address without a scheme
     * ("//host/a.png") gets http, others are kept; an empty one gives defaultUrl.
     */
    public static String prepareUrl(String url, String defaultUrl) {
        if (null == url || 0 == url.length()) {
            return defaultUrl;
        }
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        return url;
    }
}
