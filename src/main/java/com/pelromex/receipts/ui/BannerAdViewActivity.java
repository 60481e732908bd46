/*
 * Displays a web page named by the launching intent's "url" extra in a JavaScript-enabled WebView,
 * with a progress bar, a share button and, when a "server_coupon_id" extra is present, a button
 * that saves the coupon. onCreate reads the extras, builds share messages from stored templates
 * and starts the load. It also installs a chrome client that drives the progress bar and a view
 * client that records the ad click once a page finishes. Sharing, saving and back navigation then
 * work from the fields onCreate filled, and status messages arriving through mReceiver are shown
 * with PelromexUtils.
 */
package com.pelromex.receipts.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.AdsModel;
import com.pelromex.receipts.provider.UserCouponsModel;
import com.pelromex.util.PelromexUtils;
import com.pelromex.util.ShareMessagesJSONUtil;

public class BannerAdViewActivity extends FragmentActivity implements View.OnClickListener, DetachableResultReceiver.Receiver {

	protected Bundle mBundle;
	WebView mWebview;
	/**
	 * True until the first finished page records the ad click; read back from the "first_create"
	 * key when a saved state exists.
	 */
	boolean mFirstCreate = true;
	private String mUrl;
	private long adToken;
	private TextView facebook;
	private TextView twitter;
	private TextView sendEmail;
	private Button share;
	private PopupWindow pw;
	private String title;
	private Button adToBookmarks;
	ProgressBar mCustomProgressBar;
	private boolean isCoupon = false;
	/**
	 * Only assigned by the save-coupon handler, which then finishes; while it is null or empty,
	 * the share button uses shareWeb.
	 */
	private String couponImageSource;
	private String shareURL;
	private String shareURLEmail;
	private String shareWeb;
	/**
	 * Built with a Handler bound to the thread that constructs the activity, so onReceiveResult
	 * runs there; the activity registers itself as receiver in onCreate.
	 */
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());




	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mFirstCreate = savedInstanceState.getBoolean("first_create",true);
		}    

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.banner_ad_view);  

		share = (Button) findViewById(R.id.share);
		share.setOnClickListener(this);

		mCustomProgressBar =(ProgressBar)findViewById(R.id.custom_progress_bar);
		mCustomProgressBar.setVisibility(View.VISIBLE);
		mCustomProgressBar.setProgress(10);
		mWebview = (WebView)findViewById(R.id.web_view);

		WebSettings s = mWebview.getSettings();  	
		s.setJavaScriptEnabled(true);
		s.setBuiltInZoomControls(true);    		
		// Serves a cached copy when one exists and goes to the network only otherwise.
		s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		s.setLoadWithOverviewMode(false);
		mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
    	final Intent intent = getIntent();
    	mBundle = intent.getExtras();
		mUrl = mBundle.getString("url");
		if (mBundle.getString("owner") == null) {
			title = "";
		} else {
			title = mBundle.getString("owner");
		}
		
		// An absent url becomes an empty string, so loadUrl and the share messages never get null.
		if (mUrl == null) {
			mUrl = "";
		}
		
		// The email and coupon messages take the raw owner extra, which may be null, while
		// shareWeb takes title with its empty-string fallback; all three are built once, so titles
		// later set by onReceivedTitle don't reach them.
		shareURLEmail = ShareMessagesJSONUtil.formatMessage(Utility.SharedPrefs.getShareMessage(this, "share_url_email"), mBundle.getString("owner"), mUrl);
		shareURL = ShareMessagesJSONUtil.formatMessage(Utility.SharedPrefs.getShareMessage(this, "share_coupon"), mBundle.getString("owner"), mUrl);
		shareWeb = ShareMessagesJSONUtil.formatMessage(Utility.SharedPrefs.getShareMessage(this, "share_url"), title, mUrl);
		
		Log.d("PROX_RECEIPTS","Load URL from banner ad: " + mUrl);
		mWebview.loadUrl(mUrl);
		mReceiver.setReceiver(this);
		// Yields -1 when the extra is missing. A positive id also enlarges the initial scale,
		// while any value other than -1 shows the save button below, so an id of 0 shows the
		// button but its handler saves nothing.
		long serverCouponId = mBundle.getLong("server_coupon_id", -1);
				
		if (serverCouponId > 0)
		{
			mWebview.setInitialScale(ActivityHelper.getInitialScaleForCoupons(this));
		}		

		// Tracks the load progress and keeps the webpage's title
		mWebview.setWebChromeClient( new WebChromeClient() {

			public void onProgressChanged(WebView view, int newProgress) {
				mCustomProgressBar.setProgress(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String adtitle) {
				title = view.getTitle();
				super.onReceivedTitle(view, adtitle);
			}
		});

		mWebview.setWebViewClient(new WebViewClient() {
			
			@Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            Toast.makeText(BannerAdViewActivity.this, "Error loading page " + description, 
	                Toast.LENGTH_SHORT).show();
	        }
	 
			@Override
			public void onPageFinished (WebView view, String url) {
				try {
					mCustomProgressBar.setVisibility(View.INVISIBLE);

					// onPageFinished runs for every page the view finishes, including links
					// followed inside it, so mFirstCreate limits the click report to the first
					// one; a missing ad_token (-1) reports nothing.
					adToken = intent.getLongExtra("ad_token", -1);

					if (adToken != -1) {
						if (mFirstCreate) {
							AdsModel.adWasClicked(BannerAdViewActivity.this, adToken);
							mFirstCreate = false;
						}
					}	

				}catch (Exception e) {
					e.printStackTrace();
					return;
				}                    
			}
		});

		// This is the button that is shown when the ad is displayed in the context of adding a 
		// coupon. The button allows you to save the coupon
		if (serverCouponId != -1)
		{
			findViewById(R.id.buttons_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonSaveCoupon).setVisibility(View.VISIBLE);

			addClickListeners();
		} else {
			findViewById(R.id.buttons_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonSaveCoupon).setVisibility(View.GONE);
		}

	}



	private void addClickListeners() {

		final View saveCouponButton = findViewById(R.id.buttonSaveCoupon);
		saveCouponButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					isCoupon = true;
					// Read with a default of 0, so a missing extra fails the positive check and
					// nothing is saved.
					long serverCouponId = mBundle.getLong("server_coupon_id");

					if (serverCouponId > 0) {

						long serverStoreId = mBundle.getLong("ad_store_id");
						String expirationDate = mBundle.getString("expiration_date");
						String subject = mBundle.getString("subject");
						String cpc = mBundle.getString("cpc");
						String barcode = mBundle.getString("barcode");
						couponImageSource = mBundle.getString("coupon_image_source");
						
						Log.d("SAVE_COUPON", "BannerAdViewActivity: serverCouponId=" + serverCouponId + " barcoce=" + barcode + " couponeImageSource=" + couponImageSource);
						
						// On success a toast is shown and the activity closes; any exception along
						// the way is only printed and the activity stays open.
						UserCouponsModel.getInstance().saveUserCoupon(BannerAdViewActivity.this, serverCouponId, expirationDate, cpc, barcode, serverStoreId, couponImageSource, subject);
						Toast t = Toast.makeText(BannerAdViewActivity.this, R.string.coupon_saved, Toast.LENGTH_SHORT);			            
						t.show();

						finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

			}
		});


	}

	@Override
	public void onBackPressed() {

		// Back walks the WebView's history only while the view has focus and has a page to return
		// to; otherwise it closes the activity.
		if (mWebview.isFocused() && mWebview.canGoBack()) {
			mWebview.goBack();

		} else {
			finish();

		}

	}
	
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
            	if (couponImageSource == null || couponImageSource.equals("")) {
            		ActivityHelper.shareCoupon(this, shareWeb, "");
            	} else {
            		ActivityHelper.shareCoupon(this, shareURL, couponImageSource);	
            	}
            	
                break;

        }
    }

    @Override
	protected void onResume() {
		super.onResume();

		if (pw != null && pw.isShowing()) {
			pw.dismiss();
			
		}   
		

		
	}

	/**
	 * Shows the "status_message" string from results delivered through mReceiver.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		PelromexUtils.sendNoImageMessage(resultData.getString("status_message"), this);
	}
}
