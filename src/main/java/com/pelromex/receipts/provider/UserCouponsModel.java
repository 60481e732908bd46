/*
 * Keeps the user's saved coupons in the local user_coupons table and links them to the server.
 * Coupons saved on the device go through saveUserCoupon, which revives an existing row for the
 * same general coupon ID or inserts a new row flagged needs_sync and syncs it. Coupons from the
 * server go through addUserCouponsToDb, which skips ones already stored. Both paths queue the
 * coupon image through Cache and may queue a barcode image, storing its destination path in the
 * row. syncAnyPendingOutboundChanges resends every row still flagged needs_sync.
 */
package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelromex.receipts.Utility;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single model for "user_coupons". Its provider URI is USER_COUPONS_URI, through which new rows
 * are inserted too.
 */
public class UserCouponsModel extends CommonModel {
    static UserCouponsModel mInstance = null;

    @Override
    public String getCategory() {
        return "user_coupons";
    }
    
    @Override
    protected Uri getUri() {
        return ReceiptsProviderDefs.USER_COUPONS_URI;
    }

    private UserCouponsModel() {
    }

    /**
     * The service sends one saved coupon at a time, so each pending row, new or deleted, is
     * handed to it with its own URI, as saving or deleting it does.
     */
    @Override
    public void syncAnyPendingOutboundChanges(Context context) {
        // Each matching row is rebuilt as an item URI on USER_COUPONS_URI from its _id, the same
        // form of URI that saveUserCoupon passes to syncToServer.
        Cursor pending = context.getContentResolver().query(ReceiptsProviderDefs.USER_COUPONS_INCLUDING_DELETED_URI,
                null, "user_coupons.needs_sync=?", new String[] { "1" }, null);
        try {
            while (pending.moveToNext()) {
                syncToServer(context, ContentUris.withAppendedId(getUri(), pending.getLong(pending.getColumnIndex("_id"))));
            }
        } finally {
            // Closed in finally, so the cursor is released even if a syncToServer call throws.
            pending.close();
        }
    }

    public static UserCouponsModel getInstance() {
        if (mInstance == null) {
            mInstance = new UserCouponsModel();
        }
        return mInstance;
    }

    public Uri saveUserCoupon(Context context, long couponId, String endDate,
            String cpc, String barcode, long storeId,
            String couponImageURL, String subject) {
        Uri newCouponUri = null;
        ContentResolver cr = context.getContentResolver();
        
        // Do not save duplicate over-written coupons in db.
        Cursor cur =
                cr.query(ReceiptsProviderDefs.USER_COUPONS_INCLUDING_DELETED_URI,
                        null, "server_general_coupon_id=?",
                        new String[] { String.valueOf(couponId) }, null);
        try {
            // The lookup uses the URI that includes deleted rows. Saving a coupon the user deleted
            // earlier therefore revives that row rather than adding a second one.
            if (cur != null && cur.getCount() > 0) {
                // Update existing coupon, but do _not_ set needsSync.
                cur.moveToFirst();
                ContentValues values = new ContentValues();
                // A revived row has is_deleted cleared and saved_date set to now in epoch
                // milliseconds. needs_sync is left as it was, and no sync is started.
                values.put("is_deleted", 0);
                long savedDate = new Date().getTime();
                values.put("saved_date", savedDate);
                newCouponUri =
                        ContentUris.withAppendedId(
                                ReceiptsProviderDefs.USER_COUPONS_URI,
                                cur.getLong(cur.getColumnIndexOrThrow("_id")));
                cr.update(newCouponUri, values, null, null);
                return newCouponUri;
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        
        ContentValues couponValues = new ContentValues();
        
        // Only a new coupon reaches this point; its image is requested before the barcode check
        // and the insert.
        requestCouponImageAsync(couponImageURL);
        
        // A barcode is kept only if it is non-null, non-empty and not the text NULL in any case.
        // For example, "null" or "" leaves both barcode columns unset and queues no barcode image.
        if(barcode != null && barcode.compareToIgnoreCase("NULL") != 0 && barcode.length() > 0) {
        	couponValues.put("barcode", barcode);
        	String barcodeImagePath = requestBarcodeImageAsync(couponId);
        	couponValues.put("barcode_img_cached", barcodeImagePath);
        }
        
        Log.d("SAVE_COUPON", "UserCouponsModel:saveUserCoupon: url=" + couponImageURL + " general serverCouponId=" + couponId);
        
        // New rows start with server_id -1 and needs_sync 1, the flag that
        // syncAnyPendingOutboundChanges selects on.
        couponValues.put("server_id", -1);
        couponValues.put("server_general_coupon_id", couponId);
        couponValues.put("needs_sync", 1);
        couponValues.put("server_store_id", storeId);
        couponValues.put("coupon_img_source", couponImageURL);
        couponValues.put("subject", subject);
        // endDate is a UTC "yyyy-MM-dd HH:mm:ss" date, stored as addUserCouponToDb stores one.
        if (endDate != null && endDate.length() > 0 && !endDate.equalsIgnoreCase("null")) {
            couponValues.put("expiration_date", Utility.dateAsStringToLong(endDate));
        }
        
        newCouponUri = cr.insert(ReceiptsProviderDefs.USER_COUPONS_URI, couponValues);
        
        // The sync runs right after the insert, using the URI the provider returned.
        syncToServer(context, newCouponUri);
        
        return newCouponUri;
    }

    private Uri addUserCouponToDb(Context context, JSONObject jsonUserCoupon) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        Uri newCouponUri = null;

        try {
            values.put("server_id", jsonUserCoupon.getLong("s_id"));
            // s_id and coupon_id are read before the duplicate check. A coupon missing either one
            // throws, the exception is caught below, and null is returned without touching the
            // database.
            long serverGeneralCouponId = jsonUserCoupon.getLong("coupon_id");
            values.put("server_general_coupon_id", serverGeneralCouponId);

            // Check if this coupon already inserted.
            // Do not save duplicate over-written coupons in db.
            Cursor cur =
                    cr.query(
                            ReceiptsProviderDefs.USER_COUPONS_INCLUDING_DELETED_URI,
                            null, "server_general_coupon_id=?",
                            new String[] { String.valueOf(serverGeneralCouponId) }, null);
            try {
                // An existing row, deleted or not, is returned as it is, and the server's values
                // are not written over it.
                if (cur != null && cur.getCount() > 0) {
                    // Already in db; return the URI of the existing coupon.
                    cur.moveToFirst();
                    // ClientId
                    newCouponUri =
                            ContentUris.withAppendedId(
                                    ReceiptsProviderDefs.USER_COUPONS_URI,
                                    cur.getLong(cur
                                            .getColumnIndexOrThrow("_id")));
                    return newCouponUri;
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            String saveDate = jsonUserCoupon.optString("save_date");
            // there is no save_date sent from Server, set it to current date
            if (saveDate == null || saveDate.length() == 0 || saveDate.equalsIgnoreCase("null")) {
                values.put("saved_date", System.currentTimeMillis());
            } else {
                values.put("saved_date",
                        Utility.dateAsStringToLong(saveDate));
            }

            // sid and coupon_url are required: if either is missing the method throws before the
            // insert, so no row is added. barcode and subject default to empty strings.
            values.put("server_store_id", jsonUserCoupon.getLong("sid"));
            values.put("barcode", jsonUserCoupon.optString("barcode"));
            values.put("subject", jsonUserCoupon.optString("subject"));

            String expirationDate = jsonUserCoupon.optString("expiration_date");

            // expiration_date is left unset when the server sends none or null.
            if (expirationDate != null && expirationDate.length() > 0 && !expirationDate.equalsIgnoreCase("null")) {
                values.put("expiration_date", Utility.dateAsStringToLong(expirationDate));
            }

            // A barcode image is queued for every coupon from the server, whatever its barcode
            // value.
            String imagePath = requestBarcodeImageAsync(serverGeneralCouponId);
            values.put("barcode_img_cached", imagePath);
            String couponImageURL = jsonUserCoupon.getString("coupon_url");
            requestCouponImageAsync(couponImageURL);
            values.put("coupon_img_source", couponImageURL);

            newCouponUri =
                    cr.insert(ReceiptsProviderDefs.USER_COUPONS_URI, values);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return newCouponUri;
    }

    /**
     * Convert and add a list of coupon objects received from the server to the local database.
     * @param context  App context.
     * @param jsonUserCoupons  Coupons to add to db.
     */
    public void addUserCouponsToDb(Context context, JSONArray jsonUserCoupons) {
        try {
            for (int i = 0; i < jsonUserCoupons.length(); i++) {
                JSONObject jsonUserCoupon = jsonUserCoupons.getJSONObject(i);
                // Each coupon's own JSON errors are caught inside addUserCouponToDb, so one bad
                // coupon does not stop the loop; only an element that is not an object ends it.
                addUserCouponToDb(context, jsonUserCoupon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } 
    }

    private String requestBarcodeImageAsync(long couponId) {
        String apiBarcodeImg =
                "coupons/" + String.valueOf(couponId) + "/imgs/";
        Cache.FileDescriptor fileDescriptorBarcode =
                Cache.FileDescriptor.forApi(apiBarcodeImg,
                        "barcode_img", -1, -1,
                        Cache.INTERNAL, true);
        Cache.getInstance().addFileToQueue(fileDescriptorBarcode);
        return fileDescriptorBarcode.getDestinationPath();
    }

    private void requestCouponImageAsync(String couponImageURL) {
        Cache.FileDescriptor fileDescriptorCouponImage =
                Cache.FileDescriptor
                        .forUrl("coupon_images", couponImageURL, true);
        Cache.getInstance().addFileToQueue(fileDescriptorCouponImage);
    }

    /**
     * The cursor must already be on a row that has coupon_img_source and server_general_coupon_id
     * columns. The barcode path returned by the request is not kept here.
     */
    public void requestCouponAndBarcodeImageAsync(Cursor cur) {
        String couponImageURL =
                cur.getString(cur.getColumnIndex("coupon_img_source"));

        requestCouponImageAsync(couponImageURL);

        long couponId =
                cur.getLong(cur.getColumnIndex("server_general_coupon_id"));
        requestBarcodeImageAsync(couponId);
    }
}
