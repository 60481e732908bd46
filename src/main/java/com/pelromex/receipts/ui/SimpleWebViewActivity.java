/*
 * Hosts one WebView that is configured from intent extras: the layout to inflate, the URL,
 * desktop-style wide viewport, initial scale, and whether a long-press menu can open the page in
 * an external browser. onCreate inflates the layout and shows the loading indicator that layout
 * has, either a header banner spinner or a custom progress bar. It then sets up the WebView,
 * starts loading the URL and installs the chrome and view clients. Those clients update the
 * progress indicator and header title, toast load errors, and send tel: and geo: links to other
 * apps while other links stay in the view. Each setup step has its own try block, so a failure is
 * logged and the later steps still run.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelromex.receipts.R;

/**
 * Simple activity to encapsulate a web view. External clients pass parameters in the intent.
 */
public class SimpleWebViewActivity extends Activity {
	protected static final String EXTRA_URL = "url";
	protected static final String EXTRA_ALLOW_OPEN_IN_BROWSER = "allow_open_in_browser";
	protected static final String EXTRA_LAYOUT_ID = "layout_id";
	protected static final String EXTRA_DESKTOP_MODE = "desktop_mode"; // forces wide width/viewport and scaling
	/**
	 * Passed to WebView.setInitialScale. When the extra is absent, 0 is used.
	 */
	protected static final String EXTRA_INITIAL_SCALE = "initial_scale";
	protected static final String TAG = SimpleWebViewActivity.class.getSimpleName();

	WebView mWebview;
	/**
	 * Extras of the launching intent. onCreate reads every setting from here, so the activity
	 * expects to be started with extras.
	 */
	protected Bundle mBundle;
	public String title;
	/**
	 * Set only when the layout lacks banner_top but has a custom_progress_bar, and null otherwise.
	 * The web clients check it before use.
	 */
	ProgressBar mCustomProgressBar;
	String mUrl; // If set, will be used over mBundle.getString(EXTRA_URL)

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBundle = getIntent().getExtras();

		// requestFeature has to run before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// The caller's layout must contain a view with id web_view, which the code below uses
		// without a null check.
		setContentView(mBundle.getInt(EXTRA_LAYOUT_ID));
		
		try {
			//show updating animation
			final View bannerTop = findViewById(R.id.banner_top);
			if (bannerTop != null) {
				bannerTop.setVisibility(View.VISIBLE);
				ActivityHelper.setHeaderTitle(this, R.string.loading);
				bannerTop.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			}
			else { // this is a layout that uses a custom progress bar
				mCustomProgressBar = (ProgressBar) findViewById(R.id.custom_progress_bar);
				if (mCustomProgressBar != null) {
					mCustomProgressBar.setVisibility(View.VISIBLE);
					// Starts at 10 so the bar is visibly non-empty before the first
					// onProgressChanged callback.
					mCustomProgressBar.setProgress(10);
				}
			}
		} catch (Exception ex) {
			Log.e("PROX_RECEIPTS", "Exception adding header to web view: " + ex.toString());
		}
		

		mWebview = (WebView) findViewById(R.id.web_view);

		WebSettings settings = mWebview.getSettings();
		try {
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(true);
			// Overview mode stays off unless desktop mode is requested, and in that case it is
			// turned on together with a wide viewport.
			settings.setLoadWithOverviewMode(false);
			boolean desktopMode = mBundle.getBoolean(EXTRA_DESKTOP_MODE);
			if (desktopMode) {
				settings.setLoadWithOverviewMode(true);
				settings.setUseWideViewPort(true);
			}
		} catch (Exception ex) {
			Log.e("PROX_RECEIPTS", "Exception setting webview settings: " + ex.toString());
		}

		if (mUrl == null)
			mUrl = mBundle.getString(EXTRA_URL);

		Log.d("PROX_RECEIPTS", "Load URL: " + mUrl);
		try {
			mWebview.loadUrl(mUrl);
		} catch (Exception ex) {
			Log.e("PROX_RECEIPTS", "Exception setting loading url: " + ex.toString());
			// The error screen replaces the web view, but onCreate continues, so scale, scroll
			// style and the clients are still set.
			showErrorScreen();			
		}

		try {
			int initialScale = mBundle.getInt(EXTRA_INITIAL_SCALE, 0);
			mWebview.setInitialScale(initialScale);
			mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);			
		} catch (Exception ex) {
			Log.e("PROX_RECEIPTS", "Exception setting webview parameters: " + ex.toString());
			showErrorScreen();
		}

		try {
			setWebViewBehavior();

			boolean allowOpenInBrowser = mBundle.getBoolean(EXTRA_ALLOW_OPEN_IN_BROWSER);
			// Without this registration, a long press in the web view shows no open-in-browser
			// menu.
			if (allowOpenInBrowser)
				registerForContextMenu(mWebview);
		} catch (Exception ex) {
			Log.e("PROX_RECEIPTS", "Exception setting webview parameters: " + ex.toString());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.open_in_browser:
				// Opens mUrl, the URL the activity was launched with, not a page reached later by
				// following links inside the view.
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
				startActivity(intent);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Set behavior of the web view 
	 */
	private void setWebViewBehavior() {
		// updates the progress bar while the items load
		mWebview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				
				if (mCustomProgressBar != null) {
					// Only layouts with a custom bar show numeric progress. The banner layout
					// keeps its spinner until onWebviewPageFinished.
					mCustomProgressBar.setProgress(progress);
					}
				}

			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (title != null && title.length() > 0)
					setTitle("Welcome");
				// Receiving a title hides the custom bar, which can happen before onPageFinished.
				// The header then shows the page's own title.
				if (mCustomProgressBar != null) mCustomProgressBar.setVisibility(View.INVISIBLE);
				ActivityHelper.setHeaderTitle(SimpleWebViewActivity.this, title);
			}
		});

		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
				// Errors only raise a short toast. The web view stays visible and showErrorScreen
				// is not called here.
				Toast.makeText(SimpleWebViewActivity.this, "Error loading page " + description, Toast.LENGTH_SHORT).show();

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// if url opens the phone interface, sends user to phone interface 
				if (url.startsWith("tel:")) {
					final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				} else if (url.startsWith("geo:")) {
					// geo: links are sent to one fixed maps component by class name. startActivity
					// throws ActivityNotFoundException if that component is not installed.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					startActivity(intent);
				} else
					view.loadUrl(url);
				// Returning true tells the WebView that this method handled the URL. Links that
				// are neither tel: nor geo: were loaded into the same view just above.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Routes through a protected hook, so a subclass can override what happens when a
				// page finishes.
				onWebviewPageFinished();
			}
		});
	}

	/**
	 * Hides whichever indicator onCreate showed: the banner spinner when banner_top exists,
	 * otherwise the custom bar.
	 */
	protected void onWebviewPageFinished() {
		try {
			Log.d("PROX_RECEIPTS", "Load URL done");
			// removes updating animation from the header
			final View bannerTop = findViewById(R.id.banner_top);
			if (bannerTop != null)
				bannerTop.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
			else if (mCustomProgressBar != null)
				mCustomProgressBar.setVisibility(View.INVISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	// hides the web view and shows the error screen, if the layout has them
	private void showErrorScreen() {
		View webview = findViewById(R.id.web_view);
		if (webview != null)
			webview.setVisibility(View.GONE);
		View errorScreen = findViewById(R.id.error_loading_screen);
		if (errorScreen != null)
			errorScreen.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Back steps through web history only while the web view has focus and has history. In
		// every other case it closes the activity.
		if (mWebview.isFocused() && mWebview.canGoBack())
			mWebview.goBack();
		else
			finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
