/*
 * Exercises the receipt screen against a local backend: receipts are put on the server, reach the
 * phone through a full sync, a direct insert or an NFC tag intent, and are opened with a view
 * intent, after which the tests check the shown fields, in-place edits, menu actions, links to
 * other screens, banner ad rotation and the ad page. signIn must run first in each test, because
 * it creates the DeviceHost, the backend and the auth query string that every server call appends.
 * startApp then launches Home and syncs, so server receipts are in the provider before receiptUri
 * looks them up. Uploads run on the app's own thread, so onServer polls until the awaited change
 * arrives, and some checks read private fields by reflection: the static sound pool and the
 * backend's impression and click records.
 */
package com.pelromex.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelromex.receipts.provider.ReceiptsModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.User;
import com.pelromex.receipts.ui.ActivityHelper;
import com.pelromex.receipts.ui.BannerAdViewActivity;
import com.pelromex.receipts.ui.HomeActivity;
import com.pelromex.receipts.ui.LoyaltyCardActivity;
import com.pelromex.receipts.ui.LoyaltyCardCompletedDialog;
import com.pelromex.receipts.ui.NotesActivity;
import com.pelromex.receipts.ui.QuickViewActivity;
import com.pelromex.receipts.ui.ReceiptImageActivity;
import com.pelromex.receipts.ui.ReceiptsActivity;
import com.pelromex.receipts.ui.SimpleWebViewActivity;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

/** Issue 11: the receipt screen, receipts handed over by an NFC tag, banner ads and the ad page. */
@RunWith(RobolectricTestRunner.class)
public class QuickViewJobsTest {
    /**
     * Image data that serverReceipt attaches as the img field of every server receipt, so receipt
     * image links and image files have content.
     */
    private static final String PICTURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private BackendServer backend;
    /**
     * Query string of the form ?user=<id>&token=<token>, appended after each API path.
     */
    private String auth;

    /** 1. A scanned QR receipt shows the total, store and logo, then the text, stamp and image the server sends. */
    @Test
    public void viewReceiptShowsItAndRedrawsWithTheServersAnswer() throws Exception {
        signIn();
        startApp();
        // The server's copy carries the receipt text, while the row inserted below has none, so
        // the shown text can only come from the server's answer.
        serverReceipt("QR-1", new JSONObject().put("sid", 101).put("t", "7.50").put("txt", "Latte 7.50"));
        // Stored as the camera stores a scanned QR code: no text yet.
        ContentValues qr = new ContentValues();
        qr.put("rid", "QR-1");
        qr.put("total", "7.50");
        qr.put("currency", "USD");
        qr.put("source", "prox");
        qr.put("store_id", 101);
        // The row is inserted straight into the provider with source "prox" and a store id but no
        // text, the way a scanned QR code is stored.
        Uri uri = app.getContentResolver().insert(ReceiptsProviderDefs.RECEIPTS_URI, qr);

        // The ScanType extra marks the receipt as scanned from a QR code.
        QuickViewActivity qv = (QuickViewActivity) host.start(viewIntent(uri).putExtra("com.pelromex.receipts.ScanType", "qrcode"));
        assertEquals("Latte 7.50", text(qv, R.id.receiptText));
        assertEquals("$7.50", text(qv, R.id.total));
        assertEquals("Aroma Coffee Main St", text(qv, R.id.store_name));
        assertNotNull(((ImageView) qv.findViewById(R.id.store_logo)).getDrawable());
        // Store 101 runs a stamp program, so the receipt reports one earned stamp and offers its
        // image.
        assertEquals(app.getString(R.string.earned_one_stamp), text(qv, R.id.loyalty_status_message));
        assertTrue(qv.findViewById(R.id.view_receipt_image).isShown());
    }

    /** 2. A phone receipt's store, total, date and label are edited in place; the typed store is matched on the server. */
    @Test
    public void phoneReceiptIsEditedInPlace() throws Exception {
        signIn();
        // A phone-entered receipt has a free-typed store name and no store id, so the store shown
        // is the typed one.
        serverReceipt("PH-1", new JSONObject().put("source", "PHONE").put("t", "3.00").put("store_name", "Corner kiosk").put("txt", ""));
        // This phone synced its store list before FreshMart was listed, so it knows no stores.
        Utility.SharedPrefs.setHasSynchedStores(app, true);
        host.launch();
        host.front(HomeActivity.class);
        // The full sync brings PH-1 down, so receiptUri below can find its row.
        ReceiptsModel.getInstance().syncAllFromServer(app);
        host.settle();
        QuickViewActivity qv = (QuickViewActivity) host.start(viewIntent(receiptUri("PH-1")));
        assertEquals(app.getString(R.string.view_receipt), text(qv, R.id.banner_top_text));
        TextView store = (TextView) qv.findViewById(R.id.store_name_in_table);
        TextView total = (TextView) qv.findViewById(R.id.total_in_table);
        assertEquals("Corner kiosk", store.getText().toString());
        assertEquals("$3.00", total.getText().toString());

        // Focus moves from store to total and back, so each field loses focus after it is typed
        // into before the date and label are picked.
        store.requestFocus();
        store.setText("freshmart");
        total.requestFocus();
        total.setText("12.34");
        store.requestFocus();
        host.settle();
        qv.findViewById(R.id.date_in_table).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, so Calendar.NOVEMBER is passed as it is and the check
        // below uses the same constant.
        date.updateDate(2026, Calendar.NOVEMBER, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        qv.findViewById(R.id.label_in_table).performClick();
        pickLabel("Travel");
        host.back();

        ContentValues row = receipt("PH-1");
        assertEquals("12.34", row.getAsString("total"));
        // The lowercase typed name is matched on the server to store 201, whose id replaces the
        // missing store id.
        assertEquals(201, (int) row.getAsInteger("store_id"));
        assertEquals("Travel", row.getAsString("label"));
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(row.getAsLong("transaction_date"));
        // Year, month and day are packed as year*10000 + month*100 + day on both sides, so month
        // 10 and day 5 give year*10000 + 1005 and one equality checks all three.
        assertEquals(2026 * 10000 + Calendar.NOVEMBER * 100 + 5,
                when.get(Calendar.YEAR) * 10000 + when.get(Calendar.MONTH) * 100 + when.get(Calendar.DAY_OF_MONTH));
        // Waits until the label has been uploaded, then checks that the total and store id reached
        // the server as well.
        JSONObject onServer = onServer("PH-1", r -> r.optJSONArray("labels").length() > 0);
        assertEquals("12.34", onServer.getString("t"));
        assertEquals(201, onServer.getInt("sid"));
        assertEquals("Travel", onServer.getJSONArray("labels").getString(0));
    }

    /** 3. The menu labels, shares, comments on and deletes the receipt. */
    @Test
    public void menuLabelsSharesCommentsAndDeletes() throws Exception {
        signIn();
        serverReceipt("MN-1", new JSONObject().put("sid", 101).put("t", "7.50").put("txt", "Latte 7.50"));
        startApp();
        Uri uri = receiptUri("MN-1");
        QuickViewActivity qv = (QuickViewActivity) host.start(viewIntent(uri));

        shadowOf(qv).clickMenuItem(R.id.label);
        pickLabel("Business");
        host.settle();
        assertEquals("Business", onServer("MN-1", r -> r.optJSONArray("labels").length() > 0).getJSONArray("labels").getString(0));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(qv).clickMenuItem(R.id.share);
        host.settle();
        // The last intent sent outside the app is the chooser, whose EXTRA_INTENT carries the mail
        // intent with the subject.
        Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject joins the store name, the formatted total and the label just picked, in
        // parentheses.
        assertEquals("Receipt from Aroma Coffee Main St, $7.50 (Business)", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(qv).clickMenuItem(R.id.comment);
        // Comment opens the notes screen for the same receipt URI; the notes screen is not started
        // here.
        assertEquals(uri, started(NotesActivity.class).getData());

        shadowOf(qv).clickMenuItem(R.id.delete);
        host.settle();
        // Delete removes the local row, finishes the screen and removes the receipt from the
        // server.
        assertEquals(null, receipt("MN-1"));
        assertTrue(qv.isFinishing());
        assertEquals(0, host.call("GET", "/api/receipts/" + auth, null).getJSONArray("receipts").length());
        // A later full sync must not bring the deleted receipt back from the server.
        ActivityHelper.syncForAnyChanges(app);
        host.settle();
        assertEquals("a full sync does not bring it back", null, receipt("MN-1"));
    }

    /** 3, no receipt: a receipt no longer stored (its reminder came late) leaves the menu and logo idle, and the screen comes back. */
    @Test
    public void viewOfAReceiptNoLongerStoredStaysUpAndComesBack() throws Exception {
        signIn();
        serverReceipt("GO-1", new JSONObject().put("sid", 101).put("t", "7.50").put("txt", "Latte 7.50"));
        startApp();
        // Row id 999 names no stored receipt, so the screen opens with nothing to show.
        QuickViewActivity qv = (QuickViewActivity) host.start(viewIntent(ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI, 999)));
        // Share and the logo tap must do nothing here, and the screen must stay usable.
        shadowOf(qv).clickMenuItem(R.id.share);
        qv.findViewById(R.id.store_logo).performClick();
        // A second view intent for a stored receipt, followed by back, must leave the first screen
        // instance in front.
        host.start(viewIntent(receiptUri("GO-1")));
        host.back();
        assertEquals(qv, host.front());
    }

    /** 4. The store logo, loyalty panel and image open their screens; an unknown program is reported. */
    @Test
    public void storeLoyaltyAndImageLinksOpenTheirScreens() throws Exception {
        signIn();
        serverReceipt("LK-1", new JSONObject().put("sid", 101).put("t", "7.50").put("txt", "Latte 7.50"));
        startApp();
        QuickViewActivity qv = (QuickViewActivity) host.start(viewIntent(receiptUri("LK-1")));

        qv.findViewById(R.id.store_logo).performClick();
        host.settle();
        Intent web = host.front(SimpleWebViewActivity.class).getIntent();
        // The store logo opens the backend's store page for store 101 in the in-app web view, with
        // opening in a browser allowed.
        assertTrue(web.getStringExtra("url").startsWith("http://127.0.0.1:" + backend.getPort() + "/pages/stores/101/?"));
        assertTrue(web.getBooleanExtra("allow_open_in_browser", false));
        host.back();
        host.front(QuickViewActivity.class);
        qv.findViewById(R.id.loyalty_status).performClick();
        // The loyalty panel starts the card screen with franchise_id 501, the program of store
        // 101.
        assertEquals(501L, started(LoyaltyCardActivity.class).getLongExtra("franchise_id", 0));
        qv.findViewById(R.id.view_receipt_image).performClick();
        // The image link passes a path to a file on disk, the downloaded picture of the receipt.
        assertTrue(new File(started(ReceiptImageActivity.class).getStringExtra("image_path")).isFile());

        // A tag credits a stamp to a program that neither the phone nor the server lists.
        serverReceipt("LK-2", new JSONObject());
        // The tag carries loyalty_id 999 and one stamp, so tapping the loyalty panel finds no
        // program and shows the not-available alert.
        QuickViewActivity tagged = (QuickViewActivity) host.start(tag(new JSONObject().put("rid", "LK-2").put("sid", 101)
                .put("t", "6.00").put("st", "6.00").put("txt", "Mocha 6.00").put("ver", 2).put("stamps", 1).put("loyalty_id", 999)));
        tagged.findViewById(R.id.loyalty_status).performClick();
        assertEquals(app.getString(R.string.loyalty_info_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** 5. A tag's receipt is stored with its stamp, fills the card, plays the sound and syncs; back goes to the receipts. */
    @Test
    public void nfcTagReceiptIsStoredFillsTheCardAndBackGoesToReceipts() throws Exception {
        signIn();
        // Four earlier 6.00 receipts at store 101 give four stamps, so the tag's one stamp fills
        // the five-stamp card and stamps_earned_client reaches 5.
        for (int i = 1; i <= 4; i++) {
            serverReceipt("OLD-" + i, new JSONObject().put("sid", 101).put("t", "6.00").put("txt", "Espresso"));
        }
        startApp();
        // NFC-1 is put on the server with only its image; its total, store and text come from the
        // tag.
        serverReceipt("NFC-1", new JSONObject());

        QuickViewActivity qv = (QuickViewActivity) host.start(tag(new JSONObject().put("rid", "NFC-1").put("sid", 101)
                .put("t", "6.00").put("st", "6.00").put("txt", "Cappuccino 6.00").put("ver", 1)
                .put("store_name", "Aroma Coffee Main St").put("time", "2026-12-01 10:00:00")));
        assertEquals("Cappuccino 6.00", text(qv, R.id.receiptText));
        assertEquals(app.getString(R.string.earned_one_stamp), text(qv, R.id.loyalty_status_message));
        // A filled card opens the completed dialog with the program's reward text.
        Dialog completed = ShadowDialog.getLatestDialog();
        assertTrue(completed instanceof LoyaltyCardCompletedDialog && completed.isShowing());
        assertEquals("One free coffee of any size", ((TextView) completed.findViewById(R.id.reward_description)).getText().toString());
        assertEquals(1, (int) receipt("NFC-1").getAsInteger("stamps"));
        Cursor progress = app.getContentResolver().query(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, null,
                "server_loyalty_id=501", null, null);
        progress.moveToFirst();
        assertEquals(5, progress.getInt(progress.getColumnIndex("stamps_earned_client")));
        progress.close();
        // mSoundPool is a static field, so it is read with get(null); the shadow then reports
        // whether the data-received sound was played.
        java.lang.reflect.Field pool = QuickViewActivity.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.data_received));
        // Waits until the app's upload has given the server copy a store id.
        JSONObject onServer = onServer("NFC-1", r -> r.optInt("sid") > 0);
        assertEquals("6.00", onServer.getString("t"));
        assertEquals(101, onServer.getInt("sid"));

        completed.findViewById(R.id.ok).performClick();
        // Back from a tag's receipt starts the receipts list with FLAG_ACTIVITY_CLEAR_TOP and
        // finishes this screen.
        qv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue((started(ReceiptsActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        host.settle();
        assertTrue(qv.isFinishing());
    }

    /** 5, error path: a receipt of a newer version asks for an upgrade and stores nothing. */
    @Test
    public void nfcReceiptOfNewerVersionAsksToUpgradeAndStoresNothing() throws Exception {
        signIn();
        startApp();
        // A tag version of 201 makes the app ask for an upgrade, and no row is stored for the
        // receipt.
        host.start(tag(new JSONObject().put("rid", "NEW-1").put("sid", 101).put("t", "6.00").put("txt", "Tea").put("ver", 201)));
        assertEquals(app.getString(R.string.need_to_upgrade),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, receipt("NEW-1"));
    }

    /** 5, a tag's receipt with no text lines is stored and shown all the same. */
    @Test
    public void nfcReceiptWithoutTextIsStored() throws Exception {
        signIn();
        startApp();
        serverReceipt("NT-1", new JSONObject());
        // The tag has no txt field; the total is still shown formatted and stored as sent.
        QuickViewActivity qv = (QuickViewActivity) host.start(tag(new JSONObject().put("rid", "NT-1").put("sid", 101).put("t", "2.00").put("ver", 1)));
        assertEquals("$2.00", text(qv, R.id.total));
        assertEquals("2.00", receipt("NT-1").getAsString("total"));
    }

    /** 6. The store's banner ad slides in and the next one follows after ad_interval seconds. */
    @Test
    public void bannerAdsForTheStoreRotateEveryAdInterval() throws Exception {
        signIn();
        serverReceipt("AD-1", new JSONObject().put("sid", 101).put("t", "7.50").put("txt", "Latte 7.50"));
        startApp();
        QuickViewActivity qv = (QuickViewActivity) host.start(viewIntent(receiptUri("AD-1")));
        ImageView banner = (ImageView) qv.findViewById(R.id.banner_ad);
        // The pixel at (1, 1) serves as a fingerprint of the banner bitmap; a different pixel
        // after the wait shows that another ad replaced the first.
        int first = ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(1, 1);

        // Advances the main looper clock by 15 seconds, which the test takes to cover at least one
        // ad interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        host.settle();
        assertNotEquals(first, ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(1, 1));
    }

    /** 6, again: back from the ad page within the interval, the banner still asks for one ad at a time. */
    @Test
    public void bannerAdsAskForOneAdAtATimeAfterTheScreenComesBack() throws Exception {
        signIn();
        serverReceipt("AD-3", new JSONObject().put("sid", 101).put("t", "7.50").put("txt", "Latte 7.50"));
        startApp();
        QuickViewActivity qv = (QuickViewActivity) host.start(viewIntent(receiptUri("AD-3")));
        qv.findViewById(R.id.banner_ad).performClick();
        host.settle();
        host.back();
        // impressions is a private map on the backend; its size counts the ad requests served so
        // far.
        java.lang.reflect.Field served = BackendServer.class.getDeclaredField("impressions");
        served.setAccessible(true);
        int asked = ((java.util.Map<?, ?>) served.get(backend)).size();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        host.settle();
        // Over the next 15 seconds after returning from the ad page exactly one more ad is
        // requested, not one per time the screen was shown.
        assertEquals(asked + 1, ((java.util.Map<?, ?>) served.get(backend)).size());
    }

    /** 7. A banner tap opens the ad page, which records one paid click, shares, and saves its coupon. */
    @Test
    public void adPageRecordsOneClickSharesAndSavesTheCoupon() throws Exception {
        signIn();
        serverReceipt("AD-2", new JSONObject().put("sid", 201).put("t", "25.00").put("txt", "Groceries 25.00"));
        startApp();
        // The share texts were fetched before, as the inbox does: the ad page reads them as it opens,
        // while the banner's own fetch of them may still be running.
        com.pelromex.util.PelromexUtils.getMessageFromServer(app);
        QuickViewActivity qv = (QuickViewActivity) host.start(viewIntent(receiptUri("AD-2")));
        qv.findViewById(R.id.banner_ad).performClick();
        host.settle();
        BannerAdViewActivity ad = host.front(BannerAdViewActivity.class);
        WebView page = (WebView) ad.findViewById(R.id.web_view);
        // Store 201's banner opens ad page 803 on the backend.
        assertEquals("http://127.0.0.1:" + backend.getPort() + "/pages/ads/803/", shadowOf(page).getLastLoadedUrl());
        // The page finishes loading, then a link on it finishes loading too.
        String url = shadowOf(page).getLastLoadedUrl();
        // The page finishes loading, then a link on it does; the backend must still record a
        // single paid click.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        shadowOf(page).getWebViewClient().onPageFinished(page, url + "more/");
        host.settle();
        java.lang.reflect.Field clicks = BackendServer.class.getDeclaredField("adClicks");
        clicks.setAccessible(true);
        assertEquals(1, ((List<?>) clicks.get(backend)).size());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers a mail app that resolves ACTION_SEND for text/plain, so the share button has a
        // target and its chooser reaches outsideIntents.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mailApp);
        ad.findViewById(R.id.share).performClick();
        host.settle();
        Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/pages/ads/803/"));

        // The save button shows because the ad offers coupon 702; saving shows a toast, closes the
        // page and stores the coupon with the ad's subject, both locally and on the server.
        assertTrue(ad.findViewById(R.id.buttonSaveCoupon).isShown());
        ad.findViewById(R.id.buttonSaveCoupon).performClick();
        host.settle();
        assertEquals(app.getString(R.string.coupon_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(ad.isFinishing());
        Cursor saved = app.getContentResolver().query(Uri.parse("content://" + ReceiptsProviderDefs.AUTHORITY + "/user_coupons"),
                null, "server_general_coupon_id=702", null, null);
        assertEquals(1, saved.getCount());
        saved.moveToFirst();
        assertEquals("the ad's subject", "10% off fresh produce", saved.getString(saved.getColumnIndexOrThrow("subject")));
        saved.close();
        JSONArray coupons = host.call("GET", "/api/user_coupons/" + auth, null).getJSONArray("coupons");
        assertEquals(702, coupons.getJSONObject(0).getInt("coupon_id"));
    }

    /** 7, a coupon saved from the store's second ad keeps the coupon's expiration date. */
    @Test
    public void couponSavedFromTheAdPageKeepsItsExpirationDate() throws Exception {
        signIn();
        serverReceipt("AD-3", new JSONObject().put("sid", 101).put("t", "7.50").put("txt", "Latte 7.50"));
        startApp();
        QuickViewActivity qv = (QuickViewActivity) host.start(viewIntent(receiptUri("AD-3")));
        // Waiting 15 seconds rotates the banner to the store's second ad, whose coupon 703 is the
        // one saved here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        host.settle();
        qv.findViewById(R.id.banner_ad).performClick();
        host.settle();
        host.front(BannerAdViewActivity.class).findViewById(R.id.buttonSaveCoupon).performClick();
        host.settle();
        Cursor saved = app.getContentResolver().query(ReceiptsProviderDefs.USER_COUPONS_URI, null, "server_general_coupon_id=703", null, null);
        assertTrue(saved.moveToFirst());
        // The stored expiration date must equal the coupon's date string converted with the app's
        // own Utility.dateAsStringToLong.
        assertEquals(Utility.dateAsStringToLong("2030-06-30 23:59:59"), saved.getLong(saved.getColumnIndexOrThrow("expiration_date")));
        saved.close();
    }

    /**
     * Creates a fresh host and backend and signs a user in; every other helper that calls the
     * server relies on host and auth being set here.
     */
    private void signIn() {
        host = new DeviceHost();
        backend = host.startBackend();
        int user = host.signedInUser("ann@example.com", "secret");
        auth = "?user=" + user + "&token=" + User.getToken(app);
    }

    /** The app's start for a signed-in user (Home), with the full sync its sign-in and periodic service run. */
    private void startApp() {
        host.launch();
        host.front(HomeActivity.class);
        ActivityHelper.syncForAnyChanges(app);
        host.settle();
    }

    /** The store's till (or the user's other phone) puts the receipt and its picture on the server. */
    private void serverReceipt(String rid, JSONObject fields) throws Exception {
        // Every receipt put on the server gets PICTURE as its img, whatever other fields the test
        // passes; an empty JSONObject therefore carries only the image.
        host.call("PUT", "/api/receipts/" + rid + "/" + auth, fields.put("img", PICTURE));
    }

    /** The receipt as the server holds it once the app's upload thread has delivered the change awaited. */
    private JSONObject onServer(String rid, Predicate<JSONObject> delivered) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds and returns the last copy fetched even when the
        // predicate never held, so the caller's assertions fail on that copy.
        long deadline = System.currentTimeMillis() + 20000;
        JSONObject receipt;
        while (!delivered.test(receipt = host.call("GET", "/api/receipts/" + rid + "/" + auth, null))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return receipt;
    }

    private Intent viewIntent(Uri uri) {
        // An explicit ACTION_VIEW intent on the receipt URI, aimed at QuickViewActivity.
        return new Intent(Intent.ACTION_VIEW, uri).setClass(app, QuickViewActivity.class);
    }

    private static Intent tag(JSONObject receipt) {
        // Wraps the receipt JSON as a UTF-8 MIME record of type application/pelromex in an
        // NDEF_DISCOVERED intent, as a tag reading delivers it.
        NdefRecord record = NdefRecord.createMime("application/pelromex", receipt.toString().getBytes(StandardCharsets.UTF_8));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/pelromex")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {new NdefMessage(record)});
    }

    private ContentValues receipt(String rid) {
        // Returns the first row with the receipt id as ContentValues, or null when none is stored;
        // the cursor is closed on both paths.
        Cursor c = app.getContentResolver().query(ReceiptsProviderDefs.RECEIPTS_URI, null, "rid=?", new String[] {rid}, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        } finally {
            c.close();
        }
    }

    private Uri receiptUri(String rid) {
        // Assumes the receipt is stored, because receipt returns null otherwise.
        return ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI, receipt(rid).getAsLong("_id"));
    }

    private void pickLabel(String label) {
        // Clicks the item of the latest alert dialog's list that equals the label, and fails if no
        // item does.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.Adapter items = picker.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i))) {
                shadowOf(picker).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("No label " + label);
    }

    /** Takes the screen the app asked for; that screen is another area's and is not opened here. */
    private Intent started(Class<?> type) {
        // Takes the next activity start the shadow application recorded and checks its target
        // class.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
