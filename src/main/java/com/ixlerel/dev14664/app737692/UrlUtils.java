package com.ixlerel.dev14664.app737692;

import android.net.Uri;

/**
 * Tests and display forms of the URLs that the web screens meet.
 */
public final class UrlUtils {
    /** The scheme of links to the app's own screens. */
    public static final String APP_SCHEME = "andromo";
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UrlUtils() {
    }

    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** The URL without its http or https scheme. */
    public static String getDisplayUrl(Uri uri) {
        String url = uri.toString();
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            url = url.substring(scheme.length() + 1);
            return url.startsWith("//") ? url.substring(2) : url;
        }
        return url;
    }

    /** A tel: URI with the spaces, dashes, dots and brackets taken out of its number. */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceAll("[\\s\\-.()]", ""), null);
    }

    /** Pages of the app itself and local content stay in the WebView. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme);
    }

    /** A display URL cut to at most 40 characters, ending in "…" where it was cut. */
    public static String trimDisplayUrl(String url) {
        return url.length() <= MAX_DISPLAY_LENGTH ? url : url.substring(0, MAX_DISPLAY_LENGTH - 1) + "…";
    }
}
