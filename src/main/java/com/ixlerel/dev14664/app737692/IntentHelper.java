package com.ixlerel.dev14664.app737692;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that the web screens start for links.
 */
public final class IntentHelper {
    /** The extra that names the page a screen opens in its asset folder. */
    public static final String EXTRA_NAVIGATION_PAGE = "com.ixlerel.dev14664.app737692.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens the screen that an app link names, andromo://&lt;screen class&gt;[/page], with the
     * page, if any, as its NAVIGATION_PAGE. False when the app has no such screen.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && !page.isEmpty()) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** An intent that sends to the URI's recipient in the app of its scheme (sms, smsto). */
    public static Intent createSchemeIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, uri.getSchemeSpecificPart(), null));
    }
}
