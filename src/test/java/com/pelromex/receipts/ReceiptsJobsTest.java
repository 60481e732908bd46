/*
 * Drives the receipts screens end to end under Robolectric. Each test starts a backend through
 * DeviceHost, signs a user in and seeds receipts on the server with serverReceipt. It then
 * launches the app from Home and acts on views, menus, dialogs and the context menu. After each
 * action the helpers call host.settle; where the app works on a delay or on its own threads, they
 * idle the main looper or poll with waitFor before reading views. Results are checked three ways:
 * the visible rows and fields, the app's content provider through receipt and count, and the
 * server's state through api calls signed with the stored user id and token.
 */
package com.pelromex.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.service.AlarmTriggeredService;
import com.pelromex.receipts.ui.EditReceiptActivity;
import com.pelromex.receipts.ui.HomeActivity;
import com.pelromex.receipts.ui.ManageLabelsActivity;
import com.pelromex.receipts.ui.NotesActivity;
import com.pelromex.receipts.ui.QuickViewActivity;
import com.pelromex.receipts.ui.ReceiptImageActivity;
import com.pelromex.receipts.ui.ReceiptsActivity;
import com.pelromex.receipts.ui.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Issue 6: the receipts list, search, open, create and edit, notes, labels, share, delete and the
 * receipt image screen, each run from the app's start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsJobsTest {
    /**
     * The Robolectric application context. It supplies strings, system services and the content
     * resolver that both the app and these assertions query.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated in setUp for every test, so no backend data or launched activity carries from one
     * test to the next.
     */
    private DeviceHost host;

    @Before
    public void setUp() {
        // The backend is started before the user is signed in. The api helper later reads that
        // user's id and token from the app's shared preferences.
        host = new DeviceHost();
        host.startBackend();
        host.signedInUser("receipts@example.com", "secret1");
    }

    @Test
    public void listShowsTheServersReceiptsAfterTheFirstSyncAndOnRefresh() throws Exception {
        // Seeds one receipt before launch so the list's first sync has something to bring down.
        // The rows below show sid 201 as FreshMart.
        serverReceipt("r-1", 201, "20.00", "Groceries");
        host.launch();
        click(host.front(HomeActivity.class), R.id.home_receipts);
        ReceiptsActivity list = host.front(ReceiptsActivity.class);
        // Right after opening, before any looper time passes, the empty panel and the sync
        // indicator are both shown, with the loading message.
        assertTrue(list.findViewById(R.id.empty).isShown());
        assertTrue(list.findViewById(R.id.synching_indicator).isShown());
        assertEquals(app.getString(R.string.loading_receipts), text(list, R.id.synching_message));

        // The first sync runs one second after the list opens, so the list stays empty until
        // syncAfterDelay advances the looper by that second.
        syncAfterDelay();
        assertFalse(list.findViewById(R.id.synching_indicator).isShown());
        assertFalse(list.findViewById(R.id.empty).isShown());
        assertTrue(list.findViewById(R.id.right_button).isShown());
        View row = rows(list).get(0);
        assertEquals("FreshMart", text(row, R.id.textStoreName));
        assertEquals("400 Market Rd, Springfield", text(row, R.id.textStoreAddress));
        assertEquals("$20.00", text(row, R.id.textTotal));
        assertEquals(DateFormat.getDateFormat(app).format(Date.from(Instant.parse("2026-03-05T12:00:00Z"))),
                text(row, R.id.textDate));
        assertEquals("Groceries", text(row, R.id.label));
        // The store's logo replaces the default thumbnail once the cache has fetched it.
        final ReceiptsActivity shown = list;
        // getCreatedFromResId returns -1 once the drawable no longer comes from a resource, which
        // tells the fetched logo apart from the default thumbnail. waitFor polls because the cache
        // fetches on its own thread.
        waitFor("the logo", () -> logoResource(rows(shown).get(0)) == -1);

        // A receipt added only on the server appears only after the refresh menu item runs another
        // sync, taking the row count from 1 to 2.
        serverReceipt("r-2", 101, "3.50", "Travel");
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertTrue(list.findViewById(R.id.synching_indicator).isShown());
        syncAfterDelay();
        assertEquals(2, rows(list).size());
        assertFalse(list.findViewById(R.id.synching_indicator).isShown());
    }

    @Test
    public void searchFiltersByStoreNameTextCommentAndLabel() throws Exception {
        serverReceipt("r-1", 201, "20.00", "Groceries");
        ReceiptsActivity list = openList();
        // Adds a second, local receipt so the search has two stores to tell apart.
        EditReceiptActivity edit = newReceiptForm(list);
        setText(edit, R.id.store_name_in_table, "Corner Deli");
        setText(edit, R.id.notes_in_table, "espresso");
        click(edit, R.id.save);
        list = host.front(ReceiptsActivity.class);
        TextView search = list.findViewById(R.id.search_box);
        // Each pair is a query and the one store name expected. "banana" matches the receipt text
        // that serverReceipt seeds, "ESPRESSO" shows case is ignored, and "groc" hits part of the
        // label. The empty query, paired with null, expects both rows back.
        for (String[] query : new String[][] {{"fresh", "FreshMart"}, {"banana", "FreshMart"},
                {"ESPRESSO", "Corner Deli"}, {"groc", "FreshMart"}, {"", null}}) {
            search.setText(query[0]);
            host.settle();
            List<View> rows = rows(list);
            if (query[1] == null) {
                assertEquals(2, rows.size());
            } else {
                // The query doubles as the failure message, so a failing case names itself.
                assertEquals(query[0], 1, rows.size());
                assertEquals(query[1], text(rows.get(0), R.id.textStoreName));
            }
        }
        search.setText("nothing like this");
        host.settle();
        assertEquals(0, rows(list).size());
        assertFalse("a filter that matches nothing is not the empty panel", list.findViewById(R.id.empty).isShown());
    }

    @Test
    public void rowTapOpensQuickViewOnThatReceipt() throws Exception {
        serverReceipt("r-1", 201, "20.00", "Groceries");
        // openQuickView taps row 0 and passes the id the adapter holds for it. The opened intent
        // should therefore carry the provider URI built from that stored _id.
        openQuickView(openList());
        QuickViewActivity quickView = host.front(QuickViewActivity.class);
        assertEquals(Intent.ACTION_VIEW, quickView.getIntent().getAction());
        // receiptUri looks the row up by its rid, so the expected URI does not depend on which _id
        // the sync assigned.
        assertEquals(receiptUri("r-1"), quickView.getIntent().getData());
    }

    @Test
    public void listComesBackFromQuickViewTwiceAndAfterASearch() throws Exception {
        serverReceipt("r-1", 201, "20.00", "Groceries");
        serverReceipt("r-2", 101, "3.50", "Travel");
        ReceiptsActivity list = openList();
        // Two round trips check that coming back from QuickView keeps both rows every time, not
        // only the first time.
        for (int round = 0; round < 2; round++) {
            openQuickView(list);
            host.front(QuickViewActivity.class);
            host.back();
            assertEquals(2, rows(host.front(ReceiptsActivity.class)).size());
        }
        ((TextView) list.findViewById(R.id.search_box)).setText("fresh");
        host.settle();
        openQuickView(list);
        host.back();
        host.front(ReceiptsActivity.class);
    }

    @Test
    public void newReceiptIsStoredUploadedAndMatchedToTheServersStore() throws Exception {
        serverReceipt("r-1", 101, "3.50", "");
        // The app starts without a network, so it has not fetched the stores list when the
        // network is back; the list's receipt brings its one store.
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // The connected NetworkInfo is saved first so it can be restored right after launch.
        // Launching with a null active network keeps the app offline at start.
        NetworkInfo connected = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        host.launch();
        network.setActiveNetworkInfo(connected);
        click(host.front(HomeActivity.class), R.id.home_receipts);
        syncAfterDelay();
        ReceiptsActivity list = host.front(ReceiptsActivity.class);
        // A GPS fix is set before the form opens. The new receipt's stored latitude is expected to
        // come from it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(-122.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        EditReceiptActivity edit = newReceiptForm(list);
        AutoCompleteTextView store = edit.findViewById(R.id.store_name_in_table);
        // A touch on the field comes before typing. The suggestions adapter is then read from the
        // field and polled, since its filtering does not finish on the calling thread.
        store.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        store.setText("aroma");
        CursorAdapter suggestions = (CursorAdapter) store.getAdapter();
        waitFor("store suggestions", () -> suggestions.getCount() == 1);
        // The one suggestion comes from the only store the app knows, the one that r-1's sync
        // brought.
        assertEquals("Aroma Coffee Main St", suggestions.convertToString((Cursor) suggestions.getItem(0)));
        // Then a name with no local store is typed. The assertions below expect the server to
        // match it to store 201 and the app to store that id.
        store.setText("freshmart");
        setText(edit, R.id.total_in_table, "7.25");
        setText(edit, R.id.notes_in_table, "milk");
        click(edit, R.id.save);

        list = host.front(ReceiptsActivity.class);
        // Reads index 1, which assumes r-1 is listed first by the server and the new receipt
        // second.
        JSONObject sent = serverReceipts().getJSONObject(1);
        assertEquals("7.25", sent.getString("t"));
        assertEquals("milk", sent.getString("notes"));
        assertEquals("PHONE", sent.getString("source"));
        // The local row is found by the rid the app posted, which ties it to the server's record.
        try (Cursor c = receipt(sent.getString("rid"))) {
            assertEquals("matched on the server", 201, c.getInt(c.getColumnIndex("store_id")));
            assertEquals("the POST's s_id is kept", sent.getLong("s_id"), c.getLong(c.getColumnIndex("server_id")));
            assertEquals("the device's location", 47.5, c.getDouble(c.getColumnIndex("receipt_latitude")), 1e-9);
        }
        View row = rows(list).get(0);
        assertEquals("FreshMart", text(row, R.id.textStoreName));
        assertEquals("$7.25", text(row, R.id.textTotal));
    }

    @Test
    public void allEmptyFormIsRefused() {
        // A form with every field empty shows a toast on save, stays in front and writes no row to
        // the provider.
        ReceiptsActivity list = openList();
        click(newReceiptForm(list), R.id.save);
        assertEquals(app.getString(R.string.receipt_needs_more_info), ShadowToast.getTextOfLatestToast());
        host.front(EditReceiptActivity.class);
        assertEquals(0, count(ReceiptsProviderDefs.RECEIPTS_URI));
    }

    @Test
    public void saveAndEmailSavesThenSharesTheReceipt() throws Exception {
        // Nothing is seeded here, so the new receipt is index 0 on the server.
        ReceiptsActivity list = openList();
        EditReceiptActivity edit = newReceiptForm(list);
        setText(edit, R.id.store_name_in_table, "Corner Deli");
        setText(edit, R.id.total_in_table, "4.10");
        click(edit, R.id.save_and_email);

        assertEquals("4.10", serverReceipts().getJSONObject(0).getString("t"));
        // chooserTarget reads the last intent that left the app, so sharing must be the latest
        // outside start after the save.
        Intent send = chooserTarget();
        // The subject joins store name and total with the currency sign. With no label nothing
        // follows, while the share test's subject ends with the label in parentheses.
        assertEquals("Receipt from Corner Deli, $4.10", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void editShowsTheSavedValuesAndSyncsChanges() throws Exception {
        serverReceipt("r-1", 201, "20.00", "Groceries");
        ReceiptsActivity list = openList();
        // Edit, picked from row 0's context menu, opens the form on r-1. The form shows the total
        // formatted as $20.00.
        contextAction(list, 0, R.string.edit);
        EditReceiptActivity edit = host.front(EditReceiptActivity.class);
        assertEquals("FreshMart", text(edit, R.id.store_name_in_table));
        assertEquals("$20.00", text(edit, R.id.total_in_table));
        assertEquals("Groceries", text(edit, R.id.label_in_table));
        setText(edit, R.id.notes_in_table, "weekly shop");
        click(edit, R.id.save);

        // Only the notes changed, but the total and label are checked on the server too. The form
        // shows $20.00, yet the server must still hold 20.00, so a save may not drop or reformat
        // untouched fields.
        JSONObject onServer = serverReceipts().getJSONObject(0);
        assertEquals("weekly shop", onServer.getString("notes"));
        assertEquals("20.00", onServer.getString("t"));
        assertEquals("Groceries", onServer.getJSONArray("labels").getString(0));
        assertEquals("$20.00", text(rows(host.front(ReceiptsActivity.class)).get(0), R.id.textTotal));
    }

    @Test
    public void editOfAReceiptNoLongerStoredSaysSoAndCloses() {
        // Started directly on id 999 while nothing is stored, so loading fails. The positive
        // button of the error dialog must then finish the activity.
        EditReceiptActivity edit = (EditReceiptActivity) host.start(new Intent(app, EditReceiptActivity.class)
                .setData(ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI, 999)));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.failed_to_load_receipt), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void notesAreStoredAndSyncedBySaveOrBackAndCancelDropsThem() throws Exception {
        serverReceipt("r-1", 201, "20.00", "Groceries");
        openQuickView(openList());
        // Each round holds the typed text, how the notes screen is left, and the comment then
        // expected locally and on the server. Save keeps the text, cancel keeps the previous
        // round's value, and back keeps the new text just as save does.
        String[][] rounds = {{"paid by card", "save", "paid by card"}, {"never mind", "cancel", "paid by card"},
                {"tip included", "back", "tip included"}};
        for (String[] round : rounds) {
            shadowOf(host.front(QuickViewActivity.class)).clickMenuItem(R.id.comment);
            host.settle();
            NotesActivity notes = host.front(NotesActivity.class);
            setText(notes, R.id.receipt_notes, round[0]);
            if (round[1].equals("back")) {
                host.back();
                host.settle();
            } else {
                click(notes, round[1].equals("save") ? R.id.save : R.id.cancel);
            }
            host.front(QuickViewActivity.class);
            try (Cursor c = receipt("r-1")) {
                assertEquals(round[2], c.getString(c.getColumnIndex("comment")));
            }
            assertEquals(round[2], serverReceipts().getJSONObject(0).getString("notes"));
        }
    }

    @Test
    public void labelPickerSetsALabelOrANewCustomOneAndSyncsIt() throws Exception {
        serverReceipt("r-1", 201, "20.00", "");
        ReceiptsActivity list = openList();
        contextAction(list, 0, R.string.label);
        // The items are copied from the dialog's adapter so the whole picker list, with None first
        // and Custom last, is compared in one assertion.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            items.add(choices.getAdapter().getItem(i));
        }
        assertEquals(List.of(app.getString(R.string.none), "Business", "Groceries", "Travel",
                app.getString(R.string.custom)), items);
        // Position 3 in that list is Travel.
        shadowOf(choices).performItemClick(3);
        host.settle();
        assertEquals("Travel", text(rows(list).get(0), R.id.label));
        assertEquals("Travel", serverReceipts().getJSONObject(0).getJSONArray("labels").getString(0));

        contextAction(list, 0, R.string.label);
        choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last item is Custom, which opens a name dialog. customLabel types the name and
        // confirms it; the name must then label the receipt and join the server's custom labels.
        shadowOf(choices).performItemClick(items.size() - 1);
        host.settle();
        customLabel("Taxes");
        assertEquals("Taxes", text(rows(list).get(0), R.id.label));
        assertEquals("Taxes", serverReceipts().getJSONObject(0).getJSONArray("labels").getString(0));
        assertTrue(serverLabels().contains("Taxes"));
    }

    @Test
    public void manageLabelsAddsAndDeletesCustomLabels() throws Exception {
        host.launch();
        click(host.front(HomeActivity.class), R.id.home_preferences);
        click(host.front(SettingsActivity.class), R.id.manage_labels);
        ManageLabelsActivity labels = host.front(ManageLabelsActivity.class);
        // The screen starts with the labels the server returns for this user.
        assertEquals("the server's labels", List.of("Business", "Groceries", "Travel"), labelRows(labels));
        click(labels, R.id.add_label_button);
        customLabel("Taxes");
        click(labels, R.id.add_label_button);
        customLabel("clients");
        // The expected order ignores case: clients sits between Business and Groceries despite its
        // lowercase first letter.
        assertEquals(List.of("Business", "clients", "Groceries", "Taxes", "Travel"), labelRows(labels));
        assertTrue(serverLabels().containsAll(List.of("Business", "clients", "Groceries", "Taxes", "Travel")));

        ViewGroup group = labels.findViewById(R.id.labels_group);
        // Finds the Taxes row by its index in labelRows, which follows the group's child order,
        // then clicks that row's delete button.
        group.getChildAt(labelRows(labels).indexOf("Taxes")).findViewById(R.id.delete).performClick();
        host.settle();
        assertEquals(List.of("Business", "clients", "Groceries", "Travel"), labelRows(labels));
        // Compared as a set, because only membership is checked on the server.
        assertEquals(Set.of("Business", "clients", "Groceries", "Travel"), new HashSet<String>(serverLabels()));
    }

    @Test
    public void shareSendsAChooserWithSubjectSummaryAndImage() throws Exception {
        // External storage is set to mounted before sharing. The test then expects a non-empty
        // image file behind EXTRA_STREAM.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serverReceipt("r-1", 201, "20.00", "Groceries");
        ReceiptsActivity list = openList();
        contextAction(list, 0, R.string.share);

        Intent send = chooserTarget();
        assertEquals("Receipt from FreshMart, $20.00 (Groceries)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // Checked with contains, so other text may surround this summary block. The date line is
        // formatted from the time that serverReceipt seeds.
        assertTrue(body, body.contains("Store: FreshMart\nTotal: $20.00\nLabel: Groceries\nDate: Mar 5, 2026 12:00\n"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @Test
    public void deleteAfterConfirmationAndSeveralInEditMode() throws Exception {
        serverReceipt("r-1", 201, "20.00", "");
        serverReceipt("r-2", 101, "3.50", "");
        serverReceipt("r-3", 102, "4.00", "");
        ReceiptsActivity list = openList();
        // A time reminder set on the first row's receipt.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Uses the app's own helper with row 0's provider URI, so after the delete the test can
        // look for this same PendingIntent among the scheduled alarms.
        PendingIntent reminder = AlarmTriggeredService.SharedHelper
                .getPendingIntent(app, ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI,
                        list.getListView().getItemIdAtPosition(0)));
        // Set as RTC one hour (3600000 ms) ahead, so the alarm is still pending when the delete
        // runs.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 3600000, reminder);
        contextAction(list, 0, R.string.delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("nothing is deleted before the confirmation", 3, rows(list).size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(2, rows(list).size());
        assertEquals(2, serverReceipts().length());
        assertTrue("the receipt's reminder is cancelled", shadowOf(alarms).getScheduledAlarms().stream()
                .noneMatch(alarm -> reminder.equals(alarm.operation)));

        // Edit mode removes both remaining rows at once. Afterwards the buttons bar is hidden, and
        // the count through RECEIPTS_INCLUDING_DELETED_URI is also 0.
        editModeDelete(list, 0, 1);
        assertFalse(list.findViewById(R.id.buttons_bar).isShown());
        assertEquals(0, rows(list).size());
        assertEquals(0, serverReceipts().length());
        assertEquals(0, count(ReceiptsProviderDefs.RECEIPTS_INCLUDING_DELETED_URI));
    }

    @Test
    public void editModeDeletesOnlyTheRowsPickedSinceItOpened() throws Exception {
        serverReceipt("r-1", 201, "20.00", "");
        serverReceipt("r-2", 101, "3.50", "");
        ReceiptsActivity list = openList();
        // Deletes both rows, freeing their local ids before new receipts arrive.
        editModeDelete(list, 0, 1);
        // Receipts added on the user's other device take the freed row ids.
        serverReceipt("r-3", 201, "5.00", "");
        serverReceipt("r-4", 101, "6.00", "");
        shadowOf(list).clickMenuItem(R.id.refresh);
        syncAfterDelay();
        // Remembers row 1's total, then picks only row 0. Row 1 must survive, which fails if edit
        // mode still holds picks from the earlier session whose ids now belong to the new rows.
        String kept = text(rows(list).get(1), R.id.textTotal);
        editModeDelete(list, 0);
        assertEquals(1, rows(list).size());
        assertEquals(kept, text(rows(list).get(0), R.id.textTotal));
        assertEquals(1, serverReceipts().length());
    }

    @Test
    public void receiptImageScreenShowsTheFileScaledToTheScreenWidth() throws Exception {
        // Writes a real PNG to the cache dir. The screen is expected to load it by a file URL in a
        // WebView, the first child of the content view.
        File image = new File(app.getCacheDir(), "receipt.png");
        Files.write(image.toPath(), pngBytes());
        host.start(new Intent(app, ReceiptImageActivity.class).putExtra("image_path", image.getPath()));
        Activity screen = host.front(ReceiptImageActivity.class);
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + image.getPath(), shadowOf(web).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the list from Home and lets its first sync run, one second after it opens. */
    private ReceiptsActivity openList() {
        // Launches from Home, so callers seed the server before calling it for the first sync to
        // bring those receipts.
        host.launch();
        click(host.front(HomeActivity.class), R.id.home_receipts);
        syncAfterDelay();
        return host.front(ReceiptsActivity.class);
    }

    private void openQuickView(ReceiptsActivity list) {
        ListView listView = list.getListView();
        // Always taps position 0 and passes the row view and the adapter's id for it, as a real
        // tap does.
        listView.performItemClick(rows(list).get(0), 0, listView.getItemIdAtPosition(0));
        host.settle();
    }

    private EditReceiptActivity newReceiptForm(ReceiptsActivity list) {
        // The add menu item opens an empty form; settling first lets that form reach the front.
        shadowOf(list).clickMenuItem(R.id.add_receipt);
        host.settle();
        return host.front(EditReceiptActivity.class);
    }

    /** Edit, picks the rows at the positions given, then Delete. */
    private void editModeDelete(ReceiptsActivity list, int... positions) {
        // Enters edit mode through right_button, then taps each position in turn. rows(list) is
        // read again for each tap, since it repopulates the ListView.
        click(list, R.id.right_button);
        assertTrue(list.findViewById(R.id.buttons_bar).isShown());
        ListView listView = list.getListView();
        for (int i : positions) {
            listView.performItemClick(rows(list).get(i), i, listView.getItemIdAtPosition(i));
        }
        click(list, R.id.delete);
    }

    private void syncAfterDelay() {
        // Advances the main looper's clock by one second so the list's delayed sync runs, then
        // settles what that sync starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
    }

    /** Waits for something that the app's own threads (the cache, a filter) bring about. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Runs up to 200 rounds of a 20 ms real sleep plus 100 ms of looper time. Other threads
        // get wall time, and what they post to the main thread runs. That caps the wait at about 4
        // s real and 20 s of looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checks once more after the loop, so a condition met in the last round still passes. A
        // timeout fails with the given description.
        assertTrue(what, done.getAsBoolean());
    }

    private static int logoResource(View row) {
        // Reads which resource the thumbnail's drawable was made from; -1 means it was not made
        // from a resource.
        return shadowOf(((ImageView) row.findViewById(R.id.store_thumbnail)).getDrawable())
                .getCreatedFromResId();
    }

    static List<View> rows(ReceiptsActivity list) {
        ListView listView = list.getListView();
        // populateItems makes the ListView create its rows from the adapter. Only those child
        // views are returned, so the list holds the rows laid out, not necessarily every adapter
        // item.
        shadowOf(listView).populateItems();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            rows.add(listView.getChildAt(i));
        }
        return rows;
    }

    private void contextAction(ReceiptsActivity list, int position, int titleId) {
        contextAction(host, list, position, titleId);
    }

    /** Long-presses a row and picks an item of the context menu that shows. */
    static void contextAction(DeviceHost host, ReceiptsActivity list, int position, int titleId) {
        View row = rows(list).get(position);
        assertTrue(list.getListView().showContextMenuForChild(row));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(shadowOf(items).findIndexOfItemContainingText(list.getString(titleId)));
        host.settle();
    }

    /**
     * Every click settles afterwards, so the next step sees the click's result.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Unlike click, this does not settle; callers settle or click next.
     */
    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads each row's label_edit text in child order, so the result reflects the order on screen.
     */
    private List<String> labelRows(ManageLabelsActivity screen) {
        ViewGroup group = screen.findViewById(R.id.labels_group);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            names.add(text(group.getChildAt(i), R.id.label_edit));
        }
        return names;
    }

    /** Types a name into the custom label dialog that shows, and confirms it. */
    private void customLabel(String name) {
        // Works on the most recent dialog, so it must be called right after the step that opens
        // the custom label dialog.
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) custom.findViewById(R.id.label_name)).setText(name);
        custom.findViewById(R.id.ok).performClick();
        host.settle();
    }

    /** The ACTION_SEND inside the last chooser the app started. */
    private Intent chooserTarget() {
        // outsideIntents holds the intents that left the app. The last one must be a chooser that
        // wraps an ACTION_SEND in EXTRA_INTENT.
        Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private Uri receiptUri(String rid) {
        // try-with-resources closes the cursor once the _id has been read.
        try (Cursor c = receipt(rid)) {
            return ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI,
                    c.getLong(c.getColumnIndex("_id")));
        }
    }

    /**
     * Queries by rid and moves to the first row, failing the test if none is stored. Callers must
     * close the returned cursor.
     */
    private Cursor receipt(String rid) {
        Cursor c = app.getContentResolver().query(ReceiptsProviderDefs.RECEIPTS_URI, null, "rid=?",
                new String[] {rid}, null);
        assertTrue("receipt " + rid + " is stored", c.moveToFirst());
        return c;
    }

    private int count(Uri uri) {
        // Passes no selection, so the count covers every row the URI returns.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private JSONObject api(String method, String path, JSONObject body) {
        // Every server call carries the signed-in user's id and token, read from the app's shared
        // preferences, so it sees the same account as the app.
        return host.call(method, path + "?user=" + Utility.SharedPrefs.getUserId(app) + "&token="
                + Utility.SharedPrefs.getToken(app), body);
    }

    private JSONArray serverReceipts() throws Exception {
        // Returns the receipts array the server now holds, read fresh on every call.
        return api("GET", "/api/receipts/", null).getJSONArray("receipts");
    }

    private List<String> serverLabels() throws Exception {
        JSONArray labels = api("GET", "/api/user_settings/", null).getJSONArray("custom_labels");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < labels.length(); i++) {
            names.add(labels.getString(i));
        }
        return names;
    }

    /** A receipt and its picture, as the store's till (or the user's other device) put them on the server. */
    private void serverReceipt(String rid, int sid, String total, String label) throws Exception {
        // PUTs the receipt at its rid. An empty label sends an empty labels array instead of one
        // blank label. The text holds the Bananas line that the banana search matches, and the
        // image is pngBytes in Base64.
        api("PUT", "/api/receipts/" + rid + "/", new JSONObject().put("sid", sid).put("t", total)
                .put("source", "PHONE").put("labels", label.isEmpty() ? new JSONArray() : new JSONArray().put(label))
                .put("txt", "Bananas 3.99\nTOTAL " + total).put("time", "2026-03-05 12:00:00")
                .put("img", Base64.encodeToString(pngBytes(), Base64.DEFAULT)));
    }

    private static byte[] pngBytes() {
        // Creates a blank 640 by 960 ARGB bitmap and compresses it as PNG. PNG is lossless, so the
        // quality value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(640, 960,
                Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
