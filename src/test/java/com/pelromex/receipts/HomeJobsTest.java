/*
 * Robolectric tests that drive the app from launch through Home and Preferences the way a user
 * would. Each test sets up a device host with a local backend and either signs a user in or starts
 * fresh. It then taps views, lets queued work settle and checks the screen in front, toasts,
 * dialogs, shared preferences, provider rows, logged Flurry events and what the backend recorded.
 * Private helpers wrap launching into a screen, clicking and settling, filling the sign-up form
 * and reading what a web view or header shows. launchInto replaces the host field, so every host
 * call after a relaunch goes to the new host, while the backend field keeps the one started in
 * setUp.
 */
package com.pelromex.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.flurry.android.FlurryAgent;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.ui.AccountSettingsActivity;
import com.pelromex.receipts.ui.AdvancedSettingsActivity;
import com.pelromex.receipts.ui.CameraActivity2;
import com.pelromex.receipts.ui.EditReceiptActivity;
import com.pelromex.receipts.ui.ExpenseReportsActivity;
import com.pelromex.receipts.ui.HomeActivity;
import com.pelromex.receipts.ui.InboxActivity;
import com.pelromex.receipts.ui.LoyaltyCardsActivity;
import com.pelromex.receipts.ui.ManageLabelsActivity;
import com.pelromex.receipts.ui.ManageTagsActivity;
import com.pelromex.receipts.ui.ReceiptsActivity;
import com.pelromex.receipts.ui.RegisterActivity;
import com.pelromex.receipts.ui.SavedCouponsActivity;
import com.pelromex.receipts.ui.SettingsActivity;
import com.pelromex.receipts.ui.SimpleWebViewActivity;
import com.pelromex.receipts.ui.WelcomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** Issue 5: launch routing, Home, quick help, trial reminder, preferences, web pages, advanced settings, NFC link tag. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * The application shared by the app under test and the checks, used for strings, preferences,
     * the content resolver and the package manager shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private BackendServer backend;

    /**
     * Each test starts with a fresh host and backend; tests that relaunch later swap the host but
     * keep this backend field for port and state checks.
     */
    @Before
    public void setUp() {
        host = new DeviceHost();
        backend = host.startBackend();
    }

    @Test
    public void launchRoutesToHomeTheLastSectionOrWelcomeAndWarnsWhenNfcIsOff() {
        // NFC hardware that is present but switched off is the case that should raise the warning
        // toast on the first launch to Home.
        setFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        host.signedInUser("route@example.com", "secret1");
        host.launch();
        host.front(HomeActivity.class);
        assertEquals(app.getString(R.string.nfc_not_enabled_warning), ShadowToast.getTextOfLatestToast());

        // Pairs each saved section code with the screen a cold launch should reopen: 2 reopens
        // Receipts, 3 Inbox, 6 Saved Coupons and 7 Loyalty Cards, while launchHome uses code 1 for
        // Home.
        int[] codes = {2, 3, 6, 7};
        Class<?>[] screens = {ReceiptsActivity.class, InboxActivity.class, SavedCouponsActivity.class, LoyaltyCardsActivity.class};
        for (int i = 0; i < codes.length; i++) {
            // The code is saved before launchInto builds a new host, so the launch reads it as if
            // the previous run had left it behind.
            Utility.SharedPrefs.saveCurrentActivity(app, codes[i]);
            assertEquals(screens[i], launchInto(Activity.class).getClass());
        }

        // Once the app needs authentication again, the launch goes to Welcome whatever section
        // code was saved.
        Utility.SharedPrefs.setNeedsAuth(app, true);
        host.launch();
        host.front(WelcomeActivity.class);
    }

    @Test
    public void homeTilesOpenTheirSectionsAndReportToFlurry() {
        host.signedInUser("tiles@example.com", "secret1");
        int[] tiles = {R.id.home_receipts, R.id.home_inbox, R.id.home_reports, R.id.home_saved_coupons,
                R.id.home_loyalty, R.id.home_preferences};
        Class<?>[] screens = {ReceiptsActivity.class, InboxActivity.class, ExpenseReportsActivity.class,
                SavedCouponsActivity.class, LoyaltyCardsActivity.class, SettingsActivity.class};
        // Event names line up index by index with the tiles and screens above.
        String[] events = {"Receipts", "Inbox", "Expense Reports", "Saved Coupons", "Loyalty Cards", "Preferences"};
        for (int i = 0; i < tiles.length; i++) {
            // Home is relaunched for every tile so each click starts from Home and not from the
            // screen the previous tile opened.
            HomeActivity home = launchHome();
            // Recording the event count before the click makes get(logged) the first event that
            // this click logged, not an older one.
            int logged = FlurryAgent.getLoggedEvents().size();
            home.findViewById(tiles[i]).performClick();
            assertEquals(screens[i], opened(Activity.class).getClass());
            assertEquals(events[i], FlurryAgent.getLoggedEvents().get(logged));
        }
    }

    @Test
    public void inboxBadgeCountsUnreadMessagesUpTo99() {
        host.signedInUser("badge@example.com", "secret1");
        // The seeded inbox holds three unread messages, so the badge starts at 3.
        HomeActivity home = (HomeActivity) host.launch();
        TextView badge = (TextView) home.findViewById(R.id.inbox_message_indicator);
        assertTrue(badge.isShown());
        assertEquals("3", badge.getText().toString());

        // Adds 120 unread messages to the three already there, 123 in all, which the badge must
        // show capped at 99.
        for (int i = 0; i < 120; i++) {
            ContentValues message = new ContentValues();
            message.put("server_id", 1000 + i);
            message.put("server_store_id", 101);
            message.put("subject", "Offer " + i);
            app.getContentResolver().insert(ReceiptsProviderDefs.INBOX_URI, message);
        }
        host.settle();
        assertEquals("99", badge.getText().toString());

        // Marks every inbox row read one by one through its id URI; with no unread messages left
        // the badge is hidden rather than showing 0.
        ContentValues read = new ContentValues();
        read.put("is_read", 1);
        try (Cursor rows = app.getContentResolver().query(ReceiptsProviderDefs.INBOX_URI, new String[] {"_id"}, null, null, null)) {
            while (rows.moveToNext()) {
                app.getContentResolver().update(ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_URI, rows.getLong(0)), read, null, null);
            }
        }
        host.settle();
        assertFalse(badge.isShown());
    }

    @Test
    public void newReceiptButtonAndMenuOpenTheReceiptEditorWithACamera() {
        // With a camera, both the button and the menu item must open the editor and then the
        // camera over it, each logging its own Flurry event.
        setFeature(PackageManager.FEATURE_CAMERA, true);
        host.signedInUser("camera@example.com", "secret1");
        HomeActivity home = launchHome();
        home.findViewById(R.id.left_button).performClick();
        assertEditorOpensWithTheCamera();
        assertTrue(FlurryAgent.getLoggedEvents().contains("New Receipt Button Tap"));

        // Home is relaunched because the previous check left the editor in front.
        home = launchHome();
        shadowOf(home).clickMenuItem(R.id.add_receipt);
        assertEditorOpensWithTheCamera();
        assertTrue(FlurryAgent.getLoggedEvents().contains("New Receipt Menu Tap"));
    }

    @Test
    public void withoutACameraNewReceiptSaysSoAndOpensNothing() {
        // Both the back camera feature and the front camera feature are turned off so the app
        // finds no camera at all.
        setFeature(PackageManager.FEATURE_CAMERA, false);
        setFeature("android.hardware.camera.front", false);
        host.signedInUser("nocamera@example.com", "secret1");
        HomeActivity home = (HomeActivity) host.launch();
        home.findViewById(R.id.left_button).performClick();
        host.settle();
        assertEquals(app.getString(R.string.need_a_camera), ShadowToast.getTextOfLatestToast());
        // Nothing opened: the same Home instance is still in front after the toast.
        assertEquals(home, host.front(HomeActivity.class));
    }

    @Test
    public void quickHelpShowsAfterSignUpAndOnHelpWithTwoPages() {
        setFeature(PackageManager.FEATURE_NFC, true);
        // No user is signed in here; the first tap on the sign-up control brings up the form that
        // fill completes, and the second tap submits it.
        host.launch();
        click(R.id.signup);
        fill("help@example.com");
        click(R.id.signup);
        HomeActivity home = host.front(HomeActivity.class);
        // With NFC present, the first quick-help page after sign-up shows the NFC picture.
        Dialog page1 = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.quick_help_nfc, shownImage(page1));
        // Tapping the first page replaces it with the second, and tapping the second closes quick
        // help and clears the preference that shows it on start.
        page1.findViewById(R.id.main).performClick();
        host.settle();
        Dialog page2 = ShadowDialog.getLatestDialog();
        assertTrue(page2.isShowing() && !page1.isShowing());
        page2.findViewById(R.id.main2).performClick();
        host.settle();
        assertFalse(page2.isShowing());
        assertFalse(Utility.SharedPrefs.getShowQuickHelp(app));

        // After the automatic showing, help stays reachable from the Help button and the Help menu
        // item, each logging its own event.
        home.findViewById(R.id.help).performClick();
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(home).clickMenuItem(R.id.help);
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.main).isShown());
        assertTrue(FlurryAgent.getLoggedEvents().containsAll(java.util.Arrays.asList("Help Button Tap", "Help Button Menu Tap")));
    }

    @Test
    public void trialReminderAfterADayOpensSignUpThatKeepsTheTrialsReceipts() throws Exception {
        host.launch();
        click(R.id.try_now);
        // Choosing the trial shows the plain quick-help picture.
        assertEquals(R.drawable.quick_help, shownImage(ShadowDialog.getLatestDialog()));
        // The trial's user id is kept to check later that signing up reused that account instead
        // of creating a new one.
        int trialUser = Utility.SharedPrefs.getUserId(app);
        ContentValues receipt = new ContentValues();
        receipt.put("rid", "trial-receipt");
        receipt.put("store_name", "Corner shop");
        // A receipt made during the trial must survive the sign-up.
        app.getContentResolver().insert(ReceiptsProviderDefs.RECEIPTS_URI, receipt);

        // Moves the last reminder back 25 hours, that is 25 × 3600 × 1000 = 90,000,000 ms, so more
        // than a day has passed and the next Home launch shows the reminder.
        Utility.SharedPrefs.setLastSignupReminderTime(app, System.currentTimeMillis() - 25 * 3600 * 1000L);
        launchHome();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.trial_user_reminder), shadowOf(reminder).getMessage().toString());
        // The positive button of the reminder leads to the sign-up screen.
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        host.front(RegisterActivity.class);
        fill("keeper@example.com");
        click(R.id.signup);

        host.front(HomeActivity.class);
        // Still exactly one receipt, the trial's, after sign-up.
        assertEquals(1, count(ReceiptsProviderDefs.RECEIPTS_URI));
        // Signing in on the backend with the new email must return the trial's user id, showing
        // that the trial account became the registered one.
        JSONObject auth = host.call("POST", "/api/auth/",
                new JSONObject().put("email", "keeper@example.com").put("password", "secret1"));
        assertEquals(trialUser, auth.getInt("user"));
    }

    @Test
    public void preferencesShowTheAccountKeepCheckBoxesAndOpenTheirScreens() {
        // signedInUser returns the user id, needed below to check the tag page URL.
        int user = host.signedInUser("prefs@example.com", "secret1");
        SettingsActivity settings = openSettings();
        assertEquals("prefs@example.com", text(settings, R.id.account_info));
        // One click on each check box turns both off; going back and reopening Preferences from
        // Home must still show them off, with the stored preferences off too.
        click(R.id.allow_location_access);
        click(R.id.play_sounds);
        host.back();
        settings = openSettingsFromHome();
        assertFalse(((CheckBox) settings.findViewById(R.id.allow_location_access)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.play_sounds)).isChecked());
        assertFalse(Utility.SharedPrefs.getAllowLocationAccess(app) || Utility.SharedPrefs.getPlaySounds(app));

        // The tag request page is served by the local backend and must carry the user id and token
        // as query parameters.
        String tagUrl = loadedUrl(R.id.request_tag_area);
        assertTrue(tagUrl, tagUrl.startsWith("http://127.0.0.1:" + backend.getPort() + "/pages/tags/?"));
        assertTrue(tagUrl, tagUrl.contains("user=" + user) && tagUrl.contains("token=" + Utility.SharedPrefs.getToken(app)));
        assertEquals("http://help.vendor.example/", loadedUrl(R.id.support));
        assertEquals("http://www.vendor.example/legal/", loadedUrl(R.id.legal));
        // Both the account info row and the account settings row lead to the account settings
        // screen.
        for (int row : new int[] {R.id.account_info_area, R.id.account_settings}) {
            click(row);
            host.front(AccountSettingsActivity.class);
            host.back();
        }

        settings.findViewById(R.id.manage_labels).performClick();
        opened(ManageLabelsActivity.class);
        // openSettings starts again from a relaunched Home, since the labels screen is now in
        // front.
        openSettings().findViewById(R.id.manage_tags).performClick();
        opened(ManageTagsActivity.class);
    }

    @Test
    public void webPageLoadsShowsProgressTitleAndErrorsAndHandlesLinks() {
        host.signedInUser("web@example.com", "secret1");
        // Support on Preferences opens the built-in web view screen.
        openSettings();
        click(R.id.support);
        SimpleWebViewActivity web = host.front(SimpleWebViewActivity.class);
        WebView view = (WebView) web.findViewById(R.id.web_view);
        String url = "http://help.vendor.example/";
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // Until the page reports a title, the progress view shows and the header reads the loading
        // string.
        assertTrue(web.findViewById(R.id.progress).isShown());
        assertEquals(app.getString(R.string.loading), header(web));

        // Calls the chrome and view clients as WebView would when the page gets its title and
        // finishes loading; the title replaces the loading header and the progress view hides.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Help centre");
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals("Help centre", header(web));
        assertFalse(web.findViewById(R.id.progress).isShown());

        // A load error is reported as a toast made of "Error loading page " followed by the error
        // description.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        assertEquals("Error loading page net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());

        // Builds the web view's context menu directly and picks its open-in-browser item, which
        // must hand the current URL to an outside ACTION_VIEW intent.
        ContextMenuBuilder menu = new ContextMenuBuilder(web);
        web.onCreateContextMenu(menu, view, null);
        MenuItem open = menu.findItem(R.id.open_in_browser);
        assertEquals(app.getString(R.string.open_in_browser), open.getTitle().toString());
        web.onContextItemSelected(open);
        host.settle();
        Intent browser = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        // A tel: link is claimed by the client, which returns true, and is turned into an
        // ACTION_DIAL intent for the same number instead of being loaded in the page.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:5551234"));
        host.settle();
        Intent dial = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // An ordinary http link is loaded in the same web view, and the web screen stays in front.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://help.vendor.example/faq/");
        assertEquals("http://help.vendor.example/faq/", shadowOf(view).getLastLoadedUrl());
        host.front(SimpleWebViewActivity.class);
    }

    @Test
    public void advancedSettingsClearCachesAndSaveKeepingTheServerAddress() throws Exception {
        host.signedInUser("advanced@example.com", "secret1");
        // The server address is read before opening advanced settings so that saving there can be
        // shown to keep it.
        String address = Utility.SharedPrefs.getServerAddress(app);
        SettingsActivity settings = openSettings();
        // Typing D, B and G on Preferences is what opens the advanced settings screen.
        for (int key : new int[] {KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_G}) {
            settings.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        host.settle();
        host.front(AdvancedSettingsActivity.class);

        // An empty file in the cache directory must be deleted by clear all cache, which confirms
        // with a Done toast.
        File cached = new File(app.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        click(R.id.buttonClearAllCache);
        assertFalse(cached.exists());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // Creating and closing the webview.db database gives clear web cache a file to delete.
        app.openOrCreateDatabase("webview.db", 0, null).close();
        click(R.id.buttonClearWebCache);
        assertFalse(app.getDatabasePath("webview.db").exists());

        // The inbox has been synced at least once by now; Save resets its last update time to 0
        // and must not change the server address or sign the user out.
        assertTrue(Utility.SharedPrefs.getLastUpdate(app, "inbox") > 0);
        click(R.id.buttonSave);
        assertEquals(0, Utility.SharedPrefs.getLastUpdate(app, "inbox"));
        host.back();
        host.front(SettingsActivity.class);
        assertEquals(address, Utility.SharedPrefs.getServerAddress(app));
        assertFalse(Utility.SharedPrefs.getNeedsAuth(app));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nfcLinkTagIsReportedAndOpensTheWebPage() throws Exception {
        host.signedInUser("nfc@example.com", "secret1");
        host.launch();
        String url = "https://www.vendor.example/offers/";
        // Builds the intent the system sends for a discovered NDEF tag, with the URL as data and
        // one message holding a single URI record; host.start delivers it to the running app.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(url)).putExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createUri(url))});
        host.start(tag);

        SimpleWebViewActivity web = host.front(SimpleWebViewActivity.class);
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The backend keeps reported scans in a private list, read here through reflection; the
        // first entry must be this URL with source nfc.
        Field scans = BackendServer.class.getDeclaredField("urlScans");
        scans.setAccessible(true);
        JSONObject scan = ((List<JSONObject>) scans.get(backend)).get(0);
        assertEquals(url, scan.getString("url"));
        assertEquals("nfc", scan.getString("source"));
    }

    private HomeActivity launchHome() {
        // Section code 1 makes the next launch open Home.
        Utility.SharedPrefs.saveCurrentActivity(app, 1);
        return launchInto(HomeActivity.class);
    }

    private SettingsActivity openSettings() {
        launchHome();
        return openSettingsFromHome();
    }

    private SettingsActivity openSettingsFromHome() {
        click(R.id.home_preferences);
        return host.front(SettingsActivity.class);
    }

    /** Opens a Preferences row's web page and returns to Preferences; gives the URL the page loaded. */
    private String loadedUrl(int row) {
        click(row);
        WebView view = (WebView) host.front(SimpleWebViewActivity.class).findViewById(R.id.web_view);
        String url = shadowOf(view).getLastLoadedUrl();
        host.back();
        host.front(SettingsActivity.class);
        return url;
    }

    /** The header title as shown: the plain or the fitted text, whichever is visible. */
    private static String header(Activity activity) {
        TextView plain = (TextView) activity.findViewById(R.id.banner_top_text);
        TextView fitted = (TextView) activity.findViewById(R.id.banner_top_text_fitted);
        return (plain.isShown() ? plain : fitted).getText().toString();
    }

    /**
     * Requires the dialog to be showing and returns the drawable resource the quick-help image was
     * created from, so tests can tell which picture is shown.
     */
    private static int shownImage(Dialog dialog) {
        assertTrue(dialog.isShowing());
        ImageView image = (ImageView) dialog.findViewById(R.id.quick_help);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails the test here; settle then runs the work the click queued.
        assertTrue(host.front().findViewById(id).performClick());
        host.settle();
    }

    /** Fills the sign-up form in front with the email and the password secret1 twice. */
    private void fill(String email) {
        Activity front = host.front();
        ((TextView) front.findViewById(R.id.user_email)).setText(email);
        ((TextView) front.findViewById(R.id.password)).setText("secret1");
        ((TextView) front.findViewById(R.id.retype_password)).setText("secret1");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts every row the URI returns, with no selection.
     */
    private int count(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Starts the app again on a new device host, as after the process ended, and returns the
     * screen it opens.
     */
    private <T extends Activity> T launchInto(Class<T> type) {
        host = new DeviceHost();
        host.launch();
        return host.front(type);
    }

    /**
     * Changes the features the package manager reports, which is how tests give or take away NFC
     * and cameras.
     */
    private void setFeature(String feature, boolean on) {
        shadowOf(app.getPackageManager()).setSystemFeature(feature, on);
    }

    /** The receipt editor opens the camera over itself at once on a device that has one. */
    private void assertEditorOpensWithTheCamera() {
        // Requires the camera in front, goes back, and then requires the editor underneath it.
        opened(CameraActivity2.class);
        host.back();
        host.front(EditReceiptActivity.class);
    }

    /** Lets the app settle into the screen it opened. */
    private <T extends Activity> T opened(Class<T> type) {
        host.settle();
        return host.front(type);
    }
}
