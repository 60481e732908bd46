/*
 * Records a coupon click as a new row in the coupon clicks table, then asks SyncService to sync
 * the "coupon_clicks" category. One lazily created instance serves all callers through
 * getInstance.
 */
package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelromex.receipts.service.SyncService;

/*
 * A wrapper for recording coupon clicks
 *
 */

public class CouponClicksModel extends CommonModel {
    static CouponClicksModel mInstance = null;

    public static CouponClicksModel getInstance() {
        if (mInstance == null) {
            mInstance = new CouponClicksModel();
        }
        return mInstance;
    }

    private CouponClicksModel() {
        //empty constructor
    }

    @Override
    String getCategory() {
        return "coupon_clicks";
    }

    @Override
    Uri getUri() {
        return ReceiptsProviderDefs.COUPON_CLICKS_URI;
    }

    /**
     * Inserts a row holding only the server general coupon id. When the insert returns a URI, it
     * starts SyncService with just the category extra; unlike the base class's syncToServer, it
     * sets no "outbound" flag and no data URI. Any exception is printed and dropped, so the caller
     * never sees a failure.
     */
    public void addClickAndSyncNow(Context context, long generalCouponId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("server_general_coupon_id",
                    generalCouponId);

            ContentResolver cr = context.getContentResolver();
            Uri uri = cr.insert(ReceiptsProviderDefs.COUPON_CLICKS_URI, cv);

            if (uri != null) {
                final Intent intent = new Intent(Intent.ACTION_SYNC, null, context, SyncService.class);
                intent.putExtra("category", getCategory());
                context.startService(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
