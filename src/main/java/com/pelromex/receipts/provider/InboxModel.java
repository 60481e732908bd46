/*
 * Parses inbox messages from server JSON into InboxMessage objects and stores them in the inbox
 * table. New messages are inserted, and ones already present by server id are updated, including
 * deleted rows. New coupon messages also get a row in the coupons table, whose id is kept in
 * client_coupon_id. Delete and ad click go through the base class's updateItemAndSyncNow, which
 * sets needs_sync and starts an outbound sync; starring and deleteMessageNoSync change only the
 * local row. The single instance comes from getInstance.
 */
package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelromex.receipts.service.AlarmTriggeredService;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A wrapper class to handle special logic request related to inbox (e.g. marking a store message and delete)
 *
 */
public class InboxModel extends CommonModel {
    private static final String TAG = InboxModel.class.getSimpleName();
    private static InboxModel mInstance = null;
    /**
     * Column order fixes each column's index in a cursor queried with this projection, starting
     * with _id at 0, so adding or reordering entries shifts the later indexes.
     */
    public static final String[] PROJECTION = new String[] {
            "_id", //0
            "server_store_id",
            "server_id",
            "subject",
            "msg_url",
            "created",
            "was_seen",
            "is_coupon",
            "is_read",
            "is_starred",
            "needs_sync",
            "is_deleted",
            "client_coupon_id",
            "coupon_url",
            "name",
            "logo",
    };
    public static InboxModel getInstance() {

        if (mInstance == null) {
            mInstance = new InboxModel();
        }
        return mInstance;
    }

    private InboxModel() {
        //empty constructor
    }

    @Override
    public String getCategory() {
        return "inbox";
    }

    @Override
    Uri getUri() {
        return ReceiptsProviderDefs.INBOX_URI;
    }

    /**
     * Missing keys read as 0 for ints and as an empty string for strings, as optInt and optString
     * give. cpc stays null when absent or empty, and a non-numeric cpc makes the BigDecimal
     * constructor throw.
     */
    private InboxMessage getInboxMessageFromJSON(JSONObject message) {
        InboxMessage inboxMessage = new InboxMessage();
        inboxMessage.serverID = message.optInt("s_id"); //message ID, not store ID.
        inboxMessage.storeID = message.optInt("sid");
        inboxMessage.subject = message.optString("subject");
        inboxMessage.msgUrl = message.optString("msg_url");
        inboxMessage.barcode = message.optString("barcode");
        inboxMessage.isRead = message.optInt("is_read");
        inboxMessage.isCoupon = message.optInt("is_coupon");
        inboxMessage.serverCouponId = message.optInt("coupon_id");
        inboxMessage.couponUrl = message.optString("coupon_url");

        String cpc = message.optString("cpc");
        if (!TextUtils.isEmpty(cpc)) {
            inboxMessage.cpc = new BigDecimal(cpc);
        }
        inboxMessage.isCharged = message.optInt("is_charged");
        inboxMessage.adToken = message.optInt("ad_token");
        inboxMessage.adCategoryId = message.optInt("ad_category_id");

        return inboxMessage;
    }

    /**
     * Returns null, after logging the input, when the string is not a valid JSON object.
     */
    public InboxMessage getInboxMessageFromJSON(String message) {
        JSONObject o;
        try {
            o = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, "Failed to convert inbox message string to JSON object. String=" + message);
            return null;
        }
        return getInboxMessageFromJSON(o);
    }

    /**
     * Looks up the message by server id in the table view that includes deleted rows, so a message
     * deleted locally is updated rather than inserted again. Returns the local row id parsed from
     * the last URI segment, so a URI ending in /42 gives 42.
     */
    public int addInboxMessagesToDb(Context context, InboxMessage inboxMessage) {

        ContentResolver cr = context.getContentResolver();
        Uri uriMessage = null;
        Cursor cursor = null;
        boolean messageAlreadyExists = false;

        try {
            if (inboxMessage.serverID != -1) {
                cursor = context.getContentResolver().query(ReceiptsProviderDefs.INBOX_INCLUDING_DELETED_URI, null,
                        "server_id=?",
                        new String[] {
                            String.valueOf(inboxMessage.serverID)
                        },
                        null);
                // An empty cursor reports after-last, so this branch runs only when a row with
                // this server id exists.
                if (cursor != null && !cursor.isAfterLast()) {
                    cursor.moveToFirst();
                    uriMessage = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_INCLUDING_DELETED_URI,
                            cursor.getLong(cursor
                                    .getColumnIndex("_id")));
                    messageAlreadyExists = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Long now = Long.valueOf(System.currentTimeMillis());
        ContentValues inboxValues = new ContentValues();
        // created is set only on insert, so an update keeps the first arrival time.
        if (!messageAlreadyExists) {
            inboxValues.put("created", now);
        }
        inboxValues.put("server_store_id", inboxMessage.storeID);
        inboxValues.put("server_id", inboxMessage.serverID);
        inboxValues.put("subject", inboxMessage.subject);
        inboxValues.put("msg_url", inboxMessage.msgUrl);
        // was_seen and is_starred are reset to 0 on every call, including updates of an existing
        // row.
        inboxValues.put("was_seen", 0);
        inboxValues.put("barcode", inboxMessage.barcode);
        inboxValues.put("is_coupon", inboxMessage.isCoupon);
        inboxValues.put("coupon_url", inboxMessage.couponUrl);
        inboxValues.put("is_read", inboxMessage.isRead);
        inboxValues.put("is_starred", 0);
        if (inboxMessage.cpc != null) {
            inboxValues.put("cpc", inboxMessage.cpc.toPlainString());
        }
        inboxValues.put("ad_token", inboxMessage.adToken);
        inboxValues.put("is_charged", inboxMessage.isCharged);
        inboxValues.put("ad_category_id", inboxMessage.adCategoryId);

        // The coupon copy is made only for new messages, so receiving the same message again does
        // not add a second coupons row.
        if ((inboxMessage.isCoupon == 1) && !messageAlreadyExists) {
            // add a copy of the coupon to the coupons table
            inboxValues.put("client_coupon_id", CouponsModel.addCoupon(context, inboxMessage.serverCouponId, inboxMessage.barcode));
        }

        // Request a sync for the store (they may not have come in already)
        StoresModel.getInstance().fetchStoreIfNeeded(context, inboxMessage.storeID);

        if (messageAlreadyExists) {
            cr.update(uriMessage, inboxValues, null, null);
        } else {
            uriMessage = cr.insert(ReceiptsProviderDefs.INBOX_URI, inboxValues);
        }

        String idStr = uriMessage.getLastPathSegment();
        int inboxMessageId = Integer.parseInt(idStr);
        return inboxMessageId;
    }

    /**
     * Parses and stores each message in array order. A JSONException stops the loop, and messages
     * stored before it stay in the table.
     */
    public void addInboxMessagesToDb(Context context, JSONArray jsonMessages) {
        JSONObject jsonMessage = null;

        try {
            for (int i = 0; i < jsonMessages.length(); i++) {
                jsonMessage = jsonMessages.getJSONObject(i);

                InboxMessage inboxMessage = getInboxMessageFromJSON(jsonMessage);
                addInboxMessagesToDb(context, inboxMessage);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Changes only the local star flag; needs_sync is not set, so no outbound sync follows.
     */
    public void setStar(Context context, long id, boolean on) {
        Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_URI, id);
        ContentValues cv = new ContentValues();
        cv.put("is_starred", on ? 1 : 0);
        context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Removes the row outright instead of setting is_deleted, so nothing is left for an outbound
     * sync to send.
     */
    public void deleteMessageNoSync(Context context, long inboxClientId) {
        Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_URI, inboxClientId);
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Sets is_deleted and needs_sync through updateItemAndSyncNow, which resolves the id against
     * INBOX_URI. That is the same URI built here for cancelling any reminder on the message.
     */
    public void markForDeleteAndSync(Context context, long id) {
        Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_URI, id);
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 1);
        updateItemAndSyncNow(context, cv, id);

        // delete the reminder associated with this message, if there is one
        AlarmTriggeredService.SharedHelper.cancelReminder(context, uri, AlarmTriggeredService.SharedHelper.CANCEL_ANY_REMINDER, true);
    }

    /**
     * Reads the row through the view that includes deleted rows, so a click on a deleted message
     * still counts. Only when is_charged is 0 does it record the click with the row's ad token and
     * cpc. It then sets is_charged so a later call skips it.
     */
    public void adWasClicked(Context context, long id) {
        Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_INCLUDING_DELETED_URI, id);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                int isCharged = cursor.getInt(cursor
                        .getColumnIndexOrThrow("is_charged"));
                if (isCharged == 0) {
                    long adToken = cursor.getLong(cursor
                            .getColumnIndexOrThrow("ad_token"));
                    // cpc is stored as a plain decimal string and read back here as a float.
                    float cost = cursor.getFloat(cursor
                            .getColumnIndexOrThrow("cpc"));

                    // Record the click and mark the message so that it will not be charged again
                    AdClicksModel.addClickAndSyncNow(context, adToken, cost);
                    ContentValues cv = new ContentValues();
                    cv.put("is_charged", true);
                    updateItemAndSyncNow(context, cv, id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
