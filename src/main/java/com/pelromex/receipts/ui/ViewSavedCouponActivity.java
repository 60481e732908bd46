/*
 * Adds share and delete actions to the coupon screen for coupons the user has saved. Both buttons
 * use this activity as their click listener. Share builds a message from stored templates using
 * the coupon's image source URL, and delete removes the row at mUri and closes the screen through
 * a callback.
 */
package com.pelromex.receipts.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.UserCouponsModel;
import com.pelromex.util.ShareMessagesJSONUtil;

public class ViewSavedCouponActivity extends ViewCouponActivity implements View.OnClickListener{
	
    protected static final String TAG = ViewSavedCouponActivity.class.getSimpleName();
    private String shareWeb;
    private Button share;
    private Button delete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // These lookups run after the superclass onCreate, so the layout containing the buttons
        // must already be set by then.
        share = (Button) findViewById(R.id.buttonShare);
        delete = (Button) findViewById(R.id.buttonDelete);
        share.setOnClickListener(this);
        delete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.buttonShare:
			String storeName = getIntent().getStringExtra("store_name");
			final String message = String.format(getResources().getString(R.string.emailSubjectForCoupon), storeName);
			// Reads from the cursor opened in onResume and throws if the coupon_img_source column
			// is missing.
			String url = mCouponCursor.getString(mCouponCursor.getColumnIndexOrThrow("coupon_img_source"));
			String shareCoupon = ShareMessagesJSONUtil.formatMessage(Utility.SharedPrefs
					.getShareMessage(this, "share_coupon"), "", url);
			// A null or empty image source falls back to the generic share_url template with no
			// URL attached; otherwise the share_coupon template is filled with the URL, which is
			// also passed along.
			if((url == null) || (url.equals(""))){
				shareWeb = ShareMessagesJSONUtil.formatMessage(Utility.SharedPrefs
						.getShareMessage(this, "share_url"), "", "");
				ActivityHelper.shareCoupon(this, shareWeb, "");
			}
			else{
				ActivityHelper.shareCoupon(this, shareCoupon, url);
			}
			break;
		case R.id.buttonDelete:
            // Unlike the redeem path, this passes a confirmation message id and a callback that
            // finishes the activity.
            ActivityHelper.deleteItemAndSyncIfNecessary(this, 
                    UserCouponsModel.getInstance(), mUri, 
                    R.string.confirm_delete_message, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
            });
			break;
		}
		
	}

}
