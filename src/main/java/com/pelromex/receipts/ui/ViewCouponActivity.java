/*
 * Displays a coupon from a content URI in the inherited web view screen and lets the user redeem
 * it. onResume queries the coupon row, caches its barcode filename and shows the button bar only
 * for coupons. The use button opens UseCouponDialog, and its confirm callback records a click,
 * starts a coupon_clicks sync and deletes either the saved coupon or the inbox message. Sync
 * results come back through mReceiver to onReceiveResult, which warns when the server says the
 * coupon was already used.
 */
package com.pelromex.receipts.ui;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.provider.CommonModel;
import com.pelromex.receipts.provider.InboxModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.UserCouponsModel;
import com.pelromex.receipts.service.SyncService;

public class ViewCouponActivity extends SimpleWebViewActivity implements DetachableResultReceiver.Receiver {
	
    protected static final String TAG = ViewCouponActivity.class.getSimpleName();
    /**
     * Coupon row URI taken from the launching intent's data; when it is null, onResume skips all
     * cursor work.
     */
    Uri mUri;
    /**
     * Re-queried on every resume and read by the dialog callback and by subclasses, which rely on
     * it being positioned on the first row.
     */
    Cursor mCouponCursor;
    public String mBarcodeImageFilename;
    
	Uri inboxUri;
    
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    final int USE_COUPON_DIALOG = 1;
    private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
    /**
     * Chooses what the redeem callback deletes: false deletes the saved coupon at mUri, true
     * deletes the inbox message whose id is in mBundle.
     */
    public boolean inbox = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUri = getIntent().getData();
        mReceiver.setReceiver(this);
        addClickListeners();
    }

	@Override
    protected void onResume() {
        super.onResume();
        if(mUri != null){
        	mCouponCursor = managedQuery(mUri, null, null, null, null);
        	mCouponCursor.moveToFirst();
        	mBarcodeImageFilename = CommonModel.getBarcodeImageFilename(mCouponCursor, 
        			"barcode_img_cached");
        	// Defaults to coupon when the is_coupon column is missing; when the column is present,
        	// only the value 1 counts as a coupon.
        	boolean isCoupon = true;
        	int colIndex = mCouponCursor.getColumnIndex("is_coupon");
        	if(-1 != colIndex){
        		if(1  == mCouponCursor.getInt(colIndex)){
        			isCoupon = true;
        		}else{
        			isCoupon = false;
        		}
        	}
        	findViewById(R.id.buttons_bar).setVisibility(
        			(isCoupon)?View.VISIBLE:View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
    	// The framework calls this only the first time showDialog is used for an id and then
    	// reuses the dialog, so the barcode filename is the one cached at that time.
    	if(id == USE_COUPON_DIALOG) {
    		try {
    			UseCouponDialog dialog = new UseCouponDialog(this, mBarcodeImageFilename, null);
    			dialog.setUseCouponListener(new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Prefers the general coupon id column and falls back to server_coupon_id
						// for rows that lack it.
						int couponIdColIndex = 
							mCouponCursor.getColumnIndex("server_general_coupon_id");
						if(-1 == couponIdColIndex){
							couponIdColIndex = 
								mCouponCursor.getColumnIndex("server_coupon_id");
						}
						long generalCouponId = mCouponCursor.getLong(couponIdColIndex);
						addClickAndSyncNow(generalCouponId);
						if(!inbox){
							ActivityHelper.deleteItemAndSyncIfNecessary(ViewCouponActivity.this,
									UserCouponsModel.getInstance(), mUri,
									0, null);
						}else{
							// mBundle is not declared here, so it comes from the superclass; its
							// inbox_message_id is appended to the inbox URI to address the message
							// row.
							Uri inboxUri = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_URI, 
									mBundle.getLong("inbox_message_id"));
							ActivityHelper.deleteItemAndSyncIfNecessary(ViewCouponActivity.this,
									InboxModel.getInstance(), inboxUri,
									0, null);
						}
					}
    			});
				return dialog;
    		}catch(Exception ex){
    			Toast.makeText(this, R.string.error_opening_redeem_screen, Toast.LENGTH_LONG)
    				.show();
    			Log.e("PROX_RECEIPTS", "Exception attempting to bring up use coupon dialog: " +
    					ex.toString());
    		}
    	}
    	return null;
    }

    public void addClickAndSyncNow(long generalCouponId){
    	try{
    		ContentValues values = new ContentValues();
    		values.put("server_general_coupon_id", generalCouponId);
    		// A sync is started only when the provider returns a URI for the new click row; the
    		// receiver extra routes the sync result back to onReceiveResult.
    		Uri uri = getContentResolver().insert(ReceiptsProviderDefs.COUPON_CLICKS_URI, values);
    		if(uri != null){
    			Intent intent = new Intent(Intent.ACTION_SYNC, null, this, SyncService.class);
    			intent.putExtra("category", "coupon_clicks");
    			intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER", mReceiver);
    			this.startService(intent);
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
    	super.onSaveInstanceState(savedInstanceState);
    	// The filename is saved and restored so that a dialog rebuilt after recreation still
    	// points at the cached barcode image.
    	savedInstanceState.putString("barcode_image_filename", mBarcodeImageFilename);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    	super.onRestoreInstanceState(savedInstanceState);
    	mBarcodeImageFilename = savedInstanceState.getString("barcode_image_filename");
    }
    
	protected void addClickListeners() {
		findViewById(R.id.buttonUseCoupon).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					showDialog(USE_COUPON_DIALOG);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});		
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// resultCode is ignored; only a couponUsed string containing "Coupon already used"
		// triggers the message.
		if((resultData != null) && (resultData.getString("couponUsed") != null)){
			String couponUsed = resultData.getString("couponUsed");
			if(couponUsed != null){
				if(couponUsed.contains("Coupon already used")){
					ActivityHelper.showCouponUsedMessage(this);
				}
			}
		}
		
	}
}
