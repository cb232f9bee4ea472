/*
 * Shows one web page in a WebView and keeps navigation, errors, permissions and lifecycle in step
 * with it. onCreate configures the WebView, picks the start URL from an intent extra naming a
 * bundled asset page, from saved state, or from a string resource, and installs the two inner
 * clients. PageWebViewClient tracks currentUrl and lastIntentUrl, sends non-web schemes to other
 * apps, and replaces a failed page with about:blank plus a retry dialog. WebChromeHandler raises
 * storage quotas and parks geolocation callbacks in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers them under request code 1. onPause and onResume pause the
 * WebView and cookie sync and set the resumed flag that gates the offline dialog.
 */
package com.ixlerel.dev14664.app737692;

import android.Manifest;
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
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Website_1589381608_1cefa86713 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;

	private String currentUrl;
	/**
	 * True only between onResume and onPause; showOfflineDialog shows no dialog while it is false.
	 */
	private boolean resumed;
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo only in that case.
	 */
	int adMode = -1;
	private int lastRequestCode = -1;
	private boolean externalLinksMode = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	final class WebChromeHandler extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String spec, String db_name, long current, 
			long estimated, long total_used, WebStorage.QuotaUpdater updater)
		{
			// Grants twice the page's estimate, so an estimate of 5 MB becomes a 10 MB quota.
			updater.updateQuota(2 * estimated);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is refused at once and is not remembered.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			// Check if location permissions are allowed
			if ((ContextCompat.checkSelfPermission(Website_1589381608_1cefa86713.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(Website_1589381608_1cefa86713.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
			{
				// Both fine and coarse location must already be granted for an immediate allow; if
				// either is missing the code below asks.
				callback.invoke(origin, true, false);
				return;
			}
			
			// Keep the callback until the permission result arrives
			pendingGeoCallback = callback;
			// These two fields are overwritten by each new prompt, so only the latest origin is
			// answered when a result arrives.
			pendingGeoOrigin = origin;				
			
			// Explain why location is needed before requesting it
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1589381608_1cefa86713.this, Manifest.permission.ACCESS_FINE_LOCATION)
				|| ActivityCompat.shouldShowRequestPermissionRationale(Website_1589381608_1cefa86713.this, Manifest.permission.ACCESS_COARSE_LOCATION)) 
			{
				String message = getString(R.string.location_permission_request);
				
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) 
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									// Request code 1 is the value onRequestPermissionsResult
									// matches to find this geolocation request.
									ActivityCompat.requestPermissions(Website_1589381608_1cefa86713.this, locationPermissions, 1);
								}
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
								// Refusing the rationale answers the page directly; no system
								// permission dialog is shown.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
								
							case DialogInterface.BUTTON_NEUTRAL:
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog without a button counts as a refusal, so the page
						// still gets an answer.
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Website_1589381608_1cefa86713.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, onClickListener)
					.setNegativeButton(android.R.string.cancel, onClickListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
			}
			else // Request the permissions
			{
				// No rationale is due, so the system dialog is requested at once and the answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Website_1589381608_1cefa86713.this, locationPermissions, 1);
			}
		}
	}

	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	final class PageWebViewClient extends WebViewClient {
		String lastIntentUrl = "";
		
		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
		{
			if (webView != null)
			{
				// The dead renderer's WebView is destroyed and the field nulled; returning true
				// keeps the app process alive, and later uses of webView check for null.
				webView.destroy();
				webView = null;
			}
			
			return true;
		}

		private void showOfflineDialog(final WebView view, final String failingUrl)
		{
			// Only handle cases where the failed url is the one that is expected
			if ((currentUrl == null) || (!currentUrl.equals(failingUrl))) {
				return;
			}
			
			// Blanking the view hides the WebView's own error page; onPageStarted skips
			// about:blank, so currentUrl still holds the failed URL for Retry.
			view.loadUrl("about:blank");
			
			// Without this check a dialog could be shown while the activity is paused or
			// finishing.
			if ((resumed == false) || isFinishing()) {
				return;
			}
			
			android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Website_1589381608_1cefa86713.this);
			dlgBuilder.setTitle("No Internet connection");
			dlgBuilder.setMessage("Please check your connection and try again.");
			dlgBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (currentUrl != null) {
						// Retry reloads the remembered page in the same WebView; if currentUrl was
						// cleared the tap does nothing.
						view.loadUrl(currentUrl);
					}
				}
			});
			
			dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
				}
				
			});
			
			dlgBuilder.create().show();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (!url.equals("about:blank")) {
				// about:blank is excluded so the blank page shown after an error never replaces
				// the URL that refresh and Retry use.
				currentUrl = url;
			}
			
			pageLoading = true;
			// Starts the refresh item's animation; if the menu does not exist yet,
			// onCreateOptionsMenu starts it later from pageLoading.
			showRefreshAnimation();
		}
		
		@Override
		public void onPageFinished (WebView view, String url)
		{
			pageLoading = false;
			//Stop the refresh animation
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			// Store cookies to disk
			CookieSyncManager.getInstance().sync();
			
			if (url.equals("about:blank")) {
				// Clearing history once the blank page loads keeps Back from stepping into the
				// blank error page.
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showOfflineDialog(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Newer error callback; passes the request URL so showOfflineDialog can compare it
			// with currentUrl.
			showOfflineDialog(view, request.getUrl().toString());
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);			
		}
		
		@Override
		public void onLoadResource (WebView view, String url)
		{
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A non-empty URL is handed to handleUrlScheme, whose return value decides whether the
			// WebView loads it.
			if ((url != null) && !url.equals("")) {
				Uri uri = Uri.parse(url);
				
				return handleUrlScheme(view, uri);
			}
			else
			{
				// A null or empty URL is recorded and the load is blocked by the true below.
				lastIntentUrl = url;
			}
			
			return true;
		}
		
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();
			
			return handleUrlScheme(view, uri);
		}
		
		/**
		 * Starts an activity for the given action and URI; on failure it shows toastResource
		 * unless that is 0 and returns false, though the shown callers ignore the result and still
		 * block the WebView load.
		 */
		private boolean launchIntentWithFallback(String scheme, Uri uri, int toastResource)
		{
			lastIntentUrl = uri.toString();
			try 
			{
				Intent intent = new Intent(scheme, uri);
				startActivity(intent);
				return true;
			} 
			catch (Exception e)
			{
				if (toastResource != 0) {
					Toast.makeText(getApplicationContext(), toastResource, Toast.LENGTH_SHORT).show();
				}
				return false;
			}			
		}

		/**
		 * Like launchIntentWithFallback, but the intent comes from IntentHelper for the given
		 * scheme, and a failure always shows the no-app toast.
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme)
		{
			lastIntentUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createSchemeIntent(uri, scheme);
				startActivity(intent);
			} 
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}	
			
			return true;
		}

		/**
		 * Returns true when the URL is handled outside the WebView or must not load, and false to
		 * let the WebView load it. The checks run in order, so app URIs and tel links win even in
		 * external links mode, while sms links reach the external branch when that mode is on.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			String urlString = uri.toString();
			
			// URIs that the app handles itself
			if (UrlUtils.isAppUri(uri))
			{
				// The link is consumed even when it cannot be opened; the toast shows the display
				// form of the URI.
				if (!IntentHelper.openAppUri(Website_1589381608_1cefa86713.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastIntentUrl = uri.toString();
				return true;
			}
			
			// If it is a phone number run it through the dialer app
			if ("tel".equals(scheme)) {
				// The tel URI is turned into a dial URI before the ACTION_DIAL intent is built, so
				// the dialer opens with the number and the call is not placed.
				launchIntentWithFallback(Intent.ACTION_DIAL, UriUtils.rewrite(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			
			// If it is a sms we try to handle it as a scheme intent
			if (!externalLinksMode &&
				("sms".equals(scheme)
				|| "smsto".equals(scheme)))
			{
				launchSchemeIntent(UriUtils.rewrite(uri, 5432), scheme);
				return true;
			}
			
			// If the url is a mail link we run it through the mail app
			if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			// If the url is geolocation we run it through a map app
			if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// If the url is a market link we run it through the store app
			if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			// If the url is a YouTube link we run it through the YouTube app
			if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// External links mode - open other links outside the WebView
			if (externalLinksMode)
			{
				Uri externalUri = null;
				String externalUrl = null;
				try {
					// Some URLs are still loaded in the WebView
					if (UrlUtils.shouldLoadInWebView(uri)) {
						lastIntentUrl = urlString;
						return false;
					}
					
					externalUri = UriUtils.toExternalUri(uri);
					externalUrl = externalUri.toString();
					
					try {
						IntentHelper.openInBrowser(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();	
					}
					
					// lastIntentUrl is set even when no browser was found, since the toast above
					// already told the user.
					lastIntentUrl = externalUrl;
					return true;
				} catch (Exception ex) {						
					// Any other failure shows a toast naming the most specific URL known at that
					// point: the original, the external form if it was built, or else the original
					// again.
					if (UrlUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.trimDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();	
						lastIntentUrl = urlString;
					} 
					else
					{
						if (externalUri != null)
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
							lastIntentUrl = externalUrl;
						}
						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastIntentUrl = urlString;
						}
					}
					
					return true;
				}
			}										
			
			// This exact asset URL is always left to the WebView.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}

			// A request for about:blank is replayed from lastIntentUrl: links with the listed
			// schemes are routed through this method again, which launches their app again, and
			// any other URL is loaded in the WebView in place of the blank page.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri lastIntentUri = Uri.parse(lastIntentUrl);
				String lastIntentScheme = null;
				if (lastIntentUri != null) {
					lastIntentScheme = lastIntentUri.getScheme();
				}
				boolean isIntentScheme = (("andromo".equals(lastIntentScheme))
					|| ("tel".equals(lastIntentScheme))
					|| ("mailto".equals(lastIntentScheme))
					|| ("geo".equals(lastIntentScheme))
					|| ("market".equals(lastIntentScheme))
					|| ("vnd.youtube".equals(lastIntentScheme))
					|| ("sms".equals(lastIntentScheme))
					|| ("smsto".equals(lastIntentScheme))
					);
				if (isIntentScheme) {
					handleUrlScheme(view, lastIntentUri);
				} else {
					view.loadUrl(lastIntentUrl);
				}
				return true;
			}
			
			// Let embed browser handle the page normally
			lastIntentUrl = urlString;
			return false;
		}
	}

	@Override
	protected boolean isParentReachable(){
		// Reachability is checked through the shared static checker with the key string shown.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1589381608_1cefa86713_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A value already set before onCreate is kept, so the AppInfo lookup runs once per
		// instance.
		if (adMode == -1) {
			adMode = AppInfo.getAdMode(this);
		}
		
		setToolbarTitle(R.string.Website_1589381608_1cefa86713_activity_title);
		
		//Init cookiesyncmanager
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);
		// The clients are set before any loadUrl below, so the first page already goes through
		// their callbacks.
		webView.setWebChromeClient(new WebChromeHandler());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		
		
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
	    // Database storage for the pages goes in the app's own databases folder, built from the
	    // package name.
	    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop or later allow mixed content and accept third-party cookies
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lets HTTPS pages load some HTTP content and accept third-party cookies; older
			// versions keep their defaults.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}		
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);	
		}
		
		// A single zoomEnabled flag sets pinch zoom, overview mode and wide viewport together; the
		// on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
			
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// Downloads are passed to whatever app handles the URL and MIME type; if none
				// exists, the URL opens in a browser.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		String page = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.ixlerel.dev14664.app737692.NAVIGATION_PAGE");
		}
		
		// With no page extra, saved state wins over the configured start URL, so rotation keeps
		// the user's place.
		if ((page == null) || page.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String baseUrl = getString(R.string.Website_1589381608_1cefa86713_webview_content);
				webView.loadUrl(baseUrl);
			}
		}
		else
		{
			String baseUrl = "file:///android_asset/Website_1589381608_1cefa86713" + page;
			if (isInsideAssetFolder(baseUrl, "/android_asset/Website_1589381608_1cefa86713/")) {
				webView.loadUrl(baseUrl);
			} else {
				// A page that escapes the folder falls back to the start URL, for example
				// "/../x.html", which normalizes outside it, or "help.html", whose path lacks the
				// folder's trailing slash.
				webView.loadUrl(getString(R.string.Website_1589381608_1cefa86713_webview_content));
			}
		}
		// Set up the content ad view
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves WebView history into the bundle so onCreate can restore it; skipped after the
			// renderer crash nulled the view.
			webView.saveState(outState);
		}
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		boolean geoPermissionsHandled = false;
		
		switch (requestCode) 
		{
			case 1: {
				// A result with no parked callback falls through to the superclass, as does any
				// request code other than 1.
				if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
					// If request is cancelled, the result arrays are empty.
					boolean deniedAny = (grantResults.length == 0);
					for (int grantResult: grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							deniedAny = true;
							break;
						}
					}
					
					pendingGeoCallback.invoke(pendingGeoOrigin, !deniedAny, false);	
					pendingGeoCallback = null;
					// Clearing the parked pair makes a later result with code 1 go to the
					// superclass.
					pendingGeoOrigin = null;
					geoPermissionsHandled = true;
				}
			}
		}
		
		if (!geoPermissionsHandled)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	protected final void showRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView's history first and reaches the activity only when there is no
	    // page to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after a load has started, so the animation is started here in that
		// case.
		if (pageLoading) {
			showRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	        case R.id.refresh:
				if (webView != null) {
					if (currentUrl != null)
					{
						// currentUrl is loaded instead of calling reload, since after an error the
						// WebView holds about:blank and reload would repeat the blank page.
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				
	        	return true;
		    default:
		    	return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView's onPause is called by reflection; any lookup or call failure is ignored,
		// and resumed is cleared so no dialog appears while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows dialogs again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();		
		resumed = true;
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is requested again with the same layout and placement as in onCreate.
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}
	
	/**
	 * Takes the URL's path, rejects any backslash, resolves "." and ".." segments with
	 * java.net.URI.normalize, and accepts only a result that starts with the folder; a null path
	 * or a URISyntaxException also means false.
	 */
	private static boolean isInsideAssetFolder(String url, String folder) {
		String path = Uri.parse(url).getPath();
		if ((path == null) || (path.indexOf('\\') >= 0)) {
			return false;
		}
		try {
			String normalized = new java.net.URI(null, null, path, null).normalize().getPath();
			return (normalized != null) && normalized.startsWith(folder);
		} catch (java.net.URISyntaxException e) {
			return false;
		}
	}
	
	private void invokeWebViewMethod(final String methodNameStr) {
		if (webView != null) {
			try {
				// getMethod looks up a public no-argument method by the given name; if it is
				// missing or fails, the call is silently skipped.
				Method m = WebView.class.getMethod(methodNameStr);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
}
