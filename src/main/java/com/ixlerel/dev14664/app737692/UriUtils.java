package com.ixlerel.dev14664.app737692;

import android.net.Uri;

/**
 * Changes to URIs before they are handed to other apps.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /** Hands back the URI it is given; the number is not decoded. */
    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /** The URI as an app outside this one takes it: its scheme in lower case. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
