/*
 * Turns server ad JSON into Ad objects and stores them as rows behind ADS_URI, keyed by ad token.
 * addAdToDbOrMakeActive looks for a row with the same token, then updates it or inserts a new one,
 * and in both cases marks it show_now. addAdsToDb and makeActive parse JSON and pass each ad to
 * that method. adWasClicked reads the stored cpc for a token and hands the click to AdClicksModel.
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

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsModel {
    /**
     * Columns used for the token lookup; addAdToDbOrMakeActive reads only _id from the result.
     */
    public static final String[] PROJECTION = new String[] {
                "_id",
                "ad_token",
                "created",
                "server_store_id",
                "image",
                "click_url",
                "is_coupon",
                "barcode",
                "server_coupon_id",
                "subject",
                "cpc",
                "expiration_date",
                "name"
    };

    private final static String TAG = AdsModel.class.getSimpleName();

    private AdsModel() {
    }

    /**
     * Missing keys fall back to 0 from optInt and an empty string from optString, so a partial
     * object still yields an Ad; is_coupon is true only for the value 1.
     */
    private static Ad getAdFromJSON(JSONObject object) {
        Ad ad = new Ad();

        ad.adToken = object.optInt("ad_token");
        ad.storeId = object.optInt("sid");
        ad.imageUrl = object.optString("image");
        ad.clickUrl = object.optString("click_url");
        ad.isCoupon = 1 == object.optInt("is_coupon");
        ad.barcode = object.optString("barcode");
        ad.serverCouponId = object.optInt("coupon_id");
        ad.subject = object.optString("subject");

        String cpcStr = object.optString("cpc");
        // optString gives "" for a missing cpc and the text "null" for a JSON null. Without a
        // usable cpc, ad.cpc stays null.
        if (cpcStr != null && cpcStr.length() > 0 && !cpcStr.equalsIgnoreCase("null")) {
            // Text that is not a number makes BigDecimal throw NumberFormatException, and this
            // method does not catch it.
            ad.cpc = new BigDecimal(cpcStr);
        }

        String expirationDate = object.optString("expiration_date");
        if (expirationDate != null && expirationDate.length() > 0 &&
                !expirationDate.equalsIgnoreCase("null")) {
            // Without a usable date, expirationDate keeps its default of 0.
            ad.expirationDate = Utility.dateAsStringToLong(expirationDate);
        }

        return ad;
    }

    /**
     * Returns null after logging when the text is not valid JSON.
     */
    public static Ad getAdFromJSON(String string) {
        JSONObject object;
        try {
            object = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, "Failed to convert receipt string to JSON object. String=" + string);
            return null;
        }

        return getAdFromJSON(object);
    }

    /**
     * Returns the row id, whether the row was found by token or newly inserted; created is reset
     * to the current time on both paths.
     */
    public static long addAdToDbOrMakeActive(Context c, Ad ad) {
        ContentResolver cr = c.getContentResolver();

        long adId = -1;
        boolean alreadyExists = false;
        Uri uriAd = null;

        Cursor cursor = null;

        try {
            // The int token is joined into the selection as a number, and the first matching row
            // supplies the id.
            cursor = c.getContentResolver().query(ReceiptsProviderDefs.ADS_URI, PROJECTION,
                    "ad_token" + "=" + String.valueOf(ad.adToken), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                adId = cursor.getLong(cursor.getColumnIndex("_id"));
                uriAd = ContentUris.withAppendedId(ReceiptsProviderDefs.ADS_URI, adId);
                alreadyExists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Long now = Long.valueOf(System.currentTimeMillis());
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("ad_token", ad.adToken);
        values.put("server_store_id", ad.storeId);
        values.put("created", now);
        values.put("image", ad.imageUrl);
        values.put("click_url", ad.clickUrl);
        values.put("is_coupon", ad.isCoupon ? 1 : 0);
        values.put("barcode", ad.barcode);
        // It is stored as text, e.g. "0.25". A null cpc stays a null column.
        values.put("cpc", ad.cpc == null ? null : ad.cpc.toPlainString());
        values.put("expiration_date", ad.expirationDate);
        values.put("server_coupon_id", ad.serverCouponId);
        values.put("subject", ad.subject);
        // Setting show_now to 1 on both insert and update is how an existing ad becomes active
        // again.
        values.put("show_now", 1);

        if (alreadyExists) {
            cr.update(uriAd, values, "_id" + "=" + adId, null);
        } else {
            uriAd = cr.insert(ReceiptsProviderDefs.ADS_URI, values);
            // The new id is read from the last path segment of the returned Uri.
            String adIdStr = uriAd.getLastPathSegment();
            adId = Integer.parseInt(adIdStr);
            if (uriAd == null || adId == -1) {
                Log.e(TAG, "Something went wrong trying to insert ad");
            }
        }

        return adId;
    }

    /**
     * Stores elements in order; a JSONException stops the loop at that element, and earlier ones
     * stay stored.
     */
    public static void addAdsToDb(Context c, JSONArray array) {
        try {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                Ad ad = getAdFromJSON(obj);
                AdsModel.addAdToDbOrMakeActive(c, ad);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty object is skipped; any exception from parsing or storing is printed, not thrown.
     */
    public static void makeActive(Context c, JSONObject obj) {
        try {
            if (obj.length() != 0) {
                Ad ad = getAdFromJSON(obj);
                addAdToDbOrMakeActive(c, ad);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no row has the token; if several do, the first row's cpc is used.
     */
    public static void adWasClicked(Context c, long adToken) {

        Cursor cursor = c.getContentResolver().query(ReceiptsProviderDefs.ADS_URI, null,
                "ad_token" + "=" + adToken, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    int cpcColumn = cursor.getColumnIndexOrThrow("cpc");
                    // cpc is stored as text and read back as a float here, e.g. "0.25" becomes
                    // 0.25f.
                    float cpc = cursor.getFloat(cpcColumn);
                    AdClicksModel.addClickAndSyncNow(c, adToken, cpc);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * A fixed URL that does not depend on any stored ad.
     */
    public static String getDefaultBannerUrl() {
        return "http://www.receiptvendor.example";
    }
}
