/*
 * Robolectric tests for the inbox, single messages, saved coupons and sharing, run against a local
 * backend with a signed-in user whose seeded inbox holds three messages. Each test opens screens
 * from Home, taps list rows or grid cells and lets the app settle. It then compares what the
 * screens show with the content provider rows and with what the backend returns for the same user.
 * Helpers find rows by subject text rather than by position, build server requests carrying the
 * user id and token, and poll with waitFor where images arrive on the app's loader thread. One
 * test restarts the backend from an edited copy of the stub data and reruns the sharing test
 * against it.
 */
package com.pelromex.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.User;
import com.pelromex.receipts.ui.HomeActivity;
import com.pelromex.receipts.ui.InboxActivity;
import com.pelromex.receipts.ui.InboxMessageActivity;
import com.pelromex.receipts.ui.SavedCouponsActivity;
import com.pelromex.receipts.ui.UseCouponDialog;
import com.pelromex.receipts.ui.ViewSavedCouponActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class InboxJobsTest {
    /**
     * Subjects of the three seeded inbox messages, used to find rows by their text; on the server
     * the tests address the welcome message as 301 and the muffin message as 302.
     */
    private static final String WELCOME = "Welcome to Aroma Coffee";
    private static final String MUFFIN = "Free muffin with any coffee";
    private static final String PRODUCE = "10% off fresh produce";
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    /**
     * User id returned at sign-in; server() sends it with every request, and the coupon tests also
     * post it in request bodies.
     */
    private int user;

    @Before
    public void setUp() {
        host = new DeviceHost();
        host.startBackend();
        user = host.signedInUser("inbox@example.com", "secret1");
    }

    @Test
    public void inboxSyncsListsRefreshesAndSearches() throws Exception {
        InboxActivity inbox = open(R.id.home_inbox, InboxActivity.class);
        ListView list = inbox.getListView();
        // The synching indicator is gone once the first sync has filled the list with all three
        // messages.
        assertEquals(View.GONE, inbox.findViewById(R.id.synching_indicator).getVisibility());
        assertEquals(3, list.getCount());
        // The unread muffin message has a bold subject, the alter_selector1 background and a
        // visible type icon, while the welcome row hides its icon.
        View muffin = row(list, MUFFIN);
        assertEquals(Typeface.BOLD, ((TextView) muffin.findViewById(R.id.message)).getTypeface().getStyle());
        assertEquals(R.drawable.alter_selector1, shadowOf(muffin.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, muffin.findViewById(R.id.inbox_type_icon).getVisibility());
        assertEquals(View.INVISIBLE, row(list, WELCOME).findViewById(R.id.inbox_type_icon).getVisibility());
        // Store thumbnails load in the background, so this polls until the muffin row's image is
        // no longer the default placeholder.
        waitFor(() -> shadowOf(((ImageView) row(list, MUFFIN).findViewById(R.id.store_thumbnail)).getDrawable())
                .getCreatedFromResId() != R.drawable.default_thumb);

        server("PUT", "inbox/302", new JSONObject().put("is_read", 1));  // read on the user's other phone
        // The refresh menu item pulls server state again, so the read flag set directly on the
        // backend must reach the local row for server id 302.
        shadowOf(inbox).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(1, column(ReceiptsProviderDefs.INBOX_URI, "server_id=302", "is_read"));

        // Search matches the store name as well as the subject: a store name finds only the
        // produce offer, and a subject word finds only the muffin offer.
        EditText search = inbox.findViewById(R.id.search_box);
        search.setText("FreshMart");
        assertEquals(1, inbox.getListView().getCount());
        row(inbox.getListView(), PRODUCE);
        search.setText("muffin");
        assertEquals(1, inbox.getListView().getCount());
        row(inbox.getListView(), MUFFIN);
    }

    @Test
    public void readingAMessageMarksItReadChargesTheAdOnceAndHomesBadgeFollows() throws Exception {
        InboxMessageActivity message = openMessage(MUFFIN);
        WebView web = message.findViewById(R.id.web_view);
        // The message page comes from the backend at /pages/inbox/302/.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/pages/inbox/302/"));
        // Finishing the page twice must still queue only one ad click row; settling sends it and
        // empties the table, and the server then has the message both read and charged.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(1, count(ReceiptsProviderDefs.AD_CLICKS_URI, null));
        host.settle();
        assertEquals("the click was sent", 0, count(ReceiptsProviderDefs.AD_CLICKS_URI, null));
        JSONObject onServer = serverMessage(302);
        assertEquals(1, onServer.getInt("is_read"));
        assertEquals(1, onServer.getInt("is_charged"));
        // Two backs return from the message and then the inbox to Home, whose badge drops from 3
        // to 2 unread.
        host.back();
        host.back();
        assertEquals("2", ((TextView) host.front(HomeActivity.class).findViewById(R.id.inbox_message_indicator)).getText().toString());
    }

    @Test
    public void savingACouponStoresAndPostsIt() throws Exception {
        InboxMessageActivity message = openMessage(MUFFIN);
        // Saving shows a toast and returns to the inbox, leaving a local row that is already
        // synced (needs_sync 0) and that the server lists as coupon 701.
        message.findViewById(R.id.buttonSaveCoupon).performClick();
        host.settle();
        assertEquals(app.getString(R.string.coupon_saved), ShadowToast.getTextOfLatestToast());
        host.front(InboxActivity.class);
        try (Cursor c = query(ReceiptsProviderDefs.USER_COUPONS_URI, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(MUFFIN, c.getString(c.getColumnIndexOrThrow("subject")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("needs_sync")));
        }
        JSONArray saved = server("GET", "user_coupons", null).getJSONArray("coupons");
        assertEquals(1, saved.length());
        assertEquals(701, saved.getJSONObject(0).getInt("coupon_id"));
    }

    @Test
    public void usingASavedCouponShowsItsBarcodeAndRemovesIt() throws Exception {
        // Coupon 702 is saved on the server first, so the saved coupons grid gets it on sync.
        server("POST", "user_coupons", new JSONObject().put("user", user).put("coupon_id", 702));
        SavedCouponsActivity coupons = open(R.id.home_saved_coupons, SavedCouponsActivity.class);
        ViewSavedCouponActivity coupon = openCell(coupons, 0);
        UseCouponDialog dialog = use(coupon);
        assertNotNull(((ImageView) dialog.findViewById(R.id.barcode_image)).getDrawable());
        // Marking it used removes it locally and on the server, and a later coupon_click for 702
        // is refused with Coupon already used.
        dialog.findViewById(R.id.mark_as_used).performClick();
        host.settle();
        assertEquals(0, count(ReceiptsProviderDefs.USER_COUPONS_URI, null));
        assertEquals(0, server("GET", "user_coupons", null).getJSONArray("coupons").length());
        JSONObject again = server("PUT", "coupon_click", new JSONObject().put("user", user).put("coupon_id", "702"));
        assertEquals("Coupon already used", again.getString("error"));
    }

    @Test
    public void usingAnInboxCouponTwiceShowsCouponAlreadyUsed() throws Exception {
        InboxMessageActivity message = openMessage(MUFFIN);
        // Using the inbox coupon removes message 302 both locally and on the server, with no alert
        // shown.
        use(message).findViewById(R.id.mark_as_used).performClick();
        host.settle();
        assertEquals(0, count(ReceiptsProviderDefs.INBOX_URI, "server_id=302"));
        assertFalse(serverHasMessage(302));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The message screen is still open, so using the same coupon again must end in an alert
        // reporting it already used.
        use(message).findViewById(R.id.mark_as_used).performClick();
        host.settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals("Coupon Already Used.", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void sharingAMessageOffersTheServersShareText() throws Exception {
        // Sharing needs a text/plain send target and mounted storage, and deviceCanShare sets up
        // both.
        deviceCanShare();
        openMessage(MUFFIN);
        host.back();  // the share messages came in while the first message was open
        InboxMessageActivity message = openMessage(MUFFIN);
        message.findViewById(R.id.buttonShare).performClick();
        host.settle();
        // The shared text comes from the server's share messages: it starts with a fixed phrase
        // and ends with the coupon 701 image URL sized 320 by 160.
        assertTrue(sharedText().startsWith("Great coupon from "));
        assertTrue(sharedText().endsWith("/images/coupon_701.png?w=320&h=160"));
    }

    @Test
    public void anEmptyShareListLeavesTheOtherShareTextsInPlace() throws Exception {
        // Reads the stub backend data, empties the message list of the share_url_twt entry, writes
        // the result to a temporary file and restarts the backend from it.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), StandardCharsets.UTF_8));
        data.getJSONObject("share_messages").getJSONObject("share_url_twt").put("message", new JSONArray());
        File file = File.createTempFile("backend-data", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        host.startBackend(file);
        // The new backend needs a new sign-in, and user must be updated because server() and the
        // rerun test both use it.
        user = host.signedInUser("share@example.com", "secret1");
        // Reruns the sharing test unchanged: the same share text must still come out while one
        // share list is empty.
        sharingAMessageOffersTheServersShareText();
    }

    @Test
    public void messagesAreDeletedFromTheContextMenuOrInEditMode() throws Exception {
        deviceCanShare();
        InboxActivity inbox = open(R.id.home_inbox, InboxActivity.class);
        // Sharing from the row's context menu produces a different share text from the one the
        // message screen produces.
        contextItem(inbox, MUFFIN, R.id.share);
        assertTrue(sharedText().startsWith("A coupon from Aroma Coffee Main St"));
        openMessage(WELCOME);
        host.back();  // the inbox comes back after the share
        inbox = host.front(InboxActivity.class);

        // Deleting asks for confirmation; after the positive button, two rows remain and message
        // 301 is gone from the server.
        contextItem(inbox, WELCOME, R.id.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_delete_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(2, inbox.getListView().getCount());
        assertFalse(serverHasMessage(301));

        // The right button turns on edit mode and shows the buttons bar; tapping rows picks them,
        // and delete removes the picked ones, hides the bar and empties both the list and the
        // server inbox.
        inbox.findViewById(R.id.right_button).performClick();
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.buttons_bar).getVisibility());
        tap(inbox.getListView(), MUFFIN);
        tap(inbox.getListView(), PRODUCE);
        inbox.findViewById(R.id.delete).performClick();
        host.settle();
        assertEquals(View.GONE, inbox.findViewById(R.id.buttons_bar).getVisibility());
        assertEquals(0, inbox.getListView().getCount());
        assertEquals(0, server("GET", "inbox", null).getJSONArray("inbox").length());
    }

    @Test
    public void editModeDeletesOnlyWhatWasPickedSinceItOpened() throws Exception {
        InboxActivity inbox = open(R.id.home_inbox, InboxActivity.class);
        // Picks the muffin offer, cancels edit mode, reopens it and picks only the produce offer:
        // delete must remove the produce offer alone, so the muffin offer stays and the server
        // keeps two messages.
        inbox.findViewById(R.id.right_button).performClick();
        tap(inbox.getListView(), MUFFIN);
        inbox.findViewById(R.id.right_button).performClick();  // Cancel
        inbox.findViewById(R.id.right_button).performClick();
        tap(inbox.getListView(), PRODUCE);
        inbox.findViewById(R.id.delete).performClick();
        host.settle();
        assertEquals(2, inbox.getListView().getCount());
        row(inbox.getListView(), MUFFIN);
        assertEquals(2, server("GET", "inbox", null).getJSONArray("inbox").length());
    }

    @Test
    public void couponsSavedOrDeletedWhileTheServerIsDownReachItAtTheNextPeriodicSync() throws Exception {
        server("POST", "user_coupons", new JSONObject().put("user", user).put("coupon_id", 702));
        SavedCouponsActivity coupons = open(R.id.home_saved_coupons, SavedCouponsActivity.class);
        String address = Utility.SharedPrefs.getServerAddress(app);
        // With this address unreachable, the coupon delete and the coupon save below both fail to
        // sync and are kept as pending rows.
        Utility.SharedPrefs.setServerAddress(app, "127.0.0.1:1");  // nothing listens there
        openCell(coupons, 0).findViewById(R.id.buttonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        host.back();
        host.front(HomeActivity.class).findViewById(R.id.home_inbox).performClick();
        host.settle();
        openMessage(MUFFIN).findViewById(R.id.buttonSaveCoupon).performClick();
        host.settle();
        String pending = "user_coupons.needs_sync=1";
        // The pending count reads the URI that also returns deleted rows, so the deleted 702 and
        // the saved 701 both count, making 2.
        assertEquals(2, count(ReceiptsProviderDefs.USER_COUPONS_INCLUDING_DELETED_URI, pending));

        Utility.SharedPrefs.setServerAddress(app, address);
        // Fires the next scheduled alarm twice after restoring the address: the first run sends
        // the delete and the save, leaving only 701 on the server, and the second must change
        // nothing, so each pending change was sent once and then cleared.
        for (int run = 0; run < 2; run++) {
            shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
            host.settle();
            JSONArray saved = server("GET", "user_coupons", null).getJSONArray("coupons");
            assertEquals(1, saved.length());
            assertEquals(701, saved.getJSONObject(0).getInt("coupon_id"));
            assertEquals("each is sent once", 0, count(ReceiptsProviderDefs.USER_COUPONS_INCLUDING_DELETED_URI, pending));
        }
    }

    @Test
    public void savedCouponsAreListedSearchedViewedAndDeleted() throws Exception {
        // Two coupons on the server, 701 and 702, give two grid cells.
        server("POST", "user_coupons", new JSONObject().put("user", user).put("coupon_id", 701));
        server("POST", "user_coupons", new JSONObject().put("user", user).put("coupon_id", 702));
        SavedCouponsActivity coupons = open(R.id.home_saved_coupons, SavedCouponsActivity.class);
        GridView grid = coupons.findViewById(R.id.gridview);
        assertEquals(2, grid.getCount());
        waitFor(() -> shadowOf(((ImageView) cell(grid, 0).findViewById(R.id.coupon_image)).getDrawable())
                .getCreatedFromResId() != R.drawable.default_thumb);

        ((EditText) coupons.findViewById(R.id.search_box)).setText("Fresh");
        // The grid is looked up again after the search; part of the store name leaves one cell,
        // and that cell is then opened.
        GridView found = coupons.findViewById(R.id.gridview);
        assertEquals(1, found.getCount());
        assertEquals("FreshMart", ((TextView) cell(found, 0).findViewById(R.id.coupon_text)).getText().toString());
        ViewSavedCouponActivity coupon = openCell(coupons, 0);
        // The coupon view loads either the server image URL for coupon 702 or a local cached copy
        // that must not be empty.
        String image = shadowOf((WebView) coupon.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(image, image.contains("coupon_702") || new File(Uri.parse(image).getPath()).length() > 0);

        // Deleting from the coupon view asks for confirmation first, then leaves one cell and only
        // 701 on the server.
        coupon.findViewById(R.id.buttonDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_delete_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(1, ((GridView) host.front(SavedCouponsActivity.class).findViewById(R.id.gridview)).getCount());
        JSONArray left = server("GET", "user_coupons", null).getJSONArray("coupons");
        assertEquals(1, left.length());
        assertEquals(701, left.getJSONObject(0).getInt("coupon_id"));
    }

    /** Opens the app from its start and taps the Home tile. */
    private <T extends Activity> T open(int tile, Class<T> screen) {
        host.launch();
        host.front(HomeActivity.class).findViewById(tile).performClick();
        host.settle();
        return host.front(screen);
    }

    private InboxMessageActivity openMessage(String subject) {
        // Reuses the inbox if it is already in front; otherwise it opens the inbox from Home,
        // which relaunches the app.
        InboxActivity inbox = host.front() instanceof InboxActivity ? (InboxActivity) host.front() : open(R.id.home_inbox, InboxActivity.class);
        tap(inbox.getListView(), subject);
        return host.front(InboxMessageActivity.class);
    }

    private View row(ListView list, String subject) {
        // populateItems turns the adapter's items into child views; only those children are
        // searched, so a subject not found among them fails with No row.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.message)).getText().toString().equals(subject)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + subject);
    }

    private void tap(AbsListView list, String subject) {
        View row = row((ListView) list, subject);
        // Clicks the row with its real adapter position and item id, as a touch would, then
        // settles.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle();
    }

    private void contextItem(InboxActivity inbox, String subject, int itemId) {
        ListView list = inbox.getListView();
        View row = row(list, subject);
        int position = list.getPositionForView(row);
        inbox.openContextMenu(row);
        // The context menu is opened on the row, but the selection goes straight to
        // onContextItemSelected with a menu item whose getMenuInfo returns the row's position and
        // id, which the handler needs to know which message was chosen.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position));
        inbox.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        host.settle();
    }

    private View cell(GridView grid, int position) {
        shadowOf(grid).populateItems();
        // Returns the child at the given index, which matches the adapter position while the cells
        // are laid out from the first.
        return grid.getChildAt(position);
    }

    private ViewSavedCouponActivity openCell(SavedCouponsActivity coupons, int position) {
        GridView grid = coupons.findViewById(R.id.gridview);
        grid.performItemClick(cell(grid, position), position, grid.getItemIdAtPosition(position));
        host.settle();
        return host.front(ViewSavedCouponActivity.class);
    }

    /** Taps Use once the coupon's barcode image is on the phone, and returns the dialog that opens. */
    private UseCouponDialog use(Activity coupon) {
        // The coupon's own URI row holds the local barcode path in barcode_img_cached; the wait
        // ends when that file exists and is not empty.
        String column = "barcode_img_cached";
        Uri uri = coupon.getIntent().getData();
        waitFor(() -> {
            try (Cursor c = query(uri, null)) {
                return c.moveToFirst() && new File(c.getString(c.getColumnIndexOrThrow(column))).length() > 0;
            }
        });
        coupon.findViewById(R.id.buttonUseCoupon).performClick();
        host.settle();
        // The latest dialog is taken to be the use dialog that the tap opened.
        return (UseCouponDialog) ShadowDialog.getLatestDialog();
    }

    private void deviceCanShare() {
        // Marks external storage mounted and registers one handler for a text/plain ACTION_SEND,
        // so the app finds something to share to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
    }

    private String sharedText() {
        // The last intent sent outside the app must be a chooser; the shared text is read from the
        // send intent wrapped inside it.
        Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private JSONObject server(String method, String resource, JSONObject body) {
        // Every call carries the user and token as query parameters; for example, resource
        // inbox/302 becomes /api/inbox/302/?user=<id>&token=<token>.
        return host.call(method, "/api/" + resource + "/?user=" + user + "&token=" + User.getToken(app), body);
    }

    private JSONObject serverMessage(int id) throws Exception {
        // Looks the message up by its s_id field in the server's inbox list; null means the server
        // no longer has it.
        JSONArray messages = server("GET", "inbox", null).getJSONArray("inbox");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getInt("s_id") == id) {
                return messages.getJSONObject(i);
            }
        }
        return null;
    }

    private boolean serverHasMessage(int id) throws Exception {
        return serverMessage(id) != null;
    }

    private Cursor query(Uri uri, String where) {
        return app.getContentResolver().query(uri, null, where, null, null);
    }

    private int count(Uri uri, String where) {
        try (Cursor c = query(uri, where)) {
            return c.getCount();
        }
    }

    /**
     * Reads one int column from the first matching row, failing if no row matches.
     */
    private int column(Uri uri, String where, String column) {
        try (Cursor c = query(uri, where)) {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndexOrThrow(column));
        }
    }

    /** Lets the app settle until the condition holds; images come in on the app's own loader thread. */
    private void waitFor(BooleanSupplier condition) {
        // Gives the condition 20 seconds, settling the app and then checking the condition on each
        // pass with a 50 ms sleep between passes; an interrupt during the sleep fails the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            host.settle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
