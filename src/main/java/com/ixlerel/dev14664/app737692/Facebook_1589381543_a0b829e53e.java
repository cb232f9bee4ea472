/*
 * Hosts a single WebView screen that loads a bundled asset page named in the launching intent, a
 * saved WebView state, or a default URL from resources, and then places a content ad.
 * AppWebViewClient tracks the current URL and a loading flag. These drive the refresh menu item
 * and the offline dialog. It also routes every link through handleUri, which sends special schemes
 * to outside apps and, when openLinksExternally is set, most other links to the browser.
 * AppWebChromeClient answers geolocation prompts, parking the callback and origin in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult delivers the answer.
 * onResume and onPause forward to the WebView by reflection, start or stop cookie syncing, and
 * keep isResumed in step so error dialogs appear only while the screen is visible.
 */
package com.ixlerel.dev14664.app737692;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook_1589381543_a0b829e53e extends AndromoActivity
{
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks before
     * answering a pending geolocation prompt.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one instance serves every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    int adMode = -1;
    MenuItem refreshItem;
    WebView webView;
    /**
     * URL of the last page whose load started, skipping about:blank. The refresh item reloads it,
     * and handleLoadError reacts only to failures for this URL.
     */
    private String currentUrl;
    /**
     * While false, onCreate leaves WebView geolocation off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    private int initialPosition = -1;
    /**
     * Switches handleUri between keeping links inside the WebView and handing them to the browser;
     * it also decides whether sms links get their own branch.
     */
    private boolean openLinksExternally = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held from a geolocation prompt until the permission result answers it, then cleared.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    
    @Override
    protected boolean isParentReachable() {
        return Facebook_1589381543_a0b829e53e.parentReachability.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Facebook_1589381543_a0b829e53e_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }
    
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean isResumed;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can show
     * progress right away.
     */
    private boolean isLoading = false;
    
    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceData)
    {
        super.onCreate(savedInstanceData);

        // -1 means the ad mode has not been read yet.
        if (adMode == -1) {
            adMode = AppInfo.getAdMode(this);
        }
        setToolbarTitle(R.string.Facebook_1589381543_a0b829e53e_activity_title);
        
        String loadUrl = "";
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume, which need an existing instance.
        CookieSyncManager.createInstance(this);
        this.webView = this.findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl below, so the first page's callbacks reach
        // them.
        this.webView.setWebChromeClient(new AppWebChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Path built from the package name: package p gives /data/data/p/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden even when pinch zoom is on.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Hands the download to any app that can view this URL and MIME type; if none
                // exists, the URL goes to the browser instead.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Facebook_1589381543_a0b829e53e.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    IntentHelper.openInBrowser(Facebook_1589381543_a0b829e53e.this.webView.getContext(), url);
                }
            }
        });
        
        // Load order: a navigation extra wins, then saved state, then the default URL from
        // resources.
        Intent intent = getIntent();
        if (intent != null) {
            loadUrl = intent.getStringExtra("com.ixlerel.dev14664.app737692.NAVIGATION_PAGE");
        }
        // An empty extra counts as missing. The extra is appended to the asset prefix with no
        // separator, so "/index.html" yields the prefix followed by /index.html.
        if (loadUrl != null && !loadUrl.equals("")) {
            this.webView.loadUrl("file:///android_asset/Facebook_1589381543_a0b829e53e" + loadUrl);
        }
        else if (savedInstanceData != null) {
            this.webView.restoreState(savedInstanceData);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Facebook_1589381543_a0b829e53e_webview_content));
        }
        // Ad loading follows content setup; onDelayedAdLoad repeats the same call later.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceData) {
        super.onSaveInstanceState(savedInstanceData);
        if (this.webView != null) {
            // Writes into the same bundle that onCreate restores from when no navigation extra is
            // present.
            this.webView.saveState(savedInstanceData);
        }
    }
    
    /**
     * Tracks page state for the activity and decides, per link, whether the WebView loads it or
     * another app handles it.
     */
    final class AppWebViewClient extends WebViewClient
    {
        /**
         * Last link handled or handed off. A later navigation to about:blank replays it.
         */
        String lastUrl = "";

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After a render process crash, the WebView is destroyed and nulled, and true is
            // returned so the app keeps running. onKeyDown, refresh, saveState and
            // invokeWebViewMethod all check for null afterwards.
            if (Facebook_1589381543_a0b829e53e.this.webView != null) {
                Facebook_1589381543_a0b829e53e.this.webView.destroy();
                Facebook_1589381543_a0b829e53e.this.webView = null;
            }
            return true;
        }

        // Shows an offline dialog when the page that failed is the current one.
        private void handleLoadError(final WebView webView, final String url) {
            if (Facebook_1589381543_a0b829e53e.this.currentUrl != null && Facebook_1589381543_a0b829e53e.this.currentUrl.equals(url)) {
                // Replaces the error page with a blank one; when it finishes, onPageFinished
                // clears the history.
                webView.loadUrl("about:blank");
                // The dialog is skipped while paused or finishing, so no dialog is shown on a
                // screen that is not in front.
                if (Facebook_1589381543_a0b829e53e.this.isResumed && !Facebook_1589381543_a0b829e53e.this.isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook_1589381543_a0b829e53e.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int n) {
                            // Reads currentUrl at click time. Because onPageStarted ignores
                            // about:blank, it still names the failed page.
                            if (Facebook_1589381543_a0b829e53e.this.currentUrl != null) {
                                webView.loadUrl(Facebook_1589381543_a0b829e53e.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int n) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
        
        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Excluding about:blank keeps currentUrl on the real page after handleLoadError blanks
            // the view.
            if (!url.equals("about:blank")) {
                Facebook_1589381543_a0b829e53e.this.currentUrl = url;
            }
            Facebook_1589381543_a0b829e53e.this.isLoading = true;
            // Expands the refresh action view as a progress indicator; onPageFinished collapses
            // it.
            Facebook_1589381543_a0b829e53e.this.updateRefreshItem();
        }
        
        @Override
        public final void onPageFinished(WebView webView, String url) {
            Facebook_1589381543_a0b829e53e.this.isLoading = false;
            if (Facebook_1589381543_a0b829e53e.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Facebook_1589381543_a0b829e53e.this.refreshItem);
            }
            // Flushes cookies after every finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }
        
        @Override
        public final void onLoadResource(WebView webView, String url) {
        }
        
        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Both error callbacks funnel here. Failures of subresources are ignored because their
            // URL differs from currentUrl.
            this.handleLoadError(webView, failingUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            this.handleLoadError(webView, request.getUrl().toString());
        }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded in lastUrl and blocked by returning true.
            if (url != null && !url.equals("")) {
                return this.handleUri(webView, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            // The newer overload hands the request's Uri straight to handleUri.
            return this.handleUri(webView, webResourceRequest.getUrl());
        }
        
        /**
         * Returns false on any launch exception and shows messageId unless it is 0. handleUri
         * ignores the result and reports the link as handled either way.
         */
        private boolean startIntent(final String action, final Uri uri, final int messageId) {
            this.lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                Facebook_1589381543_a0b829e53e.this.startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(Facebook_1589381543_a0b829e53e.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
        /**
         * Like startIntent, but the intent is built by the scheme helper and failure always shows
         * the "no app found" message.
         */
        private boolean startSchemeIntent(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createSchemeIntent(uri, scheme);
                Facebook_1589381543_a0b829e53e.this.startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Facebook_1589381543_a0b829e53e.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * Returns true when the link was dealt with outside the WebView, or must not load, and
         * false to let the WebView load it. Checks run in order: app URIs, tel, sms/smsto (only
         * when links stay internal), mailto, geo, market, vnd.youtube, then the external-links
         * branch, then in-WebView loading.
         */
        private boolean handleUri(final WebView webView, final Uri originalUri) {
            final String scheme = originalUri.getScheme();
            final String uri = originalUri.toString();
            if (UrlUtils.isAppUri(originalUri)) {
                if (!IntentHelper.openAppUri(Facebook_1589381543_a0b829e53e.this, originalUri)) {
                    Toast.makeText(Facebook_1589381543_a0b829e53e.this.getApplicationContext(), Facebook_1589381543_a0b829e53e.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(originalUri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = originalUri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                this.startIntent(Intent.ACTION_DIAL, UriUtils.rewrite(UrlUtils.toDialUri(originalUri), 5432), R.string.dialer_not_available);
                return true;
            }
            // When openLinksExternally is set, sms and smsto links skip this branch and fall into
            // the external-links branch below.
            if (!Facebook_1589381543_a0b829e53e.this.openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.startSchemeIntent(UriUtils.rewrite(originalUri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriUtils.rewrite(originalUri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriUtils.rewrite(originalUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriUtils.rewrite(originalUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, UriUtils.rewrite(originalUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // External mode: links the WebView should keep load normally; any other link is
            // converted and sent to the browser, with a toast fallback if that fails.
            if (Facebook_1589381543_a0b829e53e.this.openLinksExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                openExternally: {
                    try {
                        // Even in external mode, links that pass this check still load inside the
                        // WebView.
                        if (UrlUtils.shouldLoadInWebView(originalUri)) {
                            this.lastUrl = uri;
                            return false;
                        }
                        externalUri = UriUtils.toExternalUri(originalUri);
                        externalUrl = externalUri.toString();
                    }
                    catch (Exception ex) {
                        // A conversion failure skips the browser step and jumps to the fallback
                        // toast below, with externalUri possibly still null.
                        break openExternally;
                    }
                    try {
                        try {
                            IntentHelper.openInBrowser(webView.getContext(), externalUrl);
                        }
                        catch (ActivityNotFoundException ex) {
                            // With no browser found, a toast is shown, but the link still counts
                            // as handled and lastUrl becomes the converted URL.
                            Toast.makeText(Facebook_1589381543_a0b829e53e.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    }
                    catch (Exception ex) {
                    }
                }
                // Opening outside the app failed: report the link that could not be opened.
                if (UrlUtils.shouldLoadInWebView(originalUri)) {
                    Toast.makeText(Facebook_1589381543_a0b829e53e.this.getApplicationContext(), Facebook_1589381543_a0b829e53e.this.getString(R.string.failed_to_open_url, UrlUtils.trimDisplayUrl(UrlUtils.getDisplayUrl(originalUri))), Toast.LENGTH_SHORT).show();
                    this.lastUrl = uri;
                }
                else if (externalUri != null) {
                    Toast.makeText(Facebook_1589381543_a0b829e53e.this.getApplicationContext(), Facebook_1589381543_a0b829e53e.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                }
                else {
                    Toast.makeText(Facebook_1589381543_a0b829e53e.this.getApplicationContext(), Facebook_1589381543_a0b829e53e.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(originalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = uri;
                }
                return true;
            }
            else {
                // This asset base path always loads normally.
                if ("file:///android_asset/webkit/".equals(uri)) {
                    return false;
                }
                // A blank page replays the last link: special schemes are handled again, others reloaded.
                if ("about:blank".equalsIgnoreCase(uri)) {
                    // A navigation to about:blank is cancelled, and the last link is handled again
                    // instead.
                    final Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        final String lastScheme = lastUri.getScheme();
                        boolean isSpecialScheme = false;
                        checkScheme: {
                            if (!"andromo".equals(lastScheme)) {
                                if (!"tel".equals(lastScheme)) {
                                    if (!"mailto".equals(lastScheme)) {
                                        if (!"geo".equals(lastScheme)) {
                                            if (!"market".equals(lastScheme)) {
                                                if (!"vnd.youtube".equals(lastScheme)) {
                                                    if (!"sms".equals(lastScheme)) {
                                                        isSpecialScheme = "smsto".equals(lastScheme);
                                                        break checkScheme;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            isSpecialScheme = true;
                        }
                        if (isSpecialScheme) {
                            this.handleUri(webView, lastUri);
                        }
                        else {
                            webView.loadUrl(this.lastUrl);
                        }
                    }
                    else {
                        webView.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // Ordinary links are recorded and left to the WebView.
                this.lastUrl = uri;
                return false;
            }
        }
    }
    
    /**
     * Grants storage quota and mediates geolocation prompts against the app's runtime location
     * permissions.
     */
    final class AppWebChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size: an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }
        
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Facebook_1589381543_a0b829e53e.this.geolocationEnabled) {
                // Both fine and coarse location must be granted before the page gets location
                // without asking.
                if (ContextCompat.checkSelfPermission(Facebook_1589381543_a0b829e53e.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Facebook_1589381543_a0b829e53e.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Parked until the system request or the dialog answers;
                    // onRequestPermissionsResult and the listeners below read these fields.
                    Facebook_1589381543_a0b829e53e.this.pendingGeoCallback = callback;
                    Facebook_1589381543_a0b829e53e.this.pendingGeoOrigin = origin;
                    // When no rationale is needed, the system request runs at once; otherwise an
                    // explanatory dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1589381543_a0b829e53e.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1589381543_a0b829e53e.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Facebook_1589381543_a0b829e53e.this, Facebook_1589381543_a0b829e53e.LOCATION_PERMISSIONS, 1);
                        return;
                    }
                    final String message = Facebook_1589381543_a0b829e53e.this.getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            // The negative button denies location. The positive button goes on to
                            // the system request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    Facebook_1589381543_a0b829e53e.this.pendingGeoCallback.invoke(Facebook_1589381543_a0b829e53e.this.pendingGeoOrigin, false, false);
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Facebook_1589381543_a0b829e53e.this, Facebook_1589381543_a0b829e53e.LOCATION_PERMISSIONS, 1);
                                    break;
                                }
                            }
                        }
                    };
                    final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            Facebook_1589381543_a0b829e53e.this.pendingGeoCallback.invoke(Facebook_1589381543_a0b829e53e.this.pendingGeoOrigin, false, false);
                        }
                    };
                    // OK and Cancel share one listener. Dismissing by back or an outside touch
                    // goes to onCancelListener, which also denies.
                    new android.support.v7.app.AlertDialog.Builder(Facebook_1589381543_a0b829e53e.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(onCancelListener).create().show();
                    return;
                }
                // Both permissions are already held, so the page gets location. The false argument
                // means the choice is not retained, so the next prompt asks again.
                callback.invoke(origin, true, false);
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results with no prompt waiting, go to the base class.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is granted only when every requested permission was granted.
        boolean granted = grantResults.length > 0;
        // For example, results [GRANTED, DENIED] give false; an empty array also gives false.
        if (grantResults.length > 0) {
            final int length = grantResults.length;
            int n = 0;
            while (true) {
                if (n >= length) {
                    break;
                }
                if (grantResults[n] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
                ++n;
            }
        }
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        // Cleared after answering so a later code-1 result with nothing pending falls through to
        // the base class.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }
    
    /**
     * Expands the refresh item's action view as the loading indicator; a menu that is not built
     * yet is skipped.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and leaves the activity only when there is nothing
        // to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured for the page callbacks. If a load is already running when the menu is built,
        // progress shows at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.isLoading) {
            this.updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Reloads currentUrl, which after an error is the failed page rather than the blank
            // one; reload runs only when no load has started yet.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            }
            else {
                this.webView.reload();
            }
        }
        return true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pauses WebView activity by reflection, then stops cookie syncing and marks the screen as
        // not visible for handleLoadError.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isResumed = false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and re-enables error
        // dialogs.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    // Calls a no-argument WebView method by name via reflection.
    private void invokeWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
            catch (NoSuchMethodException ex) {}
            catch (IllegalAccessException ex) {}
            catch (InvocationTargetException ex) {}
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }
}
