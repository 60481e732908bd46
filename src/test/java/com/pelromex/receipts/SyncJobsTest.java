/*
 * Drives SyncService and the alarm-driven paths against the backend that setUp starts. A periodic
 * alarm fills the provider's stores and inbox. Bookmark adds answer with the server's website s_id
 * and ad token. A request with nothing to send, or with no network, still reaches the caller's
 * receiver with a status code. Offline deletions log no exception. A time reminder posts a
 * notification and clears its flag. Each test acts either by sending a scheduled alarm's
 * PendingIntent or through ask, then calls host.settle before it reads the provider, the server,
 * the log or the notification manager.
 */
package com.pelromex.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.pelromex.receipts.provider.InboxModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.TagsModel;
import com.pelromex.receipts.provider.UserCouponsModel;
import com.pelromex.receipts.service.AlarmTriggeredService;
import com.pelromex.receipts.service.SyncService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    /**
     * -1 is not a status the tests expect, so it marks "no answer yet"; ask resets it, and answer,
     * before every request so a result left from an earlier request cannot satisfy an assertion.
     */
    private int answerCode = -1;
    private Bundle answer;

    @Before
    public void setUp() {
        host = new DeviceHost();
        host.startBackend();
    }

    @Test
    public void periodicSyncBringsTheServersStoresAndInboxIntoTheProvider() throws Exception {
        host.launch();
        host.signedInUser("periodic@example.com", "secret1");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The provider starts with no stores, so a positive count afterwards can only come from
        // the sync that the alarm below triggers.
        assertEquals(0, count(ReceiptsProviderDefs.STORES_URI));

        // getNextScheduledAlarm gives null when nothing is scheduled, so this line depends on
        // launching and signing in having armed an alarm; sending its PendingIntent plays the part
        // of the alarm firing.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        host.settle();

        assertTrue(count(ReceiptsProviderDefs.STORES_URI) > 0);
        assertTrue(count(ReceiptsProviderDefs.INBOX_URI) > 0);
        assertNotNull("the service armed the next alarm", shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void eachBookmarkAddReportsItsSavedWebsiteAndAdToken() throws Exception {
        int user = host.signedInUser("bookmarks@example.com", "secret1");
        // Two adds are made so the second answer has to be matched to the right one of two saved
        // websites, not just to the only one.
        ask(SyncService.ADD_BOOKMARK_INFO, bookmark(11));
        Bundle second = ask(SyncService.ADD_BOOKMARK_INFO, bookmark(12));

        JSONArray saved = new JSONArray(host.call("GET", "/api/user_websites/?user=" + user + "&token="
                + Utility.SharedPrefs.getToken(app), null).getString("websites"));
        // Picks whichever saved website carries ad token 12, so the check holds in either listing
        // order; its s_id must equal the one the second add answered with.
        JSONObject website = saved.getJSONObject(saved.getJSONObject(0).getInt("ad_token") == 12 ? 0 : 1);
        assertEquals(website.getInt("s_id"), second.getInt("s_id"));
        assertEquals(12, second.getInt("ad_token"));
    }

    @Test
    public void aWebsiteDeleteOfflineAndACouponClickSyncWithNoneLeftStillAnswer() {
        host.signedInUser("answers@example.com", "secret1");
        // No coupon clicks were queued, yet the receiver must still get STATUS_SUCCESS; answerCode
        // left at -1 would mean the service never answered.
        ask(SyncService.COUPON_CLICKS, null);
        assertEquals("nothing was left to send", SyncService.STATUS_SUCCESS, answerCode);

        // A null active network makes the device report no connection, so the website delete has
        // to answer STATUS_NO_NETWORK through the receiver.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Bundle website = new Bundle();
        website.putInt("s_id", 1);
        ask(SyncService.WEBSITE_DELETE, website);
        assertEquals(SyncService.STATUS_NO_NETWORK, answerCode);
    }

    @Test
    public void offlineDeletionsOfATagAMessageAndASavedCouponRaiseNoFaultInTheService() throws Exception {
        int user = host.signedInUser("offline@example.com", "secret1");
        // The coupon is saved on the server before the alarm-driven sync below, so USER_COUPONS
        // gets a row for firstId to read.
        host.call("POST", "/api/user_coupons/?user=" + user + "&token=" + Utility.SharedPrefs.getToken(app),
                new JSONObject().put("user", user).put("coupon_id", 702));
        host.launch();
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        host.settle();
        ContentValues tag = new ContentValues();
        tag.put("tag_id", "FOB-1");
        tag.put("tag_type_id", 1);
        // The tag is inserted only into the provider, so it has no server copy when it is deleted.
        long tagId = ContentUris.parseId(app.getContentResolver().insert(ReceiptsProviderDefs.TAG_IDS_URI, tag));

        // With the network gone first, all three markForDeleteAndSync calls run their sync
        // offline; the test only checks that SyncService logged nothing starting with "Exception".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TagsModel.getInstance().markForDeleteAndSync(app, tagId);
        InboxModel.getInstance().markForDeleteAndSync(app, firstId(ReceiptsProviderDefs.INBOX_URI));
        UserCouponsModel.getInstance().markForDeleteAndSync(app,
                ContentUris.withAppendedId(ReceiptsProviderDefs.USER_COUPONS_URI, firstId(ReceiptsProviderDefs.USER_COUPONS_URI)));
        host.settle();

        assertTrue(ShadowLog.getLogsForTag("SyncService").stream().noneMatch(log -> log.msg.startsWith("Exception")));
    }

    @Test
    public void aReceiptsTimeReminderNotifiesAndIsClearedWhenItFires() throws Exception {
        // No user is signed in here; the receipt and its reminder are written straight into the
        // provider, and the reminder's uri column holds the receipt's content Uri as text.
        ContentValues values = new ContentValues();
        values.put("rid", "r-1");
        values.put("store_name", "FreshMart");
        Uri receipt = app.getContentResolver().insert(ReceiptsProviderDefs.RECEIPTS_URI, values);
        values = new ContentValues();
        values.put("uri", receipt.toString());
        values.put("time_based_enabled", 1);
        values.put("from_when", System.currentTimeMillis());
        values.put("delay", 0);
        values.put("location_based_enabled", 0);
        app.getContentResolver().insert(ReceiptsProviderDefs.REMINDERS_URI, values);

        // The test expects this call to schedule the alarm that the next line fires.
        AlarmTriggeredService.SharedHelper.activateReminderHelper(app, receipt, true);
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        host.settle();

        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        try (Cursor reminder = app.getContentResolver().query(ReceiptsProviderDefs.REMINDERS_URI, null, null, null, null)) {
            reminder.moveToFirst();
            // After the reminder fires, the stored time_based_enabled flag must read 0;
            // getColumnIndex gives -1 for an unknown column, and getInt would then fail.
            assertEquals(0, reminder.getInt(reminder.getColumnIndex("time_based_enabled")));
        }
    }

    /**
     * Builds the query_params of one bookmark add: the ad token as a long, a fixed save_time and a
     * title made from the token, for example bookmark(12) gives the title "Offer 12".
     */
    private Bundle bookmark(long adToken) {
        Bundle bookmark = new Bundle();
        bookmark.putLong("ad_token", adToken);
        bookmark.putString("save_time", "2024-05-01 10:00:00");
        bookmark.putString("title", "Offer " + adToken);
        return bookmark;
    }

    /** Starts the service with a request and a receiver, as a screen does, and returns its answer. */
    private Bundle ask(String category, Bundle queryParams) {
        answerCode = -1;
        answer = null;
        app.startService(new Intent(app, SyncService.class).putExtra(SyncService.RESOURCE_NAME, category)
                .putExtra("query_params", queryParams)
                .putExtra(SyncService.EXTRA_STATUS_RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        answerCode = resultCode;
                        answer = resultData;
                    }
                }));
        host.settle();
        // Null when the service sent no answer, or answered with null data.
        return answer;
    }

    /**
     * The table must hold at least one row: moveToFirst's result is not checked, so on an empty
     * table getLong throws instead of returning an id.
     */
    private long firstId(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
    }

    /**
     * Counts every row of the table, with no selection.
     */
    private int count(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
