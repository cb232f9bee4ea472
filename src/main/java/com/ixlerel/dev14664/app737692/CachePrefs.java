package com.ixlerel.dev14664.app737692;

/**
 * The audio cache's settings. The screens' cache sync is off: it neither keeps nor downloads
 * their tracks; a caller of the cache service may still download.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean isDownloadAllowed() {
        return true;
    }

    public static boolean isCacheEnabled() {
        return false;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
