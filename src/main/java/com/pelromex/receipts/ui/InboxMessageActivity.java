/*
 * Shows one inbox message on the ViewCouponActivity screen, with save and share buttons for
 * messages linked to a coupon. onCreate reads the message row into mInboxCursor and loads the
 * logo, URLs and ad fields. It puts the coupon URI, scale and layout id on the launching intent
 * and only then calls super.onCreate. After that it marks the message read and builds the share
 * texts; for spending-report URLs it also counts views to decide when to open a share. The save
 * and share handlers and the first-load ad report all read from the same mInboxCursor, which stays
 * on its first row.
 */
package com.pelromex.receipts.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.InboxModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.UserCouponsModel;
import com.pelromex.util.PelromexUtils;
import com.pelromex.util.ShareMessagesJSONUtil;

public class InboxMessageActivity extends ViewCouponActivity implements DetachableResultReceiver.Receiver {

	protected static final String TAG = InboxMessageActivity.class.getSimpleName();
	static InboxModel mInboxModel = InboxModel.getInstance();

	Uri mUriMessage;
	/**
	 * Managed cursor on the single message row, moved to its first row in onCreate and read later
	 * by the click handlers; it stays null when the intent carries id 0.
	 */
	Cursor mInboxCursor;

	//From local DB
	private long mMessageId;

	private String logoUrl;

	private String couponImageURL;
	private int ad_token;

	String mEmailSubject; // subject line of the email when the User wants to send the coupon via email

	/**
	 * Set to false from saved state on recreation, so the ad click is reported only on the first
	 * load.
	 */
	boolean mFirstCreate = true;
	
	/**
	 * Set to true if the message has an associated coupon.
	 */
	private boolean mIsCoupon = false;
	
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	
	/**
	 * Holds this activity so the listeners and the share-message calls can use it as a Context.
	 */
	private Context context;

	//share
	private String shareApp;
	private String shareCoupon;
	private String shareWeb;
	private String shareCouponEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		mBundle = i.getExtras();
		// When the extras have no such key, getLong returns 0, and the database lookup below is
		// skipped.
		mMessageId = mBundle.getLong("inbox_message_id");
		inbox = true;

		if (mMessageId != 0) {
			mUriMessage = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_URI, mMessageId);

			// get Cursor for coupon
			mInboxCursor = managedQuery(mUriMessage,
					/* projection */ null,
					/* selection */ null,
					/* selectionArgs */ null,
					/* default sort order */ null);

			// The URI names one row, so the cursor is moved to its first row before any column is
			// read.
			mInboxCursor.moveToFirst();
			logoUrl = mInboxCursor.getString(mInboxCursor.getColumnIndex("logo"));
			// to get the Store Name and set it for the subject of the email
			String storeName = mInboxCursor.getString(mInboxCursor.getColumnIndexOrThrow("name"));
			mEmailSubject = String.format(getResources().getString(R.string.emailSubjectForCoupon), storeName);
			mUrl = mInboxCursor.getString(mInboxCursor.getColumnIndex("msg_url"));
			couponImageURL = mInboxCursor.getString(mInboxCursor.getColumnIndexOrThrow("coupon_url"));
			ad_token = mInboxCursor.getInt(mInboxCursor.getColumnIndex("ad_token"));

			if( mInboxCursor.getInt(mInboxCursor.getColumnIndex("ad_category_id")) == Utility.AD_CATEGORY_GLOBAL_MSG ){
				// ads of category 5 need a constructed url
				mUrl = Utility.constructUrl(this, mUrl, null, true);
			}
		}

		context = this;
		mReceiver.setReceiver(this);
		// An id of 0 means no row was loaded, so the coupon id defaults to 0 and the message is
		// not treated as a coupon; any coupon id above 0 marks it as one.
		long clientCouponId = mMessageId != 0 ? mInboxCursor.getLong(mInboxCursor.getColumnIndex("client_coupon_id")) : 0;
		mIsCoupon = (clientCouponId > 0);
		
		if ( mIsCoupon ) {
			Uri couponUri = ContentUris.withAppendedId(ReceiptsProviderDefs.COUPONS_URI, clientCouponId);
			
		    // The coupon URI replaces the intent's data, and the scale and layout extras are added
		    // before super.onCreate, so they are already on the intent when the parent's setup
		    // runs.
		    i.setData(couponUri);	
		    i.putExtra("initial_scale", ActivityHelper.getInitialScaleForCoupons(this));
		}
	    
	    i.putExtra("layout_id", R.layout.inbox_message);
	    super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null) {
			// Saved state holds false, written by onSaveInstanceState.
			mFirstCreate = savedInstanceState.getBoolean("first_create", true);
		}     

        findViewById(R.id.buttons_bar).setVisibility(View.VISIBLE);
        // The save and use buttons show only for coupon messages.
        findViewById(R.id.buttonSaveCoupon).setVisibility(mIsCoupon ? View.VISIBLE : View.GONE);
        findViewById(R.id.buttonUseCoupon).setVisibility(mIsCoupon ? View.VISIBLE : View.GONE);
        addClickListeners();    

        //guard against a null title or url
        if(title == null) {
            title = "";
        }
        if(mUrl == null) {
            mUrl = "";
        }

        //share messages for custom notifications
        if(mUrl != null && mUrl.contains("spending")) {
        	findViewById(R.id.buttonShare).setVisibility(View.GONE);
        	title = "Spending Report";
        	shareApp = ShareMessagesJSONUtil.formatMessage(Utility.SharedPrefs.getShareMessage(context, "spending_report"), title, mUrl);

        	// check to share spending report link
               
        	int thresholdLocalValue = Utility.SharedPrefs.getSpendingReportThresholdValue(this, "spending_report_threshold_localvalue");
        	int thresholdValue = Utility.SharedPrefs.getThresholdValue(this, "spending_report_threshold");

                // The stored local count is compared with the threshold. With a threshold of 3,
                // counts 1, 2 and 3 are each raised by one, and at 4 the report is shared and the
                // count goes back to 1.
                if(thresholdLocalValue > thresholdValue ) {
                    ActivityHelper.shareCoupon(context, shareApp, "");
					Utility.SharedPrefs.saveSpendingReportThresholdLocalValue(this, "spending_report_threshold_localvalue", 1);
				} else {
					Utility.SharedPrefs.saveSpendingReportThresholdLocalValue(this, "spending_report_threshold_localvalue", thresholdLocalValue + 1 );
				}
        }

        // Both texts are formatted from stored templates with the final title and URL, so they
        // pick up the empty-string defaults and the Spending Report title set above.
        shareCoupon = ShareMessagesJSONUtil.formatMessage(Utility.SharedPrefs.getShareMessage(context, "share_coupon"), title, mUrl);
    	shareWeb = ShareMessagesJSONUtil.formatMessage(Utility.SharedPrefs.getShareMessage(context, "share_url"), title, mUrl);
        
        try {

        	if (mMessageId != 0) {	
               
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_read", 1);
                
                // The read flag is written for this row and synced at once; any failure is only
                // printed, so the screen still opens.
                long rowId = mInboxCursor.getLong(mInboxCursor.getColumnIndex("_id"));
                InboxModel.getInstance().updateItemAndSyncNow(this, contentValues, rowId);
        	}
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }

	}

	private PopupWindow pw;
	private View pview;

	/**
	 * Inflates the ssoui layout into a wrap-content PopupWindow that takes focus; on Android a
	 * PopupWindow needs a background set before touches outside it or back presses can dismiss it.
	 */
	private void initPopup(){
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       View customView = inflater.inflate(R.layout.ssoui, null);

       pview = customView;

       pw = new PopupWindow(pview,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true);
       pw.setBackgroundDrawable(new BitmapDrawable());
	}


	private TextView facebook,twitter,sendEmail;
	private Button addToBookmarks;
	private Button share;


	@Override
	  protected void onResume() {
	    super.onResume();
	    // Closes any popup still showing when the screen comes back; onBackPressed and onStop do
	    // the same.
	    if ( pw != null && pw.isShowing() ) {
	  	   pw.dismiss();
	     }
	  }
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("first_create", false);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
        if ( pw != null && pw.isShowing() ) {
    	   pw.dismiss();
      }

	}

    @Override
    protected void onStop() {
        super.onStop();
        if ( pw != null && pw.isShowing() ) {
     	   pw.dismiss();
       }

    }
	@Override
	protected void addClickListeners() {
        // The parent's listeners are attached first; the setOnClickListener calls below replace
        // any listener already on the same views.
        super.addClickListeners();
        
		// for Save the Coupon
		
		findViewById(R.id.buttonSaveCoupon).setOnClickListener(new View.OnClickListener() {

			// this is to save the coupon from our Inbox.
			
			@Override
			public void onClick(View v) {

				Uri saveCouponUri = null;
				
				// The coupon row is looked up by the client_coupon_id stored on the inbox row.
				long clientCouponId = mInboxCursor.getLong(mInboxCursor.getColumnIndexOrThrow("client_coupon_id"));
				Uri couponUri = ContentUris.withAppendedId(ReceiptsProviderDefs.COUPONS_URI, clientCouponId);
				Cursor c = managedQuery(couponUri, 
						/*projection*/ null, 
						/*selection*/ null,
						/*selectionArgs*/ null,
						/*sortOrder*/null);
				
				// Only a result of exactly one coupon row is used; none or several leave
				// saveCouponUri null, which leads to the error toast below.
				if ( c != null && c.getCount() == 1) {
					//re-use the coupon
					c.moveToFirst();
					// The title and store id come from the inbox message, while the server id,
					// expiry, cpc and barcode come from the coupon row; the expiry is stored as a
					// long and turned into a UTC date string.
					String couponTitle = mInboxCursor.getString(mInboxCursor.getColumnIndexOrThrow("subject"));
					long serverCouponId = c.getLong(c.getColumnIndexOrThrow("server_coupon_id"));
					String expirationDate = Utility.dateAsLongToStringUtc(c.getLong(c.getColumnIndexOrThrow("expiration_date")));
					String cpc = c.getString(c.getColumnIndexOrThrow("cpc"));
					String barcodeValue = c.getString(c.getColumnIndexOrThrow("barcode"));
					long serverStoreId = mInboxCursor.getLong(mInboxCursor.getColumnIndexOrThrow("server_store_id"));
					couponImageURL = mInboxCursor.getString(mInboxCursor.getColumnIndexOrThrow("coupon_url"));
					saveCouponUri =  UserCouponsModel.getInstance().saveUserCoupon(InboxMessageActivity.this, 
							serverCouponId, expirationDate, cpc, barcodeValue, 
							serverStoreId, couponImageURL, couponTitle);

				}
				else{
					Log.e(TAG, "Failed to find coupon info for inbox message. Uri=" + couponUri.toString() );
				}
					
			    // A null URI covers both a missing coupon row and a failed save.
			    if (saveCouponUri == null)  { // error saving the coupon
			    	
			    	Toast t = Toast.makeText(InboxMessageActivity.this, R.string.error_saving_coupon, Toast.LENGTH_LONG);
			    	t.show();
				} else {
					
					Toast t = Toast.makeText(InboxMessageActivity.this, R.string.coupon_saved, Toast.LENGTH_SHORT);
					t.show();

					// The screen closes only after a successful save.
					InboxMessageActivity.this.finish();
				}

			}
		});

		// for SHARE BUTTON
		findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					// A non-empty coupon image URL shares the coupon text with that image;
					// otherwise the web text is shared with no image.
					String urlCoupon = mInboxCursor.getString(mInboxCursor.getColumnIndexOrThrow("coupon_url"));

					if ( urlCoupon != null && !urlCoupon.equals("")) {
						//sending urlCoupon as the image URL
						ActivityHelper.shareCoupon(InboxMessageActivity.this, shareCoupon, urlCoupon);
					} else {
						ActivityHelper.shareCoupon(InboxMessageActivity.this, shareWeb, "");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}


			}

		});
		
	}
	
	@Override
	protected void onWebviewPageFinished(){
		super.onWebviewPageFinished();
    	//ad was clicked only the first time the page is loaded.
    	if(mFirstCreate) {
    		// Reported once per activity instance: mFirstCreate is false on any instance rebuilt
    		// from saved state, so a reload there is not counted again.
    		InboxModel.getInstance().adWasClicked(this, mMessageId);
    	}
  
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		// Once the parent has handled the result, the status_message text from the bundle is
		// passed to PelromexUtils.sendNoImageMessage along with this activity's context.
		String response = resultData.getString("status_message");
		PelromexUtils.sendNoImageMessage(response, context);
	}
	
}
