package com.ixlerel.dev14664.app737692;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad and leaves the ad layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Shows no ad; the layout stays empty. False: no ad was loaded. */
    public static boolean loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
        return false;
    }

    public static boolean loadContentAd(Activity activity, LinearLayout adLayout) {
        return loadAd(activity, adLayout, AdConfig.Placement.CONTENT);
    }

    /** Nothing to refresh: no ad is shown. */
    public static void refresh() {
    }
}
