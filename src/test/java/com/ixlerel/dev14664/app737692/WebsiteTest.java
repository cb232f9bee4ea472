/*
 * Checks that a navigation-page extra pointing outside the asset folder makes the screen load its
 * start page instead.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    @Test
    public void navigationPageOutsideTheAssetFolderLoadsTheStartPage() {
        Intent intent = new Intent().setClassName("com.ixlerel.dev14664.app737692", Website_1589381608_1cefa86713.class.getName())
                .putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/../secret.html");
        // setup() drives the activity through creation and resume, so the intent is read before
        // the check.
        Website_1589381608_1cefa86713 screen = Robolectric.buildActivity(Website_1589381608_1cefa86713.class, intent).setup().get();
        // The expected start page is this screen's content string resource, compared with the
        // WebView's last loaded URL.
        assertEquals(screen.getString(R.string.Website_1589381608_1cefa86713_webview_content),
                shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
