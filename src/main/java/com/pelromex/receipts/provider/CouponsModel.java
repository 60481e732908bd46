/*
 * Adds a saved coupon row for a server coupon id and barcode. When the barcode is usable, it also
 * queues a download of the barcode image through Cache and stores the expected file path on the
 * row. Returns the new row's local id.
 */
package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/*
 * A wrapper class to handle special logic request related to saved barcodes (e.g. barcode image download)
 *
 */
public class CouponsModel {

    public static long addCoupon(Context context, long serverCouponId, String barcode) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cvCouponValues = new ContentValues();
        cvCouponValues.put("barcode", barcode);
        cvCouponValues.put("server_coupon_id", serverCouponId);

        // If the barcode is not empty, make a local copy
        if (barcode != null && barcode.compareToIgnoreCase("NULL") != 0 && barcode.length() > 0) {
            // Request barcode image download
            String barcodeImageDestination = requestBarcodeImageAsync(serverCouponId);
            cvCouponValues.put("barcode_img_cached", barcodeImageDestination);
        }
        Uri uriCoupon = cr.insert(ReceiptsProviderDefs.COUPONS_URI, cvCouponValues);

        // The id is read from the last segment of the inserted row's URI, so a URI ending in /42
        // gives 42.
        String idStr = uriCoupon.getLastPathSegment();
        long couponId = Integer.parseInt(idStr);
        return couponId;
    }

    private static String requestBarcodeImageAsync(long serverGeneralCouponId) {
        // For a coupon id of 17 the suffix is "coupons/17/imgs/". The returned destination path is
        // what addCoupon stores in barcode_img_cached.
        String apiSuffix = "coupons/" + String.valueOf(serverGeneralCouponId) + "/imgs/";

        Cache.FileDescriptor fileDescriptorBarcode = Cache.FileDescriptor.forApi(apiSuffix,
                "barcode_img", -1, -1, Cache.INTERNAL, true);
        Cache.getInstance().addFileToQueue(fileDescriptorBarcode);
        return fileDescriptorBarcode.getDestinationPath();
    }

}
