/*
 * Runs the app's two-way sync with the REST backend. Each intent names a category in its extras,
 * onHandleIntent picks one handler for it, and most handlers report a STATUS_ code and a result
 * Bundle back through an optional ResultReceiver. Inbound handlers GET a resource, pass the JSON
 * to the matching model singleton to write into the content provider, and usually record the
 * server's current_time as that category's last-update mark. Outbound handlers read provider rows
 * flagged needs_sync, or queued click and redeem rows, send each as a POST, PUT or DELETE, and
 * clear the flag or delete the row only when the server confirms. Requests go through
 * makeRestCall, which checks connectivity and the stored needs-auth flag, re-authenticates once
 * with the saved credentials on 401 or 403, and opens LoginActivity if that still fails.
 */
package com.pelromex.receipts.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.pelromex.receipts.MyBase64Encoder;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.AdsModel;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.InboxModel;
import com.pelromex.receipts.provider.LabelsModel;
import com.pelromex.receipts.provider.LoyaltyProgramsModel;
import com.pelromex.receipts.provider.LoyaltyProgressModel;
import com.pelromex.receipts.provider.Receipt;
import com.pelromex.receipts.provider.ReceiptsModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.SettingsModel;
import com.pelromex.receipts.provider.Store;
import com.pelromex.receipts.provider.StoresModel;
import com.pelromex.receipts.provider.TagTypesModel;
import com.pelromex.receipts.provider.TagsModel;
import com.pelromex.receipts.provider.User;
import com.pelromex.receipts.provider.UserCouponsModel;
import com.pelromex.receipts.ui.LoginActivity;
import com.pelromex.util.ShareMessagesJSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService  extends PriorityIntentService {

    /**
     * Each string is compared with the RESOURCE_NAME extra in onHandleIntent to choose a handler.
     * Many are also used verbatim as the REST path segment: REGISTER, AUTH, RECEIPTS, STORES,
     * INBOX, TAGS, TAG_TYPES, USER_COUPONS, PASSWORD_RESET, EXPENSE_REPORTS, URL_SCANS and
     * SHARE_MESSAGES. Changing one of those values changes both the intent contract and the URL.
     * USER_SETTINGS differs: its value is "user_status", while its handler calls the
     * "user_settings" path directly.
     */
    public static final String REGISTER = "register";
    public static final String REGISTER_FROM_TRIAL = "register_from_trial";
    public static final String LOGIN = "login";
    public static final String CHANGE_PASSWORD = "change_password";
    public static final String PAIR_TAG = "pair_tag";
    public static final String AUTH = "auth";
    public static final String RECEIPTS = "receipts";
    public static final String RECEIPT_RID = "receipt_rid";
    public static final String STORES = "stores";
    public static final String STORE_ID = "store_id";
    public static final String STORE_MATCH = "store_match";
    public static final String USER_SETTINGS = "user_status";
    public static final String LOYALTY_PROGRAMS = "loyalty_programs";
    public static final String LOYALTY_PROGRESS = "loyalty_progress";
    public static final String LOYALTY_PROGRESS_USER_ID = "loyalty_progress_user_id";
    public static final String LOYALTY_REDEEMS = "loyalty_redeems";
    public static final String USER_COUPONS = "user_coupons";
    public static final String LOYALTY_STAMPS = "loyalty_stamps";
    public static final String WEBSITES_INFO = "websites_info";
    public static final String ADD_BOOKMARK_INFO = "book_marks_info";
    public static final String WEBSITE_DELETE = "website_delete";
    public static final String SHARE_MESSAGES = "share_messages";
    public static final String INBOX = "inbox";
    public static final String AD_CLICKS = "ad_clicks";
    public static final String COUPON_CLICKS = "coupon_clicks";
	public static final String LABELS = "labels";
    public static final String REQUEST_AD = "requestAd";
	public static final String PASSWORD_RESET = "password_reset";
	public static final String EXPENSE_REPORTS = "expense_reports";
    public static final String TAG_TYPES = "tag_types";
    public static final String TAGS = "tags";
    public static final String URL_SCANS = "url_scans";

    /**
     * Values of the provider's needs_sync column. The bulk outbound queries select rows whose
     * needs_sync equals SYNC_ADD through the INCLUDING_DELETED URIs, so rows also flagged
     * is_deleted are picked up and sent as deletions.
     */
    public final static int SYNC_NONE = 0;
    public final static int SYNC_ADD = 1;
    public final static int SYNC_UPDATE = 2;
    public final static int SYNC_DELETE = 3;

    public enum SyncResultCode {
        Success,
        WaitingForUserLogin,
        NoNetwork,
        RestFailure,
        Exception
    }
    /**
     * Result codes passed to ResultReceiver.send and stored under "result_code". SyncResult
     * derives SUCCESS, HTTP_ERROR or REST_FAILURE from a RestClient response. NO_NETWORK and
     * IGNORED_USER_NEEDS_TO_LOGIN come from the gates in makeRestCall. EXCEPTION is returned when
     * a JSON payload cannot be built. Handlers may downgrade a 2xx result to REST_FAILURE when the
     * body's success field is not "1".
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_NO_NETWORK = 2;
    public static final int STATUS_REST_FAILURE = 3;
    public static final int STATUS_HTTP_ERROR = 4;
    public static final int STATUS_EXCEPTION = 5;
    public static final int STATUS_IGNORED_USER_NEEDS_TO_LOGIN = 6;

	/**
	 * Keys read from the intent extras. EXTRA_STATUS_RECEIVER holds the optional ResultReceiver,
	 * RESOURCE_NAME holds the category, and EXTRA_DIRECTION_OUTBOUND chooses push over pull for
	 * categories that support both. EXTRA_ID is shared by several categories but read with
	 * different types: int for STORE_ID, String for RECEIPT_RID, and long for tags, inbox and
	 * loyalty progress. The sender must store it with the type the category expects, or the Bundle
	 * getter yields its default.
	 */
	public static final String EXTRA_STATUS_RECEIVER = "com.pelromex.receipts.extra.STATUS_RECEIVER";
	public static final String RESOURCE_NAME = "category";
    public static final String EXTRA_DIRECTION_OUTBOUND = "outbound";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_REGISTER_BEGIN_TRIAL = "begin_trial";
    public static final String EXTRA_TRIAL_USER_SIGN_UP = "trial_user_signup";
    public static final String EXTRA_STORE_NAME = "store_name";

    private static final String TAG = SyncService.class.getSimpleName();

    public SyncService() {
        super(TAG);
    }
    /**
     * Handles one intent. The receiver is optional; without it, handlers still run and their
     * results only change local state. One bundleOut is created per intent and filled by the
     * chosen handler before it is sent. Any exception thrown here or by a handler is caught at the
     * bottom and only logged, and in that case nothing is sent to the receiver.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
            Context context = getApplicationContext();

            Bundle extras = intent.getExtras();
            if (extras == null) {
                Log.e(TAG, "null extras received");
            } else {
                String category = extras.getString(RESOURCE_NAME);
                if (category == null) {
                    Log.e(TAG, "missing category field in extras");
                } else {
                    // The sender may omit queryParams, leaving it null. Handlers that read fields
                    // from it directly, such as website delete and bookmark add, then throw, which
                    // ends in the catch at the bottom. syncStoreFromServerByMatch creates a bundle
                    // when it is null.
                    Bundle queryParams = extras.getBundle("query_params");

                    Log.d("PROX_SYNC", "onHandleIntent, category=" + category + " outbound=" + extras.getBoolean(EXTRA_DIRECTION_OUTBOUND));

                    //
                    // REGISTER
                    //
                    Bundle bundleOut = new Bundle();
                    // Only the first matching branch runs, and an unmatched category falls through
                    // to the log at the end. Branches that report send the handler's status code
                    // together with the shared bundleOut.
                    if (category.equals(REGISTER)) {
                        int resultCode = registerUser(context, extras, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    } else
					//
                    // AUTHENTICATE
					//
                    if (category.equals(AUTH)) {
                        // AUTH and LOGIN both call authUser with the email and password extras;
                        // only LOGIN goes on to refresh the local tag tables.
                        int resultCode = authUser(context, extras, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    } else
                    //
                    // CHANGE_PASSWORD
                    //
                    if (category.equals(CHANGE_PASSWORD)) {
                        int resultCode = changePassword(context, extras, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    } else
					//
                    // PASSWORD_RESET
					//
                    if (category.equals(PASSWORD_RESET)) {
                        int resultCode = resetPassword(context, extras, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    } else
                    //
                    // LOGIN
                    //
                    if (category.equals(LOGIN)) {
                        // After a successful login, the local tag types and tag ids are wiped and
                        // reloaded from the server, types first, so the tables reflect the account
                        // just signed in. Failures in this refresh are caught here so the receiver
                        // still gets the login result.
                        int resultCode = authUser(context, extras, bundleOut);
                        if (resultCode == STATUS_SUCCESS) {
                            try {
                                context.getContentResolver().delete(ReceiptsProviderDefs.TAG_TYPES_URI, null, null);
                                syncTagTypesFromServer(context);
                                context.getContentResolver().delete(ReceiptsProviderDefs.TAG_IDS_URI, null, null);
                                syncTagsFromServer(context);
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    } else
					//
                    // PAIR_TAG
					//
                    if (category.equals(PAIR_TAG)) {
                        int resultCode = pairTag(context, extras, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    } else
                    //
                    // USER_SETTINGS
                    //
                    if (category.equals(USER_SETTINGS)) {
                        // User settings, stores, user coupons, loyalty redeems, ads, ad clicks,
                        // labels, tag types and the outbound receipt, inbox and tag pushes send
                        // nothing to the receiver. Their effect is only on shared preferences and
                        // the provider.
                        syncUserSettingFromServer(context);
                    } else
                    //
                    // STORES
                    //
                    if (category.equals(STORES)) {
                        syncStoresFromServer(context, queryParams);
                    } else
                    //
                    // STORE_ID
                    //
                    if (category.equals(STORE_ID)) {
                        // EXTRA_ID is read as an int here. A missing key gives 0, which requests
                        // stores/0.
                        int id = extras.getInt(EXTRA_ID);
                        int resultCode = syncStoreFromServer(context, id, queryParams, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    } else
                    //
                    // STORE_MATCH
                    //
                    if (category.equals(STORE_MATCH)) {
                        // A null or empty store name makes the handler return -1 without a
                        // request, and that -1 is what the receiver gets.
                        String storeName = extras.getString(EXTRA_STORE_NAME);
                        int resultCode = syncStoreFromServerByMatch(context, storeName, queryParams, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    } else
                    //
                    // RECEIPT
                    //
                    if (category.equals(RECEIPTS)) {
                        // Outbound receipt sync takes the receipt URI from the intent's data. A
                        // URI with a second path segment syncs one receipt on a separate thread;
                        // otherwise every pending receipt is pushed. Neither path reports to the
                        // receiver.
                        if (extras.getBoolean(EXTRA_DIRECTION_OUTBOUND)) {
                            Uri data = intent.getData();
                            syncReceiptsToServer(context, data, extras);
                        } else {
                            // An inbound pull reports the status of the GET itself. A body without
                            // a receipts array still reports success, because the JSONException is
                            // caught inside the handler.
                            SyncResult syncResult = syncReceiptsFromServer(context, queryParams);
                            if (receiver != null) {
                                receiver.send(syncResult.mSyncResultCode, bundleOut);
                            }
                        }
                    } else
                    //
                    // RECEIPT_RID
                    //
                    if (category.equals(RECEIPT_RID)) {
                        String rid = extras.getString(EXTRA_ID);
                        int resultCode = syncReceiptFromServer(context, rid, queryParams, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    } else
                    //
                    // INBOX
                    //
                    if (category.equals(INBOX)) {
                        // Outbound inbox sync uses EXTRA_ID as a long: a non-zero value pushes
                        // that one message, and 0 pushes all pending messages.
                        if (extras.getBoolean(EXTRA_DIRECTION_OUTBOUND)) {
                            syncInboxMessagesToServer(context, extras);
                        } else {
                            SyncResult syncResult = syncInboxMessagesFromServer(context, queryParams);
                            if (receiver != null) {
                                receiver.send(syncResult.mSyncResultCode, bundleOut);
                            }
                        }
                    } else
					//
                    // USER_COUPONS
					//
                    if (category.equals(USER_COUPONS)) {
                        // The outbound coupon push needs the coupon row URI as intent data. Its
                        // SyncResult is dropped here.
                        if (extras.getBoolean(EXTRA_DIRECTION_OUTBOUND)) {
                            Uri data = intent.getData();
                            syncUserCouponToServer(context, data, extras);
                        } else {
                            syncUserCouponsFromServer(context, queryParams);
                        }
                    } else
                    //
                    // LOYALTY_PROGRAMS
                    //
                    if (category.equals(LOYALTY_PROGRAMS)) {
                        // The intent data is passed through to syncLoyaltyProgramsFromServer,
                        // whose GET does not use it.
                        Uri data = intent.getData();
                        SyncResult result = syncLoyaltyProgramsFromServer(context, data, queryParams);
                        if (receiver != null) {
                            receiver.send(result.mSyncResultCode, bundleOut);
                        }
                    } else
                    //
                    // LOYALTY_PROGRESS
                    //
                    if (category.equals(LOYALTY_PROGRESS)) {
                        // The last-update time for loyalty progress is set here rather than in
                        // syncLoyaltyProgressFromServer, from the response's current_time. If that
                        // field is absent, getLong throws, the outer catch logs it, and the
                        // receiver below is not notified.
                        SyncResult result = syncLoyaltyProgressFromServer(context, queryParams);
                        if (result.gotData()) {
                            JSONObject jsonObj = result.getJson();
                            Utility.SharedPrefs.setLastUpdate(context,
                                    LoyaltyProgressModel.getInstance().getCategory(),
                                    jsonObj.getLong("current_time"));
                        }
                        if (receiver != null) {
                            receiver.send(result.mSyncResultCode, bundleOut); }
                    } else
                    //
                    // LOYALTY_PROGRESS_USER_ID
                    //
                    if (category.equals(LOYALTY_PROGRESS_USER_ID)) {
                        // EXTRA_ID is read as a long loyalty id and becomes the path segment
                        // user_loyalty/<id>.
                        long loyaltyId = extras.getLong(EXTRA_ID);
                        int resultCode = syncLoyaltyProgressForUserFromServer(context, loyaltyId, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    } else
                    //
                    // LOYALTY_REDEEMS
                    //
                    if (category.equals(LOYALTY_REDEEMS)) {
                        // Redeems are pushed from a local queue table and reported to nobody; rows
                        // that fail stay queued.
                        syncLoyaltyRedeemsToServer(context);
                    } else
                    if (category.equals(REQUEST_AD)) {
						//
                        // REQUEST_AD
						//
                        requestAd(context, queryParams);
                    }
                    else
                    if (category.equals(AD_CLICKS)) {
						//
                        // AD_CLICKS
						//
                        syncAdClicksToServer(context, extras);
                    }
                    else
                    if (category.equals(COUPON_CLICKS)) {
						//
                        // COUPON_CLICKS
						//
                        SyncResult result = syncCouponClicksToServer(context, bundleOut);
                        // The coupon click result is the result of the last queued click, or
                        // success when the queue is empty.
                        if (receiver != null) {
                            receiver.send(result.mSyncResultCode, bundleOut);
                        }
                    }
                    else
					if (category.equals(LABELS)) {
						//
                        // LABELS
						//
                        syncLabelsToServer(context, extras);
                    }
					else
					//
                    // URL_SCANS
					//
                    if (category.equals(URL_SCANS)) {
                        // URL scans and expense reports build their POST bodies from string extras
                        // and report only whether the server accepted them.
                        int resultCode = recordUrlScan(context, extras, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    }
					else
					//
                    // EXPENSE_REPORTS
					//
                    if (category.equals(EXPENSE_REPORTS)) {
                        int resultCode = requestExpenseReport(context, extras, bundleOut);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    }
                    //
                    // TAG_TYPES
                    //
                    else
                    if (category.equals(TAG_TYPES)) {
                        // Tag types are fully replaced in this branch: local rows are deleted
                        // before the fetch, so if the request fails the table stays empty until
                        // the next successful sync.
                        context.getContentResolver().delete(ReceiptsProviderDefs.TAG_TYPES_URI, null, null);
                        syncTagTypesFromServer(context);
                    }
                    //
                    // TAG Ids
                    //
                    else
                    if (category.equals(TAGS)) {
                        // An outbound tag push only sends deletions. An inbound tag pull first
                        // deletes every local tag id, so a failed GET leaves the table empty.
                        if (extras.getBoolean(EXTRA_DIRECTION_OUTBOUND)) {
                            syncTagsToServer(context, extras);
                        } else {
                            // The delete must come before the pull, because syncTagsFromServer
                            // only adds rows and would otherwise keep stale ones next to the new
                            // ones.
                            context.getContentResolver().delete(ReceiptsProviderDefs.TAG_IDS_URI, null, null);
                            SyncResult syncResult = syncTagsFromServer(context);
                            if (receiver != null) {
                                receiver.send(syncResult.mSyncResultCode, bundleOut);
                            }
                        }
                    }
					//
                    // Website Bookmarks, Website Info, Share Message
					//
                    else
                    if (category.equals(WEBSITES_INFO)){
                        // The website branches return status and payload only through bundleOut.
                        // None of them write to the local provider.
                        int resultCode = getWebsiteInfo(context, bundleOut, queryParams);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    }
					else
                    if (category.equals(ADD_BOOKMARK_INFO)){
                        int resultCode = addBookmarkInfo(context, bundleOut, queryParams);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    }
					else
                    if (category.equals(SHARE_MESSAGES)){
                        int resultCode = shareMessages(context, bundleOut, queryParams);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    }
					else
                    if (category.equals(WEBSITE_DELETE)){
                        int resultCode = deleteWebsite(context, bundleOut, queryParams);
                        if (receiver != null) {
                            receiver.send(resultCode, bundleOut);
                        }
                    }
                    else {
                        // Unknown categories are logged and produce no receiver call, so a caller
                        // waiting on a result gets nothing.
                        Log.e(TAG, "unknown category field in extras: " + category);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in SyncService handle intent");
            e.printStackTrace();
        }
    }

    /**
     * Deletes one saved website on the server, using the int s_id from queryParams. allowRetry is
     * false, so the call is made even while the user needs to log in, and a 401 or 403 is not
     * retried. The status message is added only for a 204 response, while the returned code counts
     * any 2xx as success. No local row is touched here.
     */
    private int deleteWebsite(Context context, Bundle bundleOut, Bundle queryParams) {
        String method = "user_websites" + "/" + queryParams.getInt("s_id") + '/';
        RequestParams requestParams = new RequestParams(RestClient.MethodType.DELETE,method,null,null);
        requestParams.addAuthParams = true;
        requestParams.allowRetry = false;
        SyncResult syncResult = makeRestCall(context, requestParams);

        if(syncResult.mCommandResult != null && syncResult.mCommandResult.mHttpErrorCode == 204){
            bundleOut.putString("status_message","Website Deleted.");
        }
        return syncResult.mSyncResultCode;
    }

    /**
     * Builds the URL as base + method + "/", where base is the default API URL from SettingsModel
     * unless requestParams.apiUrl overrides it. For example, method "receipts/abc" gives the base
     * followed by "receipts/abc/". Utility.constructUrl then receives the query bundle and the
     * addAuthParams flag. A null RestClient result is logged and becomes a SyncResult with
     * STATUS_REST_FAILURE and no command result.
     */
    private SyncResult makeRestCallHelper(Context context, RequestParams requestParams) {

        String urlBase;
        if (requestParams.apiUrl == null) {
            urlBase = SettingsModel.getApiURL(context) + requestParams.method + "/";
        } else {
            urlBase = requestParams.apiUrl + requestParams.method + "/";
        }
        String url = Utility.constructUrl(context, urlBase, requestParams.queryParams, requestParams.addAuthParams);

        RestClient.CommandResult jsonResult = RestClient.executeCommand(url, requestParams.methodType, requestParams.jsonPayload);
        if (jsonResult == null) {
            Log.w(TAG, "failed to create a JSONObject from: " + requestParams.method);
        }

        return new SyncResult(jsonResult);
    }

    /**
     * Static GET that other classes can call without a service instance. Unlike makeRestCall, it
     * skips the network and login checks, never re-authenticates, and does not append a trailing
     * slash to the method.
     */
    public static SyncResult httpGet(Context context, String method, Bundle queryParams, boolean addAuthParams) {

        String urlBase = SettingsModel.getApiURL(context) + method;
        String url = Utility.constructUrl(context, urlBase, queryParams, addAuthParams);
        RestClient.CommandResult jsonResult = RestClient.executeCommand(url, RestClient.MethodType.GET, null);

        return new SyncResult(jsonResult);
    }

    /**
     * Central gate for the service's requests, apart from httpGet. First, with no connectivity it
     * returns STATUS_NO_NETWORK without calling. Next, if the stored needs-auth flag is set and
     * the request allows retry, it returns STATUS_IGNORED_USER_NEEDS_TO_LOGIN. Requests with
     * allowRetry false, such as auth, register, reset and click reporting, skip that gate, which
     * is what lets authUser run while the flag is set. After the call, a 401 or 403 on a retryable
     * request triggers one re-authentication and one repeat.
     */
    private SyncResult makeRestCall(Context context, RequestParams requestParams) {

        SyncResult syncResult;

        if (!isNetworkAvailable(context)) {
            Log.w(TAG, "Network unavailable. Will not attempt to make REST call");
            syncResult = new SyncResult(STATUS_NO_NETWORK);
        } else if (User.needsAuth(context) && requestParams.allowRetry) {
            syncResult = new SyncResult(STATUS_IGNORED_USER_NEEDS_TO_LOGIN);
        } else {
            syncResult = makeRestCallHelper(context, requestParams);
            RestClient.CommandResult commandResult = syncResult.mCommandResult;
            // testForceAuth is a local switch. Set to true, it sends every request that reaches
            // this point through the re-authentication path regardless of its status.
            boolean testForceAuth = false;

            if (testForceAuth || (requestParams.allowRetry && (commandResult.mHttpErrorCode == 401 || commandResult
                    .mHttpErrorCode == 403))) {
                // Re-authentication uses the email and password saved by an earlier successful
                // authUser or registerUser. authUser sets allowRetry false on its own request, so
                // it cannot recurse back into this branch. Its result is ignored, and success is
                // judged only by the repeated request.
                String email = User.getEmail(context);
                String password = User.getPassword(context);
                authUser(context, email, password);

                // Try the request again using the previous context, and new authentication
                // token if the authUser was successful (otherwise it might fail again)
                syncResult = makeRestCallHelper(context, requestParams);
                commandResult = syncResult.mCommandResult;

                // A second 401 or 403 means the saved credentials no longer work. The needs-auth
                // flag is set, which blocks later retryable calls at the gate above, and
                // LoginActivity is started. FLAG_ACTIVITY_NEW_TASK is required because the
                // activity is launched from a service rather than from an activity.
                if (commandResult.mHttpErrorCode == 401 || commandResult.mHttpErrorCode == 403) {
                    User.setNeedsAuth(context, true);

                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(loginIntent);

                    syncResult = new SyncResult(commandResult);
                } else {
                    // Any other outcome of the repeated request clears the needs-auth flag,
                    // including a non-auth error such as a 500.
                    User.setNeedsAuth(context, false);
                }
            }
        }

        return syncResult;
    }

    //
    // A GET http method, with appropriate retries
    //
    private SyncResult executeGet(Context context, String method, Bundle queryParams) {
        RequestParams requestParams = new RequestParams(RestClient.MethodType.GET, method, queryParams, null);
        return makeRestCall(context, requestParams);
    }

    //
    // A PUT http method, with appropriate retries

    private SyncResult executePut(Context context, String method, boolean addAuthParams, JSONObject jsonObject) {
        RequestParams requestParams;
        requestParams = new RequestParams(RestClient.MethodType.PUT, method, null, jsonObject);
        requestParams.addAuthParams = addAuthParams;
        return makeRestCall(context, requestParams);
    }


    //
    // A POST http method, with appropriate retries

    private SyncResult executePost(Context context, String method, boolean addAuthParams, JSONObject jsonObject) {
        RequestParams requestParams;
        requestParams = new RequestParams(RestClient.MethodType.POST, method, null, jsonObject);
        requestParams.addAuthParams = addAuthParams;
        return makeRestCall(context, requestParams);
    }

    //
    // A DELETE http method, with appropriate retries

    private SyncResult executeDelete(Context context, String method) {
        return makeRestCall(context, new RequestParams(RestClient.MethodType.DELETE, method, null, null));
    }

    /**
     * Reads the trial flags and the credentials from the extras and delegates to the six-argument
     * registerUser. On failure with a response body, it copies the server's "error" text and the
     * status code into bundleOut. On success, it deletes every local tag id row so none from a
     * previous account remain.
     */
    private int registerUser(Context context, Bundle extras, Bundle bundleOut) {
        boolean beginTrial = extras.getBoolean(EXTRA_REGISTER_BEGIN_TRIAL, false);
        boolean trialUserSignUp = extras.getBoolean(EXTRA_TRIAL_USER_SIGN_UP, false);
        SyncResult syncResult = registerUser(context, beginTrial, trialUserSignUp, extras.getString("email"), extras.getString("password"), extras.getString("tag_id"));
        bundleOut.putSerializable("result_code", syncResult.mSyncResultCode);

        if (syncResult.mSyncResultCode != STATUS_SUCCESS) {
            if (syncResult.gotData()) {
                JSONObject jsonObj = syncResult.getJson();
                bundleOut.putString("server_error_msg", jsonObj.optString("error"));
                bundleOut.putInt("server_error_code", syncResult.mSyncResultCode);
            }
        } else {
            context.getContentResolver().delete(ReceiptsProviderDefs.TAG_IDS_URI, null, null);
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * Builds the registration body. A trial account sends only "trial": 1, and a full account
     * sends email, password and, when given, tag_id. When trialUserSignup is set, the stored trial
     * key and current user id are added, and the request becomes a PUT on the same path instead of
     * a POST. Both flags may be set together, giving "trial": 1 plus the trial key and user. Auth
     * parameters are off and retry is off, so the call proceeds even when login is required.
     * Returns null if the JSON body cannot be built.
     */
    public SyncResult registerUser(Context context, boolean isTrialUser, boolean trialUserSignup, String email, String password, String tagId) {

        RequestParams requestParams;

        JSONObject jsonParams = new JSONObject();
        try {
            if (isTrialUser) {
                jsonParams.put("trial", 1);
            } else {
                jsonParams.put("email", email);
                jsonParams.put("password", password);

                if (tagId != null) {
                    jsonParams.put("tag_id", tagId);
                }
            }
            if (trialUserSignup) {
                jsonParams.put("trial_key", Utility.SharedPrefs.getTrialKey(context));
                jsonParams.put("user", User.getUserId(context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (trialUserSignup) {
            requestParams = new RequestParams(RestClient.MethodType.PUT, REGISTER, null, jsonParams);
        } else {
            requestParams = new RequestParams(RestClient.MethodType.POST, REGISTER, null, jsonParams);
        }
        requestParams.addAuthParams = false;
        requestParams.allowRetry = false;

        SyncResult syncResult = makeRestCall(context, requestParams);

        // On succesful registration, save the user information
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                // A body whose success is not "1" is downgraded to STATUS_REST_FAILURE, even on a
                // 2xx response. A missing success, user or token field throws JSONException, which
                // is only printed; the HTTP-derived code stays and no user info is saved.
                String successVal = jsonObj.getString("success");
                if (successVal != null && successVal.equals("1")) {
                    int userId = jsonObj.getInt("user");
                    String token = jsonObj.getString("token");
                    // Stores the returned user id and token with the email and password that were
                    // passed in; for a trial registration these are whatever the caller supplied.
                    // A trial registration also stores the server's trial key and stamps the
                    // signup reminder time with the current clock. A full registration clears any
                    // trial key.
                    User.saveUserInfo(context, email, password, userId, token, false);
                    if (isTrialUser) {
                        String trialKey = jsonObj.getString("trial_key");
                        Utility.SharedPrefs.setTrialKey(context, trialKey);
                        Utility.SharedPrefs.setLastSignupReminderTime(this, System.currentTimeMillis());
                    } else {
                        // Otherwise clear any trial key info
                        Utility.SharedPrefs.setTrialKey(context, null);
                    }
                } else {
                    syncResult.mSyncResultCode = STATUS_REST_FAILURE;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult;
    }

    /**
     * Bundle wrapper around authUser. bundleOut always gets result_code, and gets the server's
     * error text and code only on failure with a body. gotData does not look at the HTTP status,
     * so an error response that carries a body from RestClient also lands in the error branch with
     * its message.
     */
    private int authUser(Context context, Bundle extras, Bundle bundleOut) {
        SyncResult syncResult = authUser(context, extras.getString("email"), extras.getString("password"));
        bundleOut.putSerializable("result_code", syncResult.mSyncResultCode);

        if (syncResult.mSyncResultCode != STATUS_SUCCESS) {
            if (syncResult.gotData()) {
                JSONObject jsonObj = syncResult.getJson();
                bundleOut.putString("server_error_msg", jsonObj.optString("error"));
                bundleOut.putInt("server_error_code", syncResult.mSyncResultCode);
            }
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * In trial mode, the body carries the stored user id and trial key instead of the email and
     * password passed in. On success, the returned token and user id are saved with the passed
     * email and password, which makeRestCall later reads back to re-authenticate. Returns null
     * only when the JSON body cannot be built.
     */
    public SyncResult authUser(Context context, String email, String password) {
        SyncResult syncResult = null;
        JSONObject jsonParams = new JSONObject();
        try {
            if (Utility.SharedPrefs.isTrialMode(context)) {
                jsonParams.put("user", User.getUserId(context));
                jsonParams.put("trial_key", Utility.SharedPrefs.getTrialKey(context));
            } else {
                jsonParams.put("email", email);
                jsonParams.put("password", password);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return syncResult;
        }
        RequestParams requestParams = new RequestParams(RestClient.MethodType.POST, AUTH, null, jsonParams);
        requestParams.addAuthParams = false;
        requestParams.allowRetry = false;
        syncResult = makeRestCall(context, requestParams);

        // On succesful login, save the user and password
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                String successVal = jsonObj.getString("success");
                if (successVal != null && successVal.equals("1")) {
                    int userId = jsonObj.getInt("user");
                    String token = jsonObj.getString("token");
                    User.saveUserInfo(context, email, password, userId, token, false);
                } else {
                    syncResult.mSyncResultCode = STATUS_REST_FAILURE;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult;
    }

    /**
     * GETs user_websites with the caller's query bundle. The websites field is re-parsed as a
     * JSONArray and returned as a string under websites_data. If the field is missing, getString
     * throws, and the catch leaves the bundle without it while the code stays HTTP-derived.
     */
    public int getWebsiteInfo(Context context, Bundle bundleOut, Bundle queryParams) {
        RequestParams requestParams = new RequestParams(RestClient.MethodType.GET, "user_websites", queryParams, null);
        requestParams.apiUrl = SettingsModel.getApiURL(context);
        SyncResult syncResult = makeRestCall(context, requestParams);
        bundleOut.putSerializable("result_code", syncResult.mSyncResultCode);

        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                if (jsonObj != null) {
                    if (jsonObj.getString("websites") != null) {
                        JSONArray jsonArray = new JSONArray(jsonObj.getString("websites"));
                        bundleOut.putString("websites_data", jsonArray.toString());
                    } else {
                        syncResult.mSyncResultCode = STATUS_REST_FAILURE;
                        bundleOut.putString("server_error_msg", jsonObj.optString("error"));
                        bundleOut.putInt("server_error_code", syncResult.mSyncResultCode);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * Fetches the share texts and stores them through ShareMessagesJSONUtil, filling each local
     * message key and its threshold key from one server field ending in _twt. The reads use
     * getString, so the first missing field throws, the catch accepts any exception, and the
     * remaining entries are not saved. queryParams is not read.
     */
    public int shareMessages(Context context, Bundle bundleOut, Bundle queryParams) {
        RequestParams requestParams = new RequestParams(RestClient.MethodType.GET, SHARE_MESSAGES, null, null);
        requestParams.apiUrl = SettingsModel.getApiURL(context);
        SyncResult syncResult = makeRestCall(context, requestParams);
        bundleOut.putSerializable("result_code", syncResult.mSyncResultCode);

        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                if (jsonObj != null) {
                    ShareMessagesJSONUtil.saveSharedMessage("share_url_email", context, jsonObj.getString("share_url_twt"));
                    ShareMessagesJSONUtil.saveThresholdvalue(context, "share_url_email_threshold", jsonObj.getString("share_url_twt"));
                    ShareMessagesJSONUtil.saveSharedMessage("expense_report", context, jsonObj.getString("expense_report_twt"));
                    ShareMessagesJSONUtil.saveThresholdvalue(context, "expense_report_threshold", jsonObj.getString("expense_report_twt"));
                    ShareMessagesJSONUtil.saveSharedMessage("share_url", context, jsonObj.getString("share_url_twt"));
                    ShareMessagesJSONUtil.saveThresholdvalue(context, "share_url_threshold", jsonObj.getString("share_url_twt"));
                    ShareMessagesJSONUtil.saveSharedMessage("share_coupon_email", context, jsonObj.getString("share_coupon_twt"));
                    ShareMessagesJSONUtil.saveThresholdvalue(context, "share_coupon_email_threshold", jsonObj.getString("share_coupon_twt"));
                    ShareMessagesJSONUtil.saveSharedMessage("share_coupon", context, jsonObj.getString("share_coupon_twt"));
                    ShareMessagesJSONUtil.saveThresholdvalue(context, "share_coupon_threshold", jsonObj.getString("share_coupon_twt"));
                    ShareMessagesJSONUtil.saveSharedMessage("spending_report", context, jsonObj.getString("spending_report_twt"));
                    ShareMessagesJSONUtil.saveThresholdvalue(context, "spending_report_threshold", jsonObj.getString("spending_report_twt"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * Posts a saved website with the ad token, save time and title from queryParams, plus the
     * current user id. ad_token must be stored in the bundle as a long: the cast throws
     * ClassCastException otherwise, which escapes the JSON catch and ends in onHandleIntent's
     * catch. When a body comes back, the success flag, the new server id s_id and the ad token are
     * returned in bundleOut.
     */
    public int addBookmarkInfo(Context context, Bundle bundleOut, Bundle queryParams) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("ad_token", (Long) queryParams.get("ad_token"));
            jsonParams.put("save_date", queryParams.get("save_time"));
            jsonParams.put("title", queryParams.get("title"));
            jsonParams.put("user", User.getUserId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams requestParams = new RequestParams(RestClient.MethodType.POST, "user_websites", null, jsonParams);
        requestParams.apiUrl = SettingsModel.getApiURL(context);

        SyncResult syncResult = makeRestCall(context, requestParams);
        bundleOut.putSerializable("result_code", syncResult.mSyncResultCode);

        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                if(jsonObj != null){
                    // A missing success field throws JSONException and leaves bundleOut without
                    // these keys. ad_token is read back from the request body through optInt,
                    // which narrows the long to an int.
                    int success = Integer.parseInt(jsonObj.getString("success"));
                    bundleOut.putInt("success", success);
                    bundleOut.putInt("ad_token", jsonParams.optInt("ad_token"));
                    bundleOut.putInt("s_id", jsonObj.optInt("s_id"));
                    bundleOut.putString("status_message","Website Added.");

                } else {
                    syncResult.mSyncResultCode = STATUS_REST_FAILURE;
                    bundleOut.putString("server_error_msg", jsonObj.optString("error"));
                    bundleOut.putInt("server_error_code", syncResult.mSyncResultCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * PUTs the current and new password under default params, so the auth flag is on and an
     * expired token is re-authenticated once before the call fails. On success, the new password
     * and the returned token replace the stored ones, which keeps later re-authentication in
     * makeRestCall working. result_code is written before the body is examined, so a downgrade to
     * STATUS_REST_FAILURE shows only in the return value and in server_error_code.
     */
    public int changePassword(Context context, Bundle extras, Bundle bundleOut) {
        RequestParams requestParams;

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("password", extras.getString("current_password"));
            jsonParams.put("new_password", extras.getString("new_password"));
        } catch (JSONException e) {
            e.printStackTrace();
            return STATUS_EXCEPTION;
        }


        requestParams = new RequestParams(RestClient.MethodType.PUT, "password", null, jsonParams);

        SyncResult syncResult = makeRestCall(context, requestParams);
        bundleOut.putSerializable("result_code", syncResult.mSyncResultCode);

        // On a successful change, store the new password and token
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                String successVal = jsonObj.getString("success");
                if (successVal != null && successVal.equals("1")) {
                    String token = jsonObj.getString("token");
                    User.updatePassword(context, extras.getString("new_password"), token);
                } else {
                    syncResult.mSyncResultCode = STATUS_REST_FAILURE;
                    bundleOut.putString("server_error_msg", jsonObj.optString("error"));
                    bundleOut.putInt("server_error_code", syncResult.mSyncResultCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * Requests a reset for the given email with retry off, so it runs even while login is
     * required. On success, the needs-auth flag is set, and every retryable request is then
     * refused with STATUS_IGNORED_USER_NEEDS_TO_LOGIN until the flag is cleared.
     */
    public int resetPassword(Context context, Bundle extras, Bundle bundleOut) {
        RequestParams requestParams;

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("email", extras.getString("email"));
        } catch (JSONException e) {
            e.printStackTrace();
            return STATUS_EXCEPTION;
        }


        requestParams = new RequestParams(RestClient.MethodType.PUT, PASSWORD_RESET, null, jsonParams);
        requestParams.allowRetry = false;

        SyncResult syncResult = makeRestCall(context, requestParams);
        bundleOut.putSerializable("result_code", syncResult.mSyncResultCode);

        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                String successVal = jsonObj.getString("success");
                if (successVal != null && successVal.equals("1")) {
                    User.setNeedsAuth(context, true);
                } else {
                    syncResult.mSyncResultCode = STATUS_REST_FAILURE;
                    bundleOut.putString("server_error_msg", jsonObj.optString("error"));
                    bundleOut.putInt("server_error_code", syncResult.mSyncResultCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * bundleOut gets pair=true in every reply, including the early STATUS_EXCEPTION return. The
     * body carries the user id, the tag_id string and tag_type_id, which is 0 when absent from the
     * extras. A local row is inserted only when the server answers success "1", so a failed
     * pairing leaves no local tag.
     */
    public int pairTag(Context context, Bundle extras, Bundle bundleOut) {
        RequestParams requestParams;

        bundleOut.putBoolean("pair", true);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user", User.getUserId(context));
            jsonParams.put("tag_id", extras.getString("tag_id"));
            jsonParams.put("tag_type_id", extras.getLong("tag_type_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            return STATUS_EXCEPTION;
        }

        requestParams = new RequestParams(RestClient.MethodType.POST, TAGS, null, jsonParams);

        SyncResult syncResult = makeRestCall(context, requestParams);
        bundleOut.putSerializable("result_code", syncResult.mSyncResultCode);

        // On successful pairing, save the tag locally
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                String successVal = jsonObj.getString("success");
                if (successVal != null && successVal.equals("1")) {
                    savePairedTag(context, extras.getString("tag_id"), extras.getLong("tag_type_id"));
                } else {
                    syncResult.mSyncResultCode = STATUS_REST_FAILURE;
                    bundleOut.putString("server_error_msg", jsonObj.optString("error"));
                    bundleOut.putInt("server_error_code", syncResult.mSyncResultCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * Inserts one tag id row through the content resolver, using the same tag id and type id that
     * were sent to the server.
     */
    private void savePairedTag(Context context, String tagId, Long tagTypeId) {
        ContentValues values = new ContentValues();
        values.put("tag_id", tagId);
        values.put("tag_type_id", tagTypeId);
        context.getContentResolver().insert(ReceiptsProviderDefs.TAG_IDS_URI, values);
    }

    /**
     * GETs receipts with the caller's query bundle, stores the receipts array through
     * ReceiptsModel, then records the server's current_time as the receipts category's last
     * update. The timestamp is written only after the rows are stored, so a missing array or field
     * leaves the previous mark in place.
     */
    private SyncResult syncReceiptsFromServer(Context context, Bundle queryParams) {
        JSONArray recArray;
        String method = RECEIPTS;
        SyncResult syncResult = executeGet(context, method, queryParams);
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                recArray = jsonObj.getJSONArray("receipts");
                ReceiptsModel.getInstance().addReceiptsToDb(context, recArray);
                Utility.SharedPrefs.setLastUpdate(context, ReceiptsModel.getInstance().getCategory(), jsonObj.getLong("current_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return syncResult;
    }

    /**
     * GETs receipts/<rid>, where the whole response object is the receipt. The row id returned by
     * addReceiptToDb is passed back as _id, with _type set to "receipt".
     */
    private int syncReceiptFromServer(Context context, String rid, Bundle queryParams, Bundle bundleOut) {
        String method = RECEIPTS + "/" + rid;
        SyncResult syncResult = executeGet(context, method, queryParams);
        if (syncResult.gotData()) {
            JSONObject jsonObject = syncResult.getJson();
            ReceiptsModel receiptsModel = ReceiptsModel.getInstance();
            Receipt receipt = ReceiptsModel.getReceiptFromJSON(jsonObject);
            long newClientReceiptId = receiptsModel.addReceiptToDb(context, receipt);
            bundleOut.putLong("_id",newClientReceiptId);
            bundleOut.putString("_type","receipt");
        }
        return  syncResult.mSyncResultCode;
    }

    /**
     * GETs stores/<sid>, where the whole response is one store. It is saved through StoresModel,
     * and the local row id comes back as _id.
     */
    private int syncStoreFromServer(Context context, int sid, Bundle queryParams, Bundle bundleOut) {
        String method = STORES + "/" + sid;
        SyncResult syncResult = executeGet(context, method, queryParams);
        if (syncResult.gotData()) {
            JSONObject jsonObject = syncResult.getJson();
            StoresModel storesModel = StoresModel.getInstance();
            Store store = storesModel.getStoreFromJSON(jsonObject);
            long newClientStoreId = storesModel.addStoreToDb(context, store);
            bundleOut.putLong("_id",newClientStoreId);
        }
        return syncResult.mSyncResultCode;
    }

    /**
     * A null or empty name returns -1 without a request, a value that matches none of the STATUS_
     * constants. Otherwise the name is added as "match" to the query bundle, creating one if
     * needed and otherwise changing the intent's own bundle. The returned store is saved, and
     * every receipt whose store_name equals the name gets that store's id. For example, a server
     * store with id 17 for "Corner Cafe" sets store_id 17 on the receipts stored with store_name
     * "Corner Cafe".
     */
    private int syncStoreFromServerByMatch(Context context, String storeName, Bundle queryParams, Bundle bundleOut) {
        if (TextUtils.isEmpty(storeName)) {
            return -1;
        }

        String method = STORES;
        if (queryParams == null) {
            queryParams = new Bundle();
        }

        queryParams.putString("match", storeName);

        SyncResult syncResult = executeGet(context, method, queryParams);
        if (syncResult.gotData()) {
            JSONObject jsonObject = syncResult.getJson();
            StoresModel storesModel = StoresModel.getInstance();
            Store store = storesModel.getStoreFromJSON(jsonObject);
            long newClientStoreId = storesModel.addStoreToDb(context, store);
            bundleOut.putLong("_id",newClientStoreId);

            ContentValues values = new ContentValues();
            values.put("store_id", store.storeID);
            context.getContentResolver().update(ReceiptsProviderDefs.RECEIPTS_URI, values, "store_name" + "=?", new String[]{storeName});
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * The has-synched flag is set as soon as a body arrives, before parsing, so it stays set even
     * when the stores array is missing. The last-update mark moves only after the stores are
     * added.
     */
    private void syncStoresFromServer(Context context, Bundle queryParams) {
        JSONArray storesArray;
        String method = STORES;
        SyncResult syncResult = executeGet(context, method, queryParams);
        if (syncResult.gotData()) {
            Utility.SharedPrefs.setHasSynchedStores(context, true);
            JSONObject jsonObj = syncResult.getJson();
            try {
                storesArray = jsonObj.getJSONArray("stores");
                StoresModel.getInstance().addStoresToDb(context, storesArray);
                Utility.SharedPrefs.setLastUpdate(context, StoresModel.getInstance().getCategory(), jsonObj.getLong("current_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the server settings. Sounds defaults to 1, meaning on, and ad_interval to 15 when
     * absent. Custom labels are replaced wholesale: every row behind LABELS_URI is deleted before
     * custom_labels is read. Because getJSONArray throws, a body without that array leaves the
     * table empty and also skips the tag request URL, share footer and ad server host below.
     */
    private void syncUserSettingFromServer(Context context) {
        String method = "user_settings";
        SyncResult syncResult = executeGet(context, method, null);
        if (syncResult.gotData()) {
            Utility.SharedPrefs.setHasSynchedUserSettings(context, true);
            JSONObject jsonObj = syncResult.getJson();
            try {
                Utility.SharedPrefs.setPlaySounds(context, jsonObj.optInt("sounds", 1) == 1);
                Utility.SharedPrefs.setAdInterval(context, jsonObj.optInt("ad_interval",15));
                Utility.SharedPrefs.setStoreLocationsUrl(context, jsonObj.optString("store_locations_url", "http://web.receipts.example/pub/stores/"));

                ContentResolver cr = context.getContentResolver();
                cr.delete(ReceiptsProviderDefs.LABELS_URI, null, null);
                JSONArray customLabelsArray = jsonObj.getJSONArray("custom_labels");
                if (customLabelsArray != null)
                    LabelsModel.getInstance().updateCustomLabels(context, customLabelsArray);



                // The tag request URL and share footer are overwritten with null when their keys
                // are absent. The ad server address keeps its previous value unless the server
                // sends one.
                Utility.SharedPrefs.setTagRequestUrl(context,jsonObj.optString("tag_request_url", null));
                Utility.SharedPrefs.setShareFooter(context,jsonObj.optString("share_footer", null));
                // Use the ad server host from the server when it sends one
                String adsServerAddress = jsonObj.optString("ad_server_host", null);
                if(adsServerAddress !=null){
                    Utility.SharedPrefs.setAdsServerAddress(context,adsServerAddress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * GETs inbox with the caller's query bundle, stores the messages through InboxModel, then
     * advances the inbox last-update mark to current_time. A missing array leaves the mark
     * unchanged.
     */
    private SyncResult syncInboxMessagesFromServer(Context context, Bundle queryParams) {
        JSONArray inboxMessageArray;
        String method = INBOX;
        SyncResult syncResult = executeGet(context, method, queryParams);
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                inboxMessageArray = jsonObj.getJSONArray("inbox");
                InboxModel.getInstance().addInboxMessagesToDb(context, inboxMessageArray);
                Utility.SharedPrefs.setLastUpdate(context, InboxModel.getInstance().getCategory(), jsonObj.getLong("current_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult;
    }

    /**
     * No query and no last-update mark, so every call fetches the full list. The callers in
     * onHandleIntent delete the local tag ids first, so the table mirrors the server.
     */
    private SyncResult syncTagsFromServer(Context context) {
        JSONArray tagsArray;
        String method = TAGS;
        SyncResult syncResult = executeGet(context, method, null);
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                tagsArray = jsonObj.getJSONArray("tags");
                TagsModel.addTagsToDb(context, tagsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult;
    }

    /**
     * With a non-zero EXTRA_ID, only that row is synced, and only when its URI returns exactly one
     * row. With 0, every row whose needs_sync equals SYNC_ADD is synced, including rows flagged
     * deleted, which the INCLUDING_DELETED URI returns.
     */
    private void syncTagsToServer(Context context, Bundle extras) {
        String selection = "needs_sync" + "=" + SYNC_ADD;
        long tagId = extras.getLong(EXTRA_ID);
        Cursor cursor;
        if (tagId != 0) {
            Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.TAG_IDS_URI, tagId);
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        syncTagToServer(context, cursor);
                    } else {
                        Log.e(TAG, "Cursor does not contain one item when synching an tag item");
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            cursor = context.getContentResolver().query(ReceiptsProviderDefs.TAG_IDS_INCLUDING_DELETED_URI, null, selection, null, null);
            if (cursor != null) {
                try {
                    // On an empty cursor, moveToFirst leaves it after the last row, so the loop
                    // body never runs.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        syncTagToServer(context, cursor);
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Only deletions are pushed. A row with is_deleted 1 sends DELETE tags/<tag_id>; any other row
     * makes no request and returns null. A 204, or a 404 meaning the server has no such tag,
     * counts as success and removes the local row through deleteTagNoSync.
     */
    private SyncResult syncTagToServer(Context context, Cursor cursor) {
        // Get the tag id from the cursor, since this is used in the server URL
        String tagid = cursor.getString(cursor.getColumnIndex("tag_id"));
        String method = TAGS + "/" + tagid;

        SyncResult syncResult = null;
        RestClient.CommandResult commandResult = null;
        boolean isDeletion = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;

        if (isDeletion) {
            syncResult = executeDelete(context, method);
        }

        if (syncResult != null) {
            commandResult = syncResult.mCommandResult;
        }

        long clientTagId = cursor.getLong(cursor.getColumnIndex("_id"));
        if (isDeletion && commandResult != null && ((commandResult.mHttpErrorCode == 204) || commandResult.mHttpErrorCode == 404)) {
            syncResult.mSyncResultCode = STATUS_SUCCESS;
            TagsModel.getInstance().deleteTagNoSync(context, clientTagId);
        }

        return syncResult;
    }

    /**
     * Fetches the full tag type list with no query or last-update mark, and adds each entry
     * through TagTypesModel. Callers clear the table beforehand.
     */
    private SyncResult syncTagTypesFromServer(Context context) {
        JSONArray tagTypesArray;
        String method = TAG_TYPES;
        SyncResult syncResult = executeGet(context, method, null);
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                tagTypesArray = jsonObj.getJSONArray("tag_types");
                TagTypesModel.addTagTypesToDb(context, tagTypesArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult;
    }
    /**
     * Adds location info to queryParams when possible, then sends the request to the ads API base
     * instead of the default one. A non-empty response has its image loaded into the internal
     * cache under "banner_ad" at 480 by 75 before AdsModel makes the ad active. Any exception is
     * logged here and does not reach onHandleIntent.
     */
    private void requestAd(Context context, Bundle queryParams) {
        try {
            String method = "ad";
// Add location if it is enabled in user settings
            Utility.addLocationInfoIfPossible(context, queryParams);

            RequestParams requestParams = new RequestParams(RestClient.MethodType.GET, method, queryParams, null);
            requestParams.apiUrl = SettingsModel.getAdsApiURL(context);

            SyncResult syncResult = makeRestCall(context, requestParams);
            if (syncResult.gotData()) {

                JSONObject jsonObject = syncResult.getJson();
                // An empty JSON object means no ad to show: no image is cached and the active ad
                // is left as it was.
                if (jsonObject.length() > 0) {
                    String imageUrl = jsonObject.optString("image");

                    if (imageUrl != null) {
                        Cache.FileDescriptor descriptor = Cache.FileDescriptor.forUrl("banner_ad", imageUrl, 480, 75, Cache.INTERNAL, true);

                        Cache.getInstance().loadBitmap(descriptor);
                    }
                    AdsModel.makeActive(context, jsonObject);
                }
            }

        }
        catch(Exception e){
            Log.e(TAG,"Exception was thrown during an ad request");
            e.printStackTrace();
        }
    }
    /**
     * Looks up the connectivity service on the service itself. A network that is still connecting
     * counts as available, so a call can still fail later with a RestClient error.
     */
    private boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                result = connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
            }
        }

        return result;
    }

    /**
     * The second path segment of the data URI selects single-receipt mode. For example, a path
     * receipts/42 gives "42", while a bare receipts URI has one segment and pushes every pending
     * receipt. Single mode runs on a new thread, so onHandleIntent returns before the upload
     * finishes.
     */
    private void syncReceiptsToServer(Context context, Uri data, Bundle extras) {
        String rid = null;
        List<String> pathSegments = data.getPathSegments();
        if (pathSegments.size() > 1) {
            rid = pathSegments.get(1);
        }
        if (rid != null) {
// Sync the single receipt on a background thread, retrying with
// exponential backoff until it succeeds
            final Uri uri = data;
            final Context context2 = context;
            Thread t = new Thread(new Runnable() {

                public void run() {
                    // The thread opens its own cursor, owns it and closes it in finally. Every
                    // attempt re-sends the same row values that were read at query time.
                    Cursor c = context2.getContentResolver().query(uri, null, null, null, null);
                    if (c != null) {
                        try {
                            c.moveToFirst();

                            // Up to 8 attempts. After each failed attempt it sleeps msecsToWait,
                            // which doubles from 1000: 1000, 2000, 4000 and so on up to 128000 ms,
                            // totalling 255000 ms (about 4.25 minutes) if all eight fail. An
                            // exception from an attempt stops the loop at once instead of
                            // retrying.
                            int tries = 1;
                            final int MAX_TRIES = 8;
                            int msecsToWait = 1000;

                            while (tries <= MAX_TRIES) {
                                try {
                                    Log.d("PROX_RECEIPTS", "Sync receipt to server. Attempts so far: " + tries);
                                    SyncResult syncResult = syncReceiptToServer(context2, c);

                                    // Success means a 2xx, or a 204/404 on a deletion. A 2xx whose
                                    // body lacks success 1 still ends the loop, although
                                    // needs_sync stays set.
                                    if (syncResult.mSyncResultCode == STATUS_SUCCESS) {
                                        Log.d("PROX_RECEIPTS", "Sync receipt to server succeeded");
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(msecsToWait);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }

                                tries++;
                                msecsToWait *= 2;
                            }
                        } finally {
                            c.close();
                        }
                    }
                }
            });
            t.setName("SyncUserId");
            t.start();
        } else {
            // Bulk mode runs in onHandleIntent's own call and tries each pending row once. Rows
            // that fail keep their needs_sync flag for a later run.
            String selection = "needs_sync" + "=" + SYNC_ADD;
            Cursor c = context.getContentResolver().query(ReceiptsProviderDefs.RECEIPTS_INCLUDING_DELETED_URI, null, selection, null, null);
            if (c != null) {
                try {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        syncReceiptToServer(context, c);
                        c.moveToNext();
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    /**
     * Same shape as the tag push. A non-zero EXTRA_ID syncs one message, provided its URI returns
     * exactly one row. Otherwise every message with needs_sync equal to SYNC_ADD, deleted ones
     * included, is pushed.
     */
    private void syncInboxMessagesToServer(Context context, Bundle extras) {
        String selection = "needs_sync" + "=" + SYNC_ADD;
        long id = extras.getLong(EXTRA_ID);
        Cursor cursor = null;
        if (id != 0) {
            Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_URI, id);
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        syncInboxMessageToServer(context, cursor);
                    } else {
                        Log.e(TAG, "Cursor does not contain one item when synching an inbox item");
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            cursor = context.getContentResolver().query(ReceiptsProviderDefs.INBOX_INCLUDING_DELETED_URI, null, selection, null, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        syncInboxMessageToServer(context, cursor);
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Pushes the receipt row at the cursor's position. A deleted row sends DELETE receipts/<rid>.
     * Any other row becomes a JSON body, which is POSTed as new when source is "PHONE" and
     * server_id is null, and otherwise PUT to receipts/<rid>. After the call, a confirmed deletion
     * removes the local row, and a confirmed save clears needs_sync and, after a POST, stores the
     * returned server id.
     */
    private SyncResult syncReceiptToServer(Context context, Cursor c) {
        SyncResult syncResult = null;
        boolean isDeletion = false;
        boolean isPost = false;

// Get the rid from the cursor, since this is used in the server URL
        String rid = c.getString(c.getColumnIndex("rid"));

// User id
        int userId = User.getUserId(context);

// Store id, if available
        long storeId = 0;
        // A null store_id column leaves storeId at 0, which later keeps sid out of the body.
        if (c.isNull(c.getColumnIndex("store_id")) == false) {
            storeId = c.getLong(c.getColumnIndex("store_id"));
        }

// Is this a deletion request?
        isDeletion = c.getInt(c.getColumnIndex("is_deleted")) == 1;

        if (isDeletion) {
            // A deletion sends no body; only the rid in the URL identifies the receipt.
            String method = RECEIPTS + "/" + rid;
            syncResult = executeDelete(context, method);
        } else {
// Labels
            JSONArray labelsArray = new JSONArray();
            String labelsString = c.getString(c.getColumnIndex("label"));
            if (!TextUtils.isEmpty(labelsString)) {
                labelsArray.put(labelsString);
            }

// Comments
            String commentsString = c.getString(c.getColumnIndex("comment"));

// Store name (not the store_id)
            String storeName = c.getString(c.getColumnIndex("store_name"));

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("user", userId);
            } catch (JSONException e) {
                e.printStackTrace();
                syncResult = new SyncResult(STATUS_EXCEPTION);
                return syncResult;
            }

            try {
                jsonParams.put("labels", labelsArray);
                jsonParams.put("notes", commentsString);

                // An empty store name and an empty total are sent as "" and "0" rather than left
                // out.
                if (TextUtils.isEmpty(storeName)) {
                    jsonParams.put("store_name", "");
                } else {
                    jsonParams.put("store_name", storeName);
                }

                String amount = c.getString(c.getColumnIndex("total"));

                if (TextUtils.isEmpty(amount)) {
                    jsonParams.put("t", "0");
                } else {
                    jsonParams.put("t", amount);
                }

                jsonParams.put("rid", rid);
// Where the receipt was received from, e.g. 'PHONE'
                jsonParams.put("source", c.getString(c.getColumnIndex("source")));

                // sid is sent only when store_id is non-null and positive.
                if (storeId > 0) {
                    jsonParams.put("sid", c.getLong(c.getColumnIndex("store_id")));
                }

// Time needs to be in UTC
                long transactionDate = c.getLong(c.getColumnIndex("transaction_date"));
                String utcDate = Utility.dateAsLongToStringUtc(transactionDate);
                jsonParams.put("time", utcDate);

                try {
                    // The location columns are read inside their own catch, so a cursor without
                    // them only skips the coordinates and logs. The pair (0.0, 0.0) counts as
                    // absent, so a receipt at exactly that point sends no coordinates.
                    double latitude = c.getDouble(c.getColumnIndexOrThrow("receipt_latitude"));
                    double longitude = c.getDouble(c.getColumnIndexOrThrow("receipt_longitude"));

// A value of 0.0 for both implies that location info is not available
                    if (latitude != 0.0 || longitude != 0.0) {
                        jsonParams.put("latitude", latitude);
                        jsonParams.put("longitude", longitude);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception setting lat/long for synching receipt to server: " + e.getMessage());
                }

//
// Only push the image if the server id is null (the receipt hasn't been committed to the server before)
//
                if (c.isNull(c.getColumnIndex("server_id"))) {
                    FileInputStream fis = null;
                    try {
                        // The image is read from the internal cache file for receipts/<rid>/imgs/,
                        // decoded, re-encoded as JPEG at quality 90 and Base64-encoded into "img".
                        // Any failure, such as a missing file or an undecodable image, is printed,
                        // and the receipt is sent without an image. Once a POST has stored the
                        // server id, later pushes skip this block.
                        Cache.FileDescriptor fileDescriptor = Cache.FileDescriptor.forApi("receipts/" + rid + "/imgs/", "image", -1, -1, Cache.INTERNAL, true);
                        String filename;
                        filename = fileDescriptor.getDestinationPath();
                        File file = new File(filename);
                        if (file != null && file.exists()) {
                            fis = new FileInputStream(file);
                            Bitmap bitMap = BitmapFactory.decodeStream(fis);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitMap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                            byte[] imageData = baos.toByteArray();
                            String encodedImage = MyBase64Encoder.encode(imageData);

                            jsonParams.put("img", encodedImage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int sourceIndex = c.getColumnIndex("source");
            String source = c.getString(sourceIndex);
            boolean serverIdIsNull = c.isNull(c.getColumnIndex("server_id"));
            // time_zone is the device's offset from UTC in milliseconds at the current moment,
            // daylight saving included. For example, a zone five hours behind UTC gives -18000000.
            // Only POSTs of new phone receipts carry it.
            if (source != null && source.equals("PHONE") && serverIdIsNull) {
                try {
                    TimeZone tz = TimeZone.getDefault();
                    long mSecsSince1970 = System.currentTimeMillis();
                    long timeZoneOffset = tz.getOffset(mSecsSince1970);
                    jsonParams.put("time_zone", timeZoneOffset);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String method = RECEIPTS;
                syncResult = executePost(context, method, true, jsonParams);
                isPost = true;
            } else {
                String method = RECEIPTS + "/" + rid;
                syncResult = executePut(context, method, true, jsonParams);
            }
        }

        RestClient.CommandResult commandResult = syncResult.mCommandResult;
        // The local row id identifies the row for both the delete and the needs_sync update,
        // whichever request was made.
        long receiptClientId = c.getLong(c.getColumnIndex("_id"));
        if (isDeletion) {
            // Both 204 and 404 mean the server no longer holds the receipt. The local row is then
            // removed for good through the INCLUDING_DELETED URI, and the result is forced to
            // STATUS_SUCCESS.
            if (commandResult != null && ((commandResult.mHttpErrorCode == 204) || commandResult.mHttpErrorCode == 404)) {
                Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_INCLUDING_DELETED_URI, receiptClientId);
// Since the receipt was marked deleted on the server, we can now delete
// the receipt from our local database
                context.getContentResolver().delete(uri, null, null);
                syncResult.mSyncResultCode = STATUS_SUCCESS;
            }
        } else {
            JSONObject jsonObj = syncResult.getJson();
            if (syncResult.gotData() == true) {
// Did the receipt get updated or inserted on the server? If so, we should be able to clear the needs_sync field
                int success = jsonObj.optInt("success", 0);
                if (success == 1) {
                    ReceiptsModel.getInstance().clearNeedsSynched(context, receiptClientId);
                    if (isPost) {
                        // s_id defaults to 0 when absent. Even that 0 is written, which makes
                        // server_id non-null, so later pushes use PUT and do not resend the image.
                        long serverId = jsonObj.optLong("s_id");
// Store the server id on the local receipt
                        ContentResolver cr = context.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put("server_id", serverId);
                        Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_INCLUDING_DELETED_URI, receiptClientId);
                        cr.update(uri, values, null, null);
                    }
                }
            }
        }

        return syncResult;
    }

    /**
     * Pushes one inbox message, addressed by its server_id in the URL. A deleted row sends DELETE,
     * and any other row PUTs its is_read and is_charged flags. A 204 or 404 on a deletion removes
     * the local row through deleteMessageNoSync. A success 1 on an update clears needs_sync.
     */
    private SyncResult syncInboxMessageToServer(Context context, Cursor c) {
        SyncResult syncResult = null;
        RestClient.CommandResult commandResult = null;

// Get the server_id from the cursor, since this is used in the server URL
        String serverId = c.getString(c.getColumnIndex("server_id"));
        String method = INBOX + "/" + serverId;

// Is this a deletion request?
        boolean isDeletion = c.getInt(c.getColumnIndex("is_deleted")) == 1;

        if (isDeletion) {
            syncResult = executeDelete(context, method);
        } else {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("is_read", c.getInt(c.getColumnIndex("is_read")));
                jsonParams.put("is_charged", c.getInt(c.getColumnIndex("is_charged")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            syncResult = executePut(context, method, true, jsonParams);
        }

        if (syncResult != null) {
            commandResult = syncResult.mCommandResult;
        }

        long inboxMessageClientId = c.getLong(c.getColumnIndex("_id"));
        if (isDeletion) {
            if (commandResult != null && ((commandResult.mHttpErrorCode == 204) || commandResult.mHttpErrorCode == 404)) {
                syncResult.mSyncResultCode = STATUS_SUCCESS;
                InboxModel.getInstance().deleteMessageNoSync(context, inboxMessageClientId);
            }
        } else {
            JSONObject jsonObj = syncResult.getJson();
            if (syncResult.gotData() == true) {
// Did the message get updated or inserted on the server? If so, we should be able to clear the needs_sync field
                int success = jsonObj.optInt("success", 0);
                if (success == 1) {
                    InboxModel.getInstance().clearNeedsSynched(context, inboxMessageClientId);
                }
            }
        }

        return syncResult;
    }

    /**
     * Sends every row in the ad clicks table, one request each. Each row is deleted after its own
     * success, so failed clicks stay queued for the next run.
     */
    private void syncAdClicksToServer(Context context, Bundle extras) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ReceiptsProviderDefs.AD_CLICKS_URI, null, null, null, null);
        if (c != null) {
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    syncAdClickToServerAndDelete(context, c);
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Each request carries a clicks array holding a single click: the token, the cpc formatted
     * with String.valueOf (0.25f becomes "0.25"), and the UTC time from the created column. Retry
     * is off, so clicks are posted even while login is required, and a 401 is not retried. The row
     * is deleted only on a 2xx.
     */
    private void syncAdClickToServerAndDelete(Context context, Cursor c) {
        SyncResult syncResult = null;
        String method = "ad_click";

        JSONObject jsonParams = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject clickObject = new JSONObject();

            clickObject.put("ad_token", c.getLong(c.getColumnIndex("token")));
            clickObject.put("cpc", String.valueOf(c.getFloat(c.getColumnIndex("cpc"))));

            long unixTime = c.getLong(c.getColumnIndex("created"));


            String dateAsString = Utility.dateAsLongToStringUtc(unixTime);
            clickObject.put("time", dateAsString);

            jsonArray.put(clickObject);
            jsonParams.put("clicks", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams requestParams = new RequestParams(RestClient.MethodType.POST, method, null, jsonParams);
        requestParams.allowRetry = false;
        syncResult = makeRestCall(context, requestParams);

        if (syncResult.mSyncResultCode == STATUS_SUCCESS) {
            Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.AD_CLICKS_URI, c.getLong(c.getColumnIndex("_id")));
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Starts as STATUS_SUCCESS, so an empty queue reports success. With several rows, the returned
     * result belongs to the last row, and couponUsed in bundleOut holds the body of the last
     * successful click.
     */
    private SyncResult syncCouponClicksToServer(Context context, Bundle bundleOut) {
        SyncResult syncResult = new SyncResult(STATUS_SUCCESS);
        Cursor c = context.getContentResolver().query(ReceiptsProviderDefs.COUPON_CLICKS_URI, null, null, null, null);
        if (c != null) {
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    syncResult = syncCouponClickToServerAndDelete(context, c, bundleOut);
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
        }
        return syncResult;
    }


    /**
     * PUTs coupon_click with the general coupon id as a string and the user id, with retry off. On
     * a 2xx, the response body is passed back as couponUsed and the queued row is deleted.
     */
    private SyncResult syncCouponClickToServerAndDelete(Context context, Cursor c, Bundle bundleOut) {
        String method = "coupon_click";
        SyncResult syncResult;

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("coupon_id", String.valueOf(c.getLong(c.getColumnIndex("server_general_coupon_id"))));
            jsonParams.put("user", User.getUserId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams requestParams = new RequestParams(RestClient.MethodType.PUT, method, null, jsonParams);
        requestParams.allowRetry = false;
        syncResult = makeRestCall(context, requestParams);
        JSONObject jsonCouponUsed = syncResult.getJson();
        if (syncResult.mSyncResultCode == STATUS_SUCCESS) {
            bundleOut.putString("couponUsed", jsonCouponUsed.toString());
            Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.COUPON_CLICKS_URI, c.getLong(c.getColumnIndex("_id")));
            context.getContentResolver().delete(uri, null, null);
        }

        return syncResult;
    }

    /**
     * data is the URI of one saved-coupon row. A deleted row sends DELETE user_coupons/<server_id>
     * and removes the local row on 204 or 404. Otherwise it POSTs the user, the general coupon id
     * and the UTC saved date. On success 1 it clears needs_sync and stores the returned s_id as
     * server_id, which the delete path later uses in its URL. A URI that returns a row count other
     * than one yields STATUS_EXCEPTION.
     */
    private SyncResult syncUserCouponToServer(Context context, Uri data, Bundle extras) {
        SyncResult syncResult = null;
        Cursor userCouponCursor = context.getContentResolver().query(data, null, null, null, null);
        userCouponCursor.moveToFirst();
        long userSavedCouponId = userCouponCursor.getLong((userCouponCursor.getColumnIndexOrThrow("server_id")));
        long generalCouponId = userCouponCursor.getLong((userCouponCursor.getColumnIndexOrThrow("server_general_coupon_id")));
        try {

            if (userCouponCursor != null) {
                if (userCouponCursor.getCount() == 1) {

                    userCouponCursor.moveToFirst();
                    // Is this a deletion request?
                    boolean isDeletion = userCouponCursor.getInt(userCouponCursor.getColumnIndex("is_deleted")) == 1;

                    if (isDeletion) {
                        String method = USER_COUPONS + "/" + userSavedCouponId;
                        syncResult = executeDelete(context, method);
                        RestClient.CommandResult commandResult = syncResult.mCommandResult;
                        if (isDeletion && commandResult != null
                                && ((commandResult.mHttpErrorCode == 204) || commandResult.mHttpErrorCode == 404)) {
                            context.getContentResolver().delete(data, null, null);
                        }

                    } else {
                        String method = USER_COUPONS;
                        JSONObject jsonParams = new JSONObject();
                        try {
                            jsonParams.put("user", User.getUserId(context));
                            jsonParams.put("coupon_id", generalCouponId);
                            // saved_date is converted to UTC text the same way as receipt and
                            // click times.
                            jsonParams.put("save_date", Utility.dateAsLongToStringUtc(userCouponCursor.getLong(userCouponCursor.getColumnIndex("saved_date"))));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return new SyncResult(STATUS_EXCEPTION);
                        }

                        RequestParams requestParams = new RequestParams(RestClient.MethodType.POST, method, null, jsonParams);
                        requestParams.allowRetry = false;
                        syncResult = makeRestCall(context, requestParams);

                        if (syncResult.mSyncResultCode == STATUS_SUCCESS) {

                            JSONObject jsonObj = syncResult.getJson();
                            if (syncResult.gotData() == true) {
// Did the coupon get saved on the server? If so, we should be able to clear the needs_sync field
                                int success = jsonObj.optInt("success", 0);
                                if (success == 1) {
                                    UserCouponsModel.getInstance().clearNeedsSynched(context, data);


                                    ContentResolver cr = context.getContentResolver();
                                    ContentValues values = new ContentValues();
                                    values.put("server_id", jsonObj.optInt("s_id"));
                                    cr.update(data, values, null, null);
                                }
                            }
                        }
                    }
                } else {
                    syncResult = new SyncResult(STATUS_EXCEPTION);
                }
            }
        } finally {
            userCouponCursor.close();
        }


        return syncResult;
    }


    /**
     * GETs user_coupons with the caller's query bundle. The has-synched flag is set before
     * parsing, while the last-update mark moves only after the coupons array has been stored.
     */
    private SyncResult syncUserCouponsFromServer(Context context, Bundle queryParams) {
        JSONArray userCouponsArray;
        String method = USER_COUPONS;
        SyncResult syncResult = executeGet(context, method, queryParams);
        if (syncResult.gotData()) {
            Utility.SharedPrefs.setHasSynchedUserCoupons(context, true);
            JSONObject jsonObj = syncResult.getJson();

            try {
                userCouponsArray = jsonObj.getJSONArray("coupons");
                UserCouponsModel.getInstance().addUserCouponsToDb(context, userCouponsArray);
                Utility.SharedPrefs.setLastUpdate(context, UserCouponsModel.getInstance().getCategory(), jsonObj.getLong("current_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return syncResult;
    }

    /**
     * GETs loyalty with the caller's query bundle, adds the programs through LoyaltyProgramsModel
     * and advances that category's mark to current_time. A missing field leaves the mark
     * unchanged.
     */
    private SyncResult syncLoyaltyProgramsFromServer(Context context, Uri data, Bundle queryParams) {
        JSONArray loyaltyProgramsArray;
        String method = "loyalty";
        SyncResult syncResult = executeGet(context, method, queryParams);
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                loyaltyProgramsArray = jsonObj.getJSONArray("loyalty");

                LoyaltyProgramsModel.getInstance().addLoyaltyProgramsToDb(context, loyaltyProgramsArray);
                Utility.SharedPrefs.setLastUpdate(context, LoyaltyProgramsModel.getInstance().getCategory(), jsonObj.getLong("current_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult;
    }


    /**
     * Sends every queued redeem row, one request each. Successful rows are deleted and failed ones
     * remain for a later run.
     */
    private void syncLoyaltyRedeemsToServer(Context context) {
        Cursor c = context.getContentResolver().query(ReceiptsProviderDefs.LOYALTY_REDEEMS_URI, null, null, null, null);
        if (c != null) {
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    syncLoyaltyRedeemToServerAndDelete(context, c);
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * The body carries the server loyalty id, the cashback amount only when non-empty, and the
     * user id. executePost keeps retry on, so this request is blocked while login is required and
     * re-authenticates on 401 or 403. The row is deleted only on a 2xx.
     */
    private void syncLoyaltyRedeemToServerAndDelete(Context context, Cursor c) {
        String method = "loyalty_redeem";

        JSONObject jsonParams = new JSONObject();
        try {
            long serverLoyaltyId = c.getLong(c.getColumnIndex("server_loyalty_id"));
            jsonParams.put("loyalty_id", serverLoyaltyId);

            String cashbackAmt = c.getString(c.getColumnIndex("cashback_amt"));
            if (!TextUtils.isEmpty(cashbackAmt)) {
                jsonParams.put("cashback_amt", cashbackAmt);
            }

            jsonParams.put("user", User.getUserId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SyncResult syncResult = executePost(context, method, true, jsonParams);
        if (syncResult.mSyncResultCode == STATUS_SUCCESS) {
            Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.LOYALTY_REDEEMS_URI, c.getLong(c.getColumnIndex("_id")));
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Always GETs user_loyalty without query params and passes the array to LoyaltyProgressModel.
     * The last-update mark is set by onHandleIntent from the same response.
     */
    private SyncResult syncLoyaltyProgressFromServer(Context context, Bundle queryParams) {
        String method = "user_loyalty";
        SyncResult syncResult = executeGet(context, method, null);
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                JSONArray loyaltyArray = jsonObj.getJSONArray("user_loyalty");
                LoyaltyProgressModel.getInstance().updateLoyaltyProgressFromServer(context, loyaltyArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return syncResult;
    }

    /**
     * GETs user_loyalty/<id>. The model is updated from the whole body before success is checked,
     * so an unsuccessful body still reaches the model. On success, cashback_earned is returned in
     * bundleOut.
     */
    private int syncLoyaltyProgressForUserFromServer(Context context, long loyaltyId, Bundle bundleOut) {
        String method = "user_loyalty" + "/" + loyaltyId;
        SyncResult syncResult = executeGet(context, method, null);
        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            LoyaltyProgressModel loyaltyProgressModel = LoyaltyProgressModel.getInstance();
            loyaltyProgressModel.updateLoyaltyProgressFromServer(context,jsonObj);
            try {
                String successVal = jsonObj.getString("success");
                if (successVal != null && successVal.equals("1")) {
                    bundleOut.putString("cashback_earned", jsonObj.getString("cashback_earned"));
                } else {
                    syncResult.mSyncResultCode = STATUS_REST_FAILURE;
                    bundleOut.putString("server_error_msg", jsonObj.optString("error"));
                    bundleOut.putInt("server_error_code", syncResult.mSyncResultCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return syncResult.mSyncResultCode;
    }
	
	/**
	 * Collects the names of all non-default labels (is_default "0") and PUTs them as custom_labels
	 * to user_settings, sending the complete list in one request rather than individual changes.
	 * With no custom labels, an empty array is sent. A failure is only logged, and nothing here
	 * retries it.
	 */
	private void syncLabelsToServer(Context context, Bundle extras) {
		String selection = "is_default" + "=?";
		String[] selectionArgs = new String[]{"0"};

        Cursor c = context.getContentResolver().query(ReceiptsProviderDefs.LABELS_URI, null, selection, selectionArgs, null);
        if (c != null) {
            try {
                JSONArray customLabelsArray = new JSONArray();

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String labelName = c.getString(c.getColumnIndex("name"));
                    customLabelsArray.put(labelName);
                    c.moveToNext();
                }

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("custom_labels", customLabelsArray);

                RequestParams requestParams = new RequestParams(RestClient.MethodType.PUT, "user_settings", null, jsonParams);
                requestParams.allowRetry = false;
                SyncResult syncResult = makeRestCall(context, requestParams);
                if (syncResult.mSyncResultCode != STATUS_SUCCESS) {
                    Log.i("PROX_RECEIPTS", "Error trying to sync labels to server");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }

    }

    /**
     * Copies recipients, labels and the date range from string extras into a POST body. A missing
     * extra yields null, and JSONObject.put with null drops the key rather than sending a JSON
     * null. Retry is off. Only the success flag is checked, and nothing is stored locally.
     */
    public int requestExpenseReport(Context context, Bundle extras, Bundle bundleOut) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("recipients", extras.getString("recipients"));
            jsonParams.put("labels", extras.getString("labels"));
            jsonParams.put("start_date", extras.getString("start_date"));
            jsonParams.put("end_date", extras.getString("end_date"));
        } catch (JSONException e) {
            e.printStackTrace();
            return STATUS_EXCEPTION;
        }
        RequestParams requestParams = new RequestParams(RestClient.MethodType.POST, EXPENSE_REPORTS, null, jsonParams);
        requestParams.allowRetry = false;
        SyncResult syncResult = makeRestCall(context, requestParams);
        bundleOut.putSerializable("result_code", syncResult.mSyncResultCode);

        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                String successVal = jsonObj.getString("success");
                if (successVal != null && successVal.equals("1")) {
                } else {
                    syncResult.mSyncResultCode = STATUS_REST_FAILURE;
                    bundleOut.putString("server_error_msg", jsonObj.optString("error"));
                    bundleOut.putInt("server_error_code", syncResult.mSyncResultCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * POSTs the scanned URL and its source with retry off. A body without success "1" downgrades
     * the result to STATUS_REST_FAILURE and carries the server's error text back.
     */
    public int recordUrlScan(Context context, Bundle extras, Bundle bundleOut) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("url", extras.getString("url"));
            jsonParams.put("source", extras.getString("source"));
        } catch (JSONException e) {
            e.printStackTrace();
            return STATUS_EXCEPTION;
        }
        RequestParams requestParams = new RequestParams(RestClient.MethodType.POST, URL_SCANS, null, jsonParams);
        requestParams.allowRetry = false;
        SyncResult syncResult = makeRestCall(context, requestParams);
        bundleOut.putSerializable("result_code", syncResult.mSyncResultCode);

        if (syncResult.gotData()) {
            JSONObject jsonObj = syncResult.getJson();
            try {
                String successVal = jsonObj.getString("success");
                if (successVal != null && successVal.equals("1")) {
                } else {
                    syncResult.mSyncResultCode = STATUS_REST_FAILURE;
                    bundleOut.putString("server_error_msg", jsonObj.optString("error"));
                    bundleOut.putInt("server_error_code", syncResult.mSyncResultCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return syncResult.mSyncResultCode;
    }

    /**
     * Mutable options for one request. The constructor turns on addAuthParams and allowRetry, and
     * callers switch them off afterwards. apiUrl stays null unless set, which means the default
     * API base from SettingsModel. allowRetry controls two things in makeRestCall: whether the
     * needs-auth flag blocks the call, and whether a 401 or 403 triggers re-authentication.
     */
    public static class RequestParams {
        public String apiUrl;
        public RestClient.MethodType methodType;
        public String method;
        public Bundle queryParams;
        public JSONObject jsonPayload;
        public boolean addAuthParams;
        public boolean allowRetry;

        public RequestParams(RestClient.MethodType methodType, String method, Bundle queryParams, JSONObject jsonPayload) {
            this.methodType = methodType;
            this.method = method;
            this.queryParams = queryParams;
            this.jsonPayload = jsonPayload;
            addAuthParams = true;
            allowRetry = true;
        }
    }

    /**
     * Pairs the raw RestClient result with a status code. Handlers may overwrite mSyncResultCode
     * after inspecting the body, for example to STATUS_REST_FAILURE or, for 404 deletions, to
     * STATUS_SUCCESS.
     */
    public static class SyncResult {

        public RestClient.CommandResult mCommandResult;
        public int mSyncResultCode;

        public SyncResult(RestClient.CommandResult commandResult) {
            // A null result maps to STATUS_REST_FAILURE. Any HTTP code from 200 to 299 maps to
            // STATUS_SUCCESS, so 204 succeeds. Everything else, such as 404 or 500, maps to
            // STATUS_HTTP_ERROR.
            if (commandResult == null) {
                mSyncResultCode = STATUS_REST_FAILURE;
            } else {
                mCommandResult = commandResult;
                if (commandResult.mHttpErrorCode >= HttpURLConnection.HTTP_OK &&
                        commandResult.mHttpErrorCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    mSyncResultCode = STATUS_SUCCESS;
                } else {
                    mSyncResultCode = STATUS_HTTP_ERROR;
                }
            }
        }

        /**
         * Carries a code with no command result, so gotData is false and getJson returns null.
         */
        public SyncResult(int resultCode) {
            mSyncResultCode = resultCode;
        }

        /**
         * True whenever RestClient returned a parsed body, whatever the HTTP status.
         */
        public boolean gotData() {
            return (mCommandResult != null) && (mCommandResult.mData != null);
        }

        /**
         * Returns the command result's data object, or null when there is no command result.
         */
        public JSONObject getJson() {
            RestClient.CommandResult jsonResult = processJSONData();
            return jsonResult != null ? jsonResult.mData : null;
        }


        private RestClient.CommandResult processJSONData() {
            return mCommandResult;
        }
    }

}
