/*
 * Drives a rotating banner ad: it asks SyncService for an ad, watches the ads provider for the
 * answer, animates the new image in and schedules the next request. The constructor opens a
 * managed cursor over rows with show_now=1 and wires the banner click; showAds or resume registers
 * AdsObserver and sends a request, and cancel unregisters it and drops any pending delayed
 * request. On each cursor change, onChange loads the image from Cache and animates it; when the
 * animation ends, the ad's details are copied into fields that the click handler passes to
 * BannerAdViewActivity.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.AdsModel;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.Receipt;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.service.SyncService;
import com.pelromex.util.PelromexUtils;

public class BannerAdController {
	private static final String TAG = BannerAdController.class.getSimpleName();

	final Activity mActivity;

	private Cursor mAdCursor = null;

    private AdsObserver mAdsObserver;
    private String mAdClickUrl = null;
	private Handler mHandler = new Handler();
	private boolean mAdsObserverRegistered = false;
	
	/**
	 * Token of the ad currently loading, taken from the cursor in onChange and made active only
	 * when its animation ends; -1 means none.
	 */
	private long mIncomingAdToken = -1;
    /**
     * Token of the ad on screen, -1 until the first animation ends; it is sent with each request
     * and used to ignore a repeat of the same ad.
     */
    private long mActiveAdToken = -1;

    /**
     * Details of the active ad, refreshed from the cursor in onAnimationEnd and read by the click
     * handler; the coupon-only ones keep their old values when the new ad is not a coupon.
     */
    private boolean mIsCoupon;
	private String mSubject;
	private String mExpirationDate;
	private String mBarcode;
	private long mServerCouponId;
	private long mStoreId;
	private String mStoreName;
	
    /**
     * Overwritten in the constructor from the ad-interval preference in seconds, e.g. 15 becomes
     * 15000 ms; used both as the delay before the next request and as the minimum gap between
     * shown animations.
     */
    private int mDelayBetweenAdsMillisecs = 15000;
    static Object mLock = new Object();
	/**
	 * Static, so the minimum gap between shown animations holds across every controller in the
	 * process.
	 */
	private static long mTimeLastAnimationShown = 0;    
	private Receipt mReceipt;

	
    /**
     * The cursor is placed on its first row at once so the column reads in loadBannerImage and
     * onAnimationEnd have a row to read.
     */
    public BannerAdController (Activity activity, Receipt receipt, final Bundle extras) {
        mActivity = activity;
        
        // managedQuery so the activity manages the cursor's lifecycle
        mAdCursor = activity.managedQuery(ReceiptsProviderDefs.ADS_URI, AdsModel.PROJECTION, 
            "show_now=1", null, null);
        mAdCursor.moveToFirst();

        mAdsObserver = new AdsObserver(mHandler);

        mReceipt = receipt;
        
        mDelayBetweenAdsMillisecs = Utility.SharedPrefs.getAdInterval(activity) * 1000;
        
        View bannerAd =  mActivity.findViewById(R.id.banner_ad);
        if (bannerAd != null) {
            bannerAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	try {
                        PelromexUtils.getMessageFromServer(mActivity);
                        
                        // show the intermediate activity instead of going straight to the browser
                        Intent i = new Intent(mActivity, BannerAdViewActivity.class);
                        i.putExtras(extras);

                        // With no click URL, which includes the time before any ad has finished
                        // animating, the click starts nothing.
                        if (!TextUtils.isEmpty(mAdClickUrl)) {
                        	v.clearAnimation();
                            // send some extras to the activity: click url, subject, store name & sid, coupon 
                            // barcode

    	                    i.putExtra("ad_token", mActiveAdToken);

    	                    i.putExtra("is_coupon", mIsCoupon);
    	                    i.putExtra("url", mAdClickUrl);
                        	// is_coupon was already put as true above, so a coupon with a null
                        	// store name overwrites it with false and leaves out the store,
                        	// barcode and coupon extras.
                        	if (mIsCoupon) {
                        		
                        		// without a store, treat this as a generic click ad
                        		
                        		if (mStoreName == null) {
                        			Log.e(TAG, "Received a coupon but can't find a store associated with it!");
                                    i.putExtra("is_coupon", false);
                        		}
                        		else {
                        		    // send BannerAdViewActivity the coupon details it needs
                        			
        	                    i.putExtra("ad_store_name", mStoreName);	
        	                    i.putExtra("ad_store_id", mStoreId);
        	                    i.putExtra("barcode", mBarcode);
                                i.putExtra("expiration_date", mExpirationDate);
                                i.putExtra("subject", mSubject);
        	                    i.putExtra("server_coupon_id", mServerCouponId);
                                // The click URL doubles as the coupon image source.
                                i.putExtra("coupon_image_source", mAdClickUrl);
                    	    }
                    	}  // check for coupon flag
                        
                        mActivity.startActivity(i);
                    }
                }
                catch(Exception ex){
                    Log.e(TAG, "Exception when clicking on banner ad");
                    ex.printStackTrace();
                }
            }
            });
        }
    }

    /**
     * Load the banner image that most recently came to us from the sync service through the ads cursor
     *
     * @param bannerAd The imageview to load into 
     * 
     * @return The bitmap that was loaded, for memory release later
     */    
    private Bitmap loadBannerImage(ImageView bannerAd) {
        Bitmap bitmap = null;
        
        if (mAdCursor != null) {
            // Reads the row the cursor is on, so callers must have moved it to the ad first; any
            // exception leaves the result null.
            try {
                String url = mAdCursor.getString(mAdCursor.getColumnIndex("image"));
                if (url != null) {
                    // The file is looked up in Cache under the banner_ad key by the image URL;
                    // only a file that already exists and is nonempty is loaded, so an image not
                    // yet cached gives null and a log line.
                    final Cache.FileDescriptor descriptor = Cache.FileDescriptor.forUrl("banner_ad", url, 480, 75, Cache.INTERNAL, true);
                    if (Cache.getInstance().alreadyExistsAndNonempty(descriptor)) {
                        bitmap = Cache.getInstance().loadBitmap(descriptor);
                    }

                    if (bitmap != null) {
                        bannerAd.setImageBitmap(bitmap);
                    }
                    else {
                        Log.e(TAG, "Cache returned null trying to retrieve: " + descriptor.mUrl);
                    }
                } // have an image name
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } // have an ad
        
        return bitmap;        
    }
    
    /**
     * Starts SyncService with an ACTION_SYNC intent whose requestAd category and query_params
     * bundle describe the request; nothing comes back here, and this class only learns of a new ad
     * through AdsObserver.onChange.
     */
    private void requestNewAd () {
        try {
            Intent intent;
            
            intent = new Intent(Intent.ACTION_SYNC, null, mActivity, SyncService.class);
            
            Bundle extras = new Bundle();
            extras.putString("category", "requestAd");

            Bundle queryParams = new Bundle();
            // A store id of 0 and an active token of -1 mean none, so those parameters are left
            // out; the receipt id and zone are always sent.
            if (mReceipt.storeID != 0) {
                queryParams.putInt("sid", mReceipt.storeID);
            }
            queryParams.putString("rid", mReceipt.receiptID);
            queryParams.putString("zone", "qvpos");
            if (mActiveAdToken != -1) {
                queryParams.putLong("ad_token", mActiveAdToken);
            }

            extras.putBundle("query_params", queryParams);
            
            intent.putExtras(extras);
            mActivity.startService(intent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers without checking mAdsObserverRegistered, unlike resume, which skips registration
     * when the observer is already registered.
     */
    public void showAds() {
        try {
        // watch the ads cursor, then ask the sync service for the first ad
        mAdCursor.registerContentObserver(mAdsObserver);

        mAdsObserverRegistered = true;
        requestNewAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }        
    }

    /**
     * After this, no delayed request is pending; resume asks for the next ad.
     */
    public void cancel() {
        try {
            // Removing every callback drops the delayed requestNewAd runnable posted in
            // onAnimationEnd.
            mHandler.removeCallbacksAndMessages(null);
            if (mAdCursor != null && mAdsObserverRegistered) {
                mAdCursor.unregisterContentObserver(mAdsObserver);
                mAdsObserverRegistered = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Registers the observer only if cancel left it unregistered, then requests an ad at once
     * instead of waiting for the interval.
     */
    public void resume() {
        if (mAdCursor != null && !mAdsObserverRegistered) {
            mAdCursor.registerContentObserver(mAdsObserver);
            mAdsObserverRegistered = true;
        }
        
        requestNewAd();
    }
    
    /*------------------------------------------------------------------------------------------------------------------
     * 
     * AdsObserver
     * 
     *------------------------------------------------------------------------------------------------------------------*/

    class AdsObserver extends ContentObserver {
        
        /**
         * Keep a reference to the last bitmap displayed so it can be recycled when the next one replaces it
         */
        private Bitmap mCurrentBitmap = null;

        /**
         * The handler given is the controller's own, created on the thread that built the
         * controller, so onChange runs on that thread.
         */
        public AdsObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            
            if (mAdCursor != null) {
                // requery the cursor to pick up the latest ad
                mAdCursor.requery();

                // there should always be only 1 item in the cursor
                int count = mAdCursor.getCount();
                // Any other count, including zero when no row has show_now=1, is only logged and
                // nothing is scheduled, so the rotation waits for the next change or resume.
                if (count != 1) {
                    Log.d(TAG, "Cursor retrieved when looking up an ad does not have one item. It has: " + count);
                }
                else {
                    // get the id of the new ad    
                    mAdCursor.moveToFirst();
                    long adToken = mAdCursor.getLong(mAdCursor.getColumnIndex("ad_token"));
                    // A repeat of the ad on screen is skipped, and this path also schedules no
                    // next request.
                    if (adToken == mActiveAdToken) {
                        Log.w(TAG, "Ignoring matching ad id " + adToken);
                    }
                    else {
                        mIncomingAdToken = adToken;
                        
                        // a separate view holds the new ad image while it animates in
                        ImageView newView = (ImageView)mActivity.findViewById(R.id.banner_ad_new);
                        if (newView != null) {
                            newView.setVisibility(View.INVISIBLE);
                            // The image is loaded straight into the still invisible new view; the
                            // cursor was moved to the ad's row just above.
                            Bitmap bm = BannerAdController.this.loadBannerImage((ImageView)mActivity.findViewById(R.id.banner_ad_new));
                            if (null == bm) {
                                Log.w(TAG, "loadBannerImage returned null");
                            }
                            else {
                                beginNewBannerAd(newView, bm);
                            }
                        }  // have a banner ad on this screen                    
                    }
                }
            } // have a cursor
            
        }
        
        /**
         * Starts the banner animation on the new view; its listener decides at start whether to
         * show the view and, at end, promotes the bitmap and the cursor data to the active ad.
         */
        private void beginNewBannerAd(final ImageView newView, final Bitmap bm) {

            final Animation a = AnimationUtils.loadAnimation(mActivity, R.anim.banner_anim);
        
            a.reset();  //this is used to begin the animation frame;
            newView.clearAnimation();
            newView.startAnimation(a);
            
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // skip showing ads that arrive too soon after the last one was shown
                    long timeElapsedSinceLastAnimation = 
                        System.currentTimeMillis() - mTimeLastAnimationShown;
                    // E.g. with a 15000 ms interval, an ad whose animation starts 4000 ms after
                    // the last shown one stays invisible; the time compared is the static one
                    // shared by all controllers.
                    if (timeElapsedSinceLastAnimation < mDelayBetweenAdsMillisecs) {
                        Log.i(TAG, "Don't display animation for ad that came in at " +
                                timeElapsedSinceLastAnimation + " milliseconds after we last " +
                                "scheduled ad request since it must be from a request from before " +
                                "we became active again");
                    }
                    else {
                        newView.setVisibility(View.VISIBLE);
                        mTimeLastAnimationShown = System.currentTimeMillis();
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    try {
                        // Runs whether or not onAnimationStart made the new view visible, so the
                        // main banner view takes the new bitmap in either case.
                        ImageView iv = (ImageView)mActivity.findViewById(R.id.banner_ad);
                        iv.setImageBitmap(bm);

                        // try to clean up the old bitmap
                        if (mCurrentBitmap != null) {
                            mCurrentBitmap.recycle();
                            mCurrentBitmap = null;
                        }
                        mCurrentBitmap = bm;

                        // read the details of the new ad from the cursor
                        mActiveAdToken = mIncomingAdToken;

                        // Details are read from the cursor row as it is now, while the active
                        // token comes from mIncomingAdToken set in onChange.
                        mAdClickUrl = mAdCursor.getString(mAdCursor.getColumnIndex("click_url"));
                        // is_coupon is stored as a number, and only 1 marks a coupon.
                        mIsCoupon = 1 == mAdCursor.getShort(
                                mAdCursor.getColumnIndex("is_coupon"));
                        mSubject = mAdCursor.getString(mAdCursor.getColumnIndex("subject"));

                        mStoreId = mAdCursor.getInt(mAdCursor.getColumnIndex("server_store_id"));
                        mStoreName = mAdCursor.getString(mAdCursor.getColumnIndex("name"));

                        if (mIsCoupon) {
                            mServerCouponId = mAdCursor.getLong(mAdCursor.getColumnIndex("server_coupon_id"));
                            mBarcode = mAdCursor.getString(mAdCursor.getColumnIndex("barcode"));
                            // The expiration is stored as a long and turned into a UTC string for
                            // the click handler.
                            mExpirationDate = Utility.dateAsLongToStringUtc(mAdCursor.getLong(mAdCursor.getColumnIndex("expiration_date")));

                            if (mSubject == null) {
                                // no subject was given, so fill one in
                                mSubject = "From " + mStoreName;
                            }

                        } // ad is a coupon

                        Runnable r = new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // cancel removes this request while it waits, and clears the flag too.
                                    if (mAdsObserverRegistered)
                                        requestNewAd();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        // Scheduling only while registered means a cancel between onChange and the
                        // end of the animation stops the rotation until resume.
                        if (mAdsObserverRegistered) {
                            mHandler.postDelayed(r, mDelayBetweenAdsMillisecs);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }                

            });
        }
    }    // end AdsObserver
}
