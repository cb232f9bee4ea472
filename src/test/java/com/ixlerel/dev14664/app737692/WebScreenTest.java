/*
 * Checks the two web screens, each built from the intent the home list starts, by calling their
 * WebView's client, download listener, options menu and key handling directly and reading what
 * Robolectric's shadows recorded. Link tests inspect the next started activity or the latest
 * toast. After checkActivities(true), a start with no matching activity throws, so the
 * not-available messages appear instead. Each test opens a fresh activity, except the rotation
 * test, which recreates one controller.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the two web screens, each opened from the home list as the app starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreenTest {
    private final Class<? extends Activity> screen;
    /**
     * This is the string resource id holding the screen's start page URL, as loaded during setup.
     */
    private final int startPage;

    public WebScreenTest(Class<? extends Activity> screen, int startPage) {
        this.screen = screen;
        this.startPage = startPage;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // One row per web screen: the activity class and its start page string resource.
        return Arrays.asList(new Object[][] {
            { Website_1589381608_1cefa86713.class, R.string.Website_1589381608_1cefa86713_webview_content },
            { Facebook_1589381543_a0b829e53e.class, R.string.Facebook_1589381543_a0b829e53e_webview_content },
        });
    }

    /** The intent that the home list starts when the screen's entry is tapped. */
    private Intent fromHome() {
        return ServiceHost.fromHome(screen);
    }

    private ActivityController<? extends Activity> open(Intent intent) {
        // setup() runs create, start, resume and visible, so the start page is already loaded when
        // tests read it.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        // This is the client the activity installed on its WebView; tests call its callbacks as
        // the WebView would.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private Activity started() {
        return open(fromHome()).get();
    }

    @Test
    public void startPageLoads() {
        Activity activity = started();
        // The start page resource holds the URL itself, which is compared with the last URL the
        // shadow saw loaded.
        assertEquals(activity.getString(startPage), shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void plainLinkStaysInTheWebView() {
        Activity activity = started();
        // A false result means the WebView loads this https link itself.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.org/next.html"));
    }

    @Test
    public void schemeLinksStartTheirAppOrSayNoneDoes() {
        Activity activity = started();
        WebView view = webView(activity);
        // A true result means the app handled the link itself; the dial intent's data has the
        // spaces and dash stripped from the number.
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "tel:555-12 34"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "sms:555"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        // From here on, a start with no matching activity throws, so each link below should
        // produce its own not-available toast instead of an intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Object[][] none = {
            { "tel:555", R.string.dialer_not_available },
            { "mailto:a@example.org", R.string.no_email_clients_configured },
            { "geo:0,0?q=x", R.string.no_app_found_to_open_map_location },
            { "market://details?id=x", R.string.no_app_found_to_open_market_link },
            { "vnd.youtube:abc", R.string.no_app_found_to_open_url },
            { "smsto:555", R.string.no_app_found_to_open_url },
        };
        for (Object[] link : none) {
            assertTrue(client(activity).shouldOverrideUrlLoading(view, (String) link[0]));
            // The link serves as the assertion message, naming which scheme failed.
            assertEquals(link[0].toString(), activity.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinkOpensTheScreenItNamesOrSaysItFailed() {
        Activity activity = started();
        WebView view = webView(activity);
        // The host part names the screen class, and the path becomes the navigation page extra.
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "andromo://Website_1589381608_1cefa86713/index.html"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website_1589381608_1cefa86713.class.getName(), opened.getComponent().getClassName());
        assertEquals("/index.html", opened.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));

        // An unknown screen name gives the failed-to-open toast with the link in it.
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "andromo://NoSuchScreen"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheLastPage() {
        Activity activity = started();
        WebView view = webView(activity);
        // onPageStarted records the URL; loading about:blank afterwards shows that refresh uses
        // that recorded URL, not the WebView's current one.
        client(activity).onPageStarted(view, "https://example.org/last.html", null);
        view.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals("https://example.org/last.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenLeavesAlsoWhenTheRendererIsGone() {
        Activity activity = started();
        WebView view = webView(activity);
        // With history, the first back press calls goBack once and keeps the activity; without
        // history, back finishes it.
        shadowOf(view).setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(view).setCanGoBack(false);
        pressBack(activity);
        assertTrue(activity.isFinishing());

        Activity gone = started();
        // Once the renderer is gone, the client reports the event as handled, and back then
        // finishes the activity.
        assertTrue(client(gone).onRenderProcessGone(webView(gone), null));
        pressBack(gone);
        assertTrue(gone.isFinishing());
    }

    private static void pressBack(Activity activity) {
        // Both down and up are dispatched, as in a real key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void failedLoadOffersRetryThatLoadsItAgain() {
        Activity activity = started();
        WebView view = webView(activity);
        String url = activity.getString(startPage);
        client(activity).onPageStarted(view, url, null);
        // An error for another resource, here an image, leaves the page loaded.
        client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.org/other.png");
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // An error for the page that started clears the view to about:blank and shows a retry
        // dialog.
        client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's handling is posted, so the looper is idled before checking that the page
        // loaded again.
        ShadowLooper.idleMainLooper();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void downloadIsHandedToAnAppForItsType() {
        Activity activity = started();
        // The listener receives the URL, user agent, content disposition, MIME type and length.
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("https://example.org/a.pdf", "agent", "attachment", "application/pdf", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("https://example.org/a.pdf", view.getDataString());
    }

    @Test
    public void navigationPageLoadsFromTheScreensAssetFolder() {
        // The navigation extra is a path that the screen resolves inside its own folder under
        // android_asset.
        Intent intent = fromHome().putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/index.html");
        Activity activity = open(intent).get();
        assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html",
                shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void pageSurvivesRotation() {
        ActivityController<? extends Activity> controller = open(fromHome());
        // Pushes a visited page into the WebView's history; after recreate(), the new activity's
        // WebView must show it as the current item.
        shadowOf(webView(controller.get())).pushEntryToHistory("https://example.org/read.html");
        controller.recreate();
        WebView view = webView(controller.get());
        assertEquals("https://example.org/read.html", view.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Activity activity = started();
        // Up starts HomeActivity and finishes this screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
