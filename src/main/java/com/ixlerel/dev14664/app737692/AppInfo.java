package com.ixlerel.dev14664.app737692;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public final class AppInfo {
    /** No ads are shown: the app has no ad service. */
    public static final int AD_MODE_NONE = 0;

    private AppInfo() {
    }

    public static int getAdMode(Context context) {
        return AD_MODE_NONE;
    }

    /** The string resource of the app's name. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
