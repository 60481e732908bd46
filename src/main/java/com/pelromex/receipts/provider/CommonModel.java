package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.service.SyncService;

import java.math.BigDecimal;

/*
 * Base class for modules that inherit from CommonModel, created as singletons.
 *
 * to sync from server to local database use: syncLatestFromServer or syncAllFromServer.
 * to sync from local database to server use: syncAnyPendingOutboundChanges or updateItemAndSyncNow
 *
 */
public abstract class CommonModel {

    /**
     * Wall-clock time in ms of the last inbound sync request for this model. At 0 the next
     * throttled request always passes. Each shown model is a singleton, so this throttles per
     * category.
     */
    protected long mLastRequestTime;

    /*
     * an abstract method that implemented by each deriving class, providing the category used
     * in the query for both request and response.
     */
    abstract String getCategory();

    /*
     * an abstract method for getting the URI of the items table in the content provider.
     */
    abstract Uri getUri();

    /**
     * Name of the column that holds the server-side id. A subclass can override it when its table
     * names the column differently.
     */
    protected String getServerIdRowName() {
        return "server_id";
    }

    /*
     * Generic method calling for each deriving class to sync with server data
     * called from any of:
     *  1) setNeedsSynchedOut
     *  2) updateItemAndSyncNow
     *  3) syncAnyPendingOutboundChanges
     * note: expecting the needs_sync field to be set on the row
     */
    protected void syncToServer(Context context, Uri uri) {
        syncToServer(context, uri, null);
    }

    /**
     * Sets needs_sync to 1 or 0 on every row the uri matches. A table uri changes the flag on all
     * of its rows.
     */
    private void updateNeedsSyncToServer(Context context, Uri uri, boolean value) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("needs_sync", value ? 1 : 0);
        cr.update(uri, cv, null, null);
    }

    /*
     * Marks a row in the db as being synched
     */
    public void clearNeedsSynched(Context context, Uri uri) {
        updateNeedsSyncToServer(context, uri, false);
    }

    /*
     * Marks a row in the db as being synched (from id)
     */
    public void clearNeedsSynched(Context context, long id) {
        Uri uri = ContentUris.withAppendedId(getUri(), id);
        clearNeedsSynched(context, uri);
    }

    /*
     * marks a row as deleted and syncs it to the server
     */
    public void markForDeleteAndSync(Context context, Uri uri) {
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 1);
        updateItemAndSyncNow(context, cv, uri);
    }

    /*
     * marks a rows as needing to be synched out to the server and optionally requests and immediate sync
     */
    public void setNeedsSynchedOut(Context context, Uri uri, boolean doImmediateSync) {
        // The flag is written before the intent is started, because outbound sync expects
        // needs_sync to already be set on the row.
        updateNeedsSyncToServer(context, uri, true);
        if (doImmediateSync) {
            syncToServer(context, uri);
        }
    }

    /*
     * resets the last network request time so the next sync request is not throttled
     */
    public void clearLastUpdateAndPositionCache() {
        mLastRequestTime = 0;
    }

    /*
     * called to get the amount of milliseconds since the last sync request from the server
     */
    public long getMillisecondsSinceLastSync() {
        // With mLastRequestTime at 0 this returns the full epoch time, which is larger than any
        // int threshold.
        return System.currentTimeMillis() - mLastRequestTime;
    }

    /**
     * Starts SyncService with the category, the priority and a query_params bundle. after_time is
     * added only when it is positive, so 0 sends empty query_params and asks for everything.
     */
    private void syncFromServerHelper(Context context, int priority, final DetachableResultReceiver receiver,
            long after_time) {
        final Bundle providerData = new Bundle();
        final Bundle serverQueryparams = new Bundle();
        providerData.putString("category", getCategory());
        if (after_time > 0) {
            serverQueryparams.putLong("after_time", after_time);
        }
        Log.d("PROX_SYNC", "syncFromServerHelper, category=" + getCategory() + " after_time="
                + after_time);
        providerData.putBundle("query_params", serverQueryparams);
        providerData.putInt("priority", priority);

        final Intent intent = new Intent(Intent.ACTION_SYNC, null, context, SyncService.class);
        intent.putExtras(providerData);

        // Without a receiver, the service has nowhere to report status.
        if (receiver != null) {
            intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER", receiver);
        }

        context.startService(intent);
    }

    /*
     * Called by deriving class to get latest information from the server (all information that happened after
     * last date recorded in the db)
     */
    public void syncLatestFromServer(Context context, int minimumMSSinceLastSync, int priority,
            final DetachableResultReceiver receiver) {
        final long timeElapsedSinceLastRequest = getMillisecondsSinceLastSync();

        // The comparison is strict, so a minimum of 0 still ignores a second call made in the same
        // millisecond.
        if (timeElapsedSinceLastRequest > minimumMSSinceLastSync) {
            // The time is recorded before the request is sent. A repeat call inside the window is
            // therefore ignored even while the first request is still running or has failed.
            this.mLastRequestTime = System.currentTimeMillis();

            // This is the last update time stored for this category. Sending it as after_time
            // limits the response to newer data.
            long last_update = Utility.SharedPrefs.getLastUpdate(context, getCategory());

            syncFromServerHelper(context, priority, receiver, last_update);
        } else {
            Log.d("PROX_SYNC", "Ignoring request to sync, timeElapsedSinceLastRequest="
                    + timeElapsedSinceLastRequest + ", minTime="
                    + minimumMSSinceLastSync / 1000 + " seconds");
            // Throttled calls still answer the receiver with code 0 and no data, so a caller
            // waiting on it gets a reply.
            if (receiver != null) {
                receiver.send(0, null);
            }
        }
    }

    public void syncLatestFromServer(Context context, int minimumMSSinceLastSync,
            final DetachableResultReceiver receiver) {
        // 5 is the same default priority that syncAllFromServer uses.
        syncLatestFromServer(context, minimumMSSinceLastSync, 5, receiver);
    }

    public void syncLatestFromServer(Context context, int minimumMSSinceLastSync) {
        syncLatestFromServer(context, minimumMSSinceLastSync, null);
    }

    public void updateItemAndSyncNow(Context context, ContentValues cv, long id) {
        Uri uri = ContentUris.withAppendedId(getUri(), id);
        updateItemAndSyncNow(context, cv, uri);
    }

    /*
     * syncs all items from server
     */
    public void syncAllFromServer(Context context) {
        // Not throttled and does not touch mLastRequestTime. after_time 0 asks for every item.
        syncFromServerHelper(context, 5, null, 0);
    }

    public void updateItemAndSyncNow(Context context, ContentValues cv, Uri uri) {
        // This changes the caller's cv. The flag goes into the same update as the data, so the row
        // is never changed without being marked.
        cv.put("needs_sync", 1); // mark as needing syncing

        ContentResolver contentResolver = context.getContentResolver();
        int numRowsUpdated = contentResolver.update(uri, cv, null, null);
        // Sync starts only when a row matched, so an unknown id sends nothing.
        if (numRowsUpdated > 0) {
            syncToServer(context, uri);
        }
    }

    /*
     * a call to syncAnyPendingOutboundChanges will be similar to calling updateItemAndSyncNow if there were changes
     * that are pending
     */
    public void syncAnyPendingOutboundChanges(Context context) {
        // Passes the table uri, not a row uri, so the service is handed the whole table.
        syncToServer(context, getUri());
    }

    /**
     * A null uri does nothing. The caller's extras bundle gets category added in place. The
     * outbound flag and the data uri set this request apart from an inbound sync.
     */
    protected void syncToServer(Context context, Uri uri, Bundle extras) {
        if (uri != null) {
            final Intent intent = new Intent(Intent.ACTION_SYNC, null, context, SyncService.class);

            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString("category", getCategory());
            intent.putExtras(extras);
            intent.putExtra("outbound", true);
            intent.setData(uri);

            context.startService(intent);
        }
    }

    /**
     * Deletes every listed table, using the INCLUDING_DELETED uris where they exist so rows marked
     * is_deleted are removed too. Then resets the sync flags and per-category last-update times so
     * the next sync fetches everything again.
     */
    public static void cleanupForNewUser(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(ReceiptsProviderDefs.COUPONS_URI, null, null);
        cr.delete(ReceiptsProviderDefs.INBOX_INCLUDING_DELETED_URI, null, null);
        cr.delete(ReceiptsProviderDefs.LABELS_URI, null, null);
        cr.delete(ReceiptsProviderDefs.RECEIPTS_INCLUDING_DELETED_URI, null, null);
        cr.delete(ReceiptsProviderDefs.REMINDERS_URI, null, null);
        cr.delete(ReceiptsProviderDefs.USER_COUPONS_INCLUDING_DELETED_URI, null, null);
        cr.delete(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, null, null);
        cr.delete(ReceiptsProviderDefs.STORES_URI, null, null);

        Utility.SharedPrefs.setHasSynchedUserSettings(context, false);
        Utility.SharedPrefs.setHasSynchedStores(context, false);
        Utility.SharedPrefs.clearLastUpdates(context);
    }

    /*
     * Static helpers
     */
    public static String getBarcodeImageFilename(Cursor cursor, String imageUrlColumnName) {
        String imageDestination = null;
        // Returns null when the cursor is past its last row, so the caller must position the
        // cursor first.
        if (!cursor.isAfterLast()) {
            imageDestination = cursor.getString(cursor
                    .getColumnIndex(imageUrlColumnName));
        }
        return imageDestination;
    }

    /**
     * Returns 0 for a null or empty column and for text that does not parse; failures are logged,
     * not thrown. Example: "12.50" gives 12.50, and "" or "abc" gives 0.
     */
    public static BigDecimal getBigDecimalValue(Cursor cursor, String columnName) {
        BigDecimal value = new BigDecimal(0);
        String str = null;
        try {
            str = cursor.getString(cursor
                    .getColumnIndex(columnName));
            if (!TextUtils.isEmpty(str)) {
                value = new BigDecimal(str);
            }
        } catch (Exception e) {
            Log.e("PROX_RECEIPTS", "getBigDecimalValue failed, columnName=" + columnName
                    + ", Exception: " + e.toString());
            if (str != null) {
                Log.e("PROX_RECEIPTS", "  getBigDecimalValue failed, str=" + str);
            }
            e.printStackTrace();
        }
        return value;
    }
}
