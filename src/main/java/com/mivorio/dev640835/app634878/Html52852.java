/*
 * Shows bundled HTML or a configured URL in a WebView with JavaScript, DOM storage and databases
 * enabled, and sends special links to other apps. onCreate attaches ArchiveViewClient and
 * ArchiveChromeClient to the view. It then loads a page taken from the navigation extra, from
 * saved state or from a string resource. The view client's page-start and page-finish callbacks
 * share pageLoading and refreshItem with the options menu, which swaps a progress spinner in and
 * out. A location prompt from a page is held in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult receives the answer for request code 1.
 */
package com.mivorio.dev640835.app634878;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html52852 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 marks the theme as not yet resolved, and onCreate looks it up only in that case.
	 */
	int themeId = -1;
	
	private static ParentChecker helper = new ParentChecker();
	@Override protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	
	/**
	 * These are set only while a location request is in flight. Both must be non-null for the
	 * permission result to reach the page rather than the superclass.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			case 1: // location permission request
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					// Passing false as the third argument means WebView does not retain the
					// decision. Clearing both fields afterwards stops the same callback from being
					// invoked twice.
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// falls through when no location prompt is pending
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (themeId == -1) {
			themeId = ResourceNames.getThemeId(this);
		}
		
		setToolbarTitle(R.string.Html52852_activity_title);
		
		// Later calls to CookieSyncManager.getInstance in onResume, onPause and onPageFinished
		// depend on this instance existing.
		CookieSyncManager.createInstance(Html52852.this);
	
		webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ArchiveChromeClient());
		
		// geolocationEnabled and zoomEnabled are field defaults, false and true, and they are
		// already set by the time onCreate runs.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new ArchiveViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		
		// For a package named com.example.app this gives /data/data/com.example.app/databases/.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		
		webView.getSettings().setDomStorageEnabled(true);
			
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimetype,
                                        final long contentLength) {
                //open in browser
				Intent intent = new Intent(Intent.ACTION_VIEW);
                // Hands the download to any app that can view this URL and MIME type. If none is
                // installed, the URL is opened in a browser instead.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(intent);
                } catch(ActivityNotFoundException ex) {
                	IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });
		
		String fileName = "";
		
		Intent i = getIntent();
		if (i != null) {
			fileName = i.getStringExtra("com.mivorio.dev640835.app634878.NAVIGATION_PAGE");
		}
		
		if (fileName != null && !fileName.equals("")) {
			String filePath = "file:///android_asset/" + "Html52852" + fileName;

			webView.loadUrl(filePath);
		}
		else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html52852_webview_content));
			}
		}
        
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, contentAdLayout);
		
	}
	
	
    /**
     * Calls a public no-argument WebView method by name through reflection. It does nothing if the
     * view is null or if the lookup or call throws. onResume and onPause use it to pass lifecycle
     * events on to the page.
     */
    private void invokeWebViewMethod(String name) {
    	if (webView != null) {
        	try {
    			WebView.class.getMethod(name).invoke(webView);
    		} catch (NoSuchMethodException e) {
    			// No such method.
    		} catch (IllegalAccessException e) {
    			// Illegal Access.
    		} catch (InvocationTargetException e) {
    			// Invocation Target Exception.
    		}
        }
    }
    
	
	private int pendingState = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	private boolean openExternally = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	@Override
	protected boolean isDetailActivity() { return false; }	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }
	
	@Override
	public String[] getParentClassNamesArray() { 
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	private final class ArchiveViewClient extends WebViewClient {
		
		/**
		 * The last URL this client loaded itself. An about:blank navigation reloads it instead of
		 * showing a blank page.
		 */
		String lastUrl = "";

		
		@Override
		public void onLoadResource(WebView view, String s) {
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			
			// Links are tried in order: URLs that IntentUtils intercepts, then tel, mailto, geo,
			// market and vnd.youtube schemes sent to other apps, and only then ordinary loading.
			// Returning true means this method has already dealt with the URL, often by calling
			// loadUrl itself.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
			
				if (IntentUtils.isInterceptedUrl(url)) {
					if (IntentUtils.handleInterceptedUrl(Html52852.this, url)) {
						return true;
					}
				}
				
				if (scheme != null) {
					if (scheme.equals("tel")) {
						try {
							// If the dialer fails to start, a toast is shown but the method still
							// returns true, so the tel link is not loaded in the page.
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception ex) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT);
							toast.show();
							
							return true;
						}
						
					}
					if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}	
						catch (Exception ex) {
							// When no app can take the link, the WebView loads it itself.
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
					if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						}	
						catch (Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
			
			boolean result = false;
			
			// With openExternally on, any link that is not an asset URL goes to a browser. The
			// WebView loads it instead if no browser activity exists.
			if (openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) { //preserve links to asset
						try {
							IntentUtils.openInBrowser(view.getContext(), url);
							lastUrl = url;
							result = true;
						} 
	                catch(ActivityNotFoundException ex) { //load in webView anyway
	                	view.loadUrl(url);
	                	lastUrl = url;
	                	result = true;
	            }
					}
					else {
						view.loadUrl(url);
						lastUrl = url;
						result = true;
					}
				}
				catch (Exception ex) {
					view.loadUrl(url);
					lastUrl = url;
					result = true;
				}
			}
			else if (!url.equals("file:///android_asset/webkit/")) {
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					lastUrl = url;
				}
				else {
					view.loadUrl(lastUrl);
				}
				result = true;
			}
			
			return result;
			
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			
			// Clearing pageLoading and the spinner here pairs with onPageStarted. Cookies are
			// synced to storage after each page finishes.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// pageLoading lets a menu created in the middle of a load start with the spinner,
			// because refreshItem may still be null at this point.
			pageLoading = true;
			showProgressIndicator();
		}
		
		@Override 
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	
		
		
	}
	
	private final class ArchiveChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			//Increase quota to twice the amount needed
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Denies the request outright when geolocation is off, grants it at once when the
			// location permission is held, and otherwise keeps the callback until the user
			// answers.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html52852.this, Manifest.permission.ACCESS_FINE_LOCATION) 
							!= PackageManager.PERMISSION_GRANTED) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
					// If a rationale should be shown, a dialog appears first. OK requests the
					// permission with request code 1, while Cancel or dismissing the dialog denies
					// the page.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html52852.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
						
						String permissionReq = getString(R.string.location_permission_request);
						
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html52852.this, 
								                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								                1);
									break;
									
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
							
						};
						
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
		
						new android.support.v7.app.AlertDialog.Builder(Html52852.this)
																	   .setMessage(permissionReq)
																	   .setPositiveButton(android.R.string.ok, listener)
																	   .setNegativeButton(android.R.string.cancel, listener)
																	   .setOnCancelListener(cancelListener)
																	   .create().show();
					}
					else {
						ActivityCompat.requestPermissions(Html52852.this,
				                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				                1);
					}
				}
				else {
					callback.invoke(origin, true, false);
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}

	}
	
	protected final void showProgressIndicator() {
		if (refreshItem != null) { 
				MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so the page callbacks can replace it with a spinner and restore
        // it afterwards.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	showProgressIndicator();
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;		
		    	
    	switch (item.getItemId()) {
	    	case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
		        handled = true;
		        break;
	    	default: 
	    		handled = super.onOptionsItemSelected(item);
		        break;
    	}
    	
		return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history before it leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		   webView.goBack();
		   return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveBundle) {
		super.onSaveInstanceState(saveBundle);
		// WebView state is saved into the same bundle that onCreate passes to restoreState when no
		// navigation extra is given.
		webView.saveState(saveBundle);
	}
	
	@Override 
	protected void onStart() { 
		super.onStart(); 

	} 

	@Override 
	protected void onResume() {
		super.onResume(); 
		
		// WebView's onResume and onPause are reached through reflection. Cookie syncing runs only
		// between onResume and onPause.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
	}
	
	@Override 
	protected void onPause() { 
		super.onPause() ;
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override 
	protected void onStop() { 
		super.onStop(); 
	} 

	
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
	
}
