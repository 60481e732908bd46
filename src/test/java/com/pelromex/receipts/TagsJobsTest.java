/*
 * Drives the tag screens and the expense report screen end to end against the backend started in
 * setUp. Tag tests seed or read tags through /api/tags/ with the signed-in user's auth query. They
 * then walk from Home through Settings and Manage tags to the tag-type list and Add tag. Report
 * tests post receipts with UTC times and pick dates in the form's DatePickerDialogs. They then
 * read the mail file that the server writes to its outbox folder, reached by reflection. Tests
 * that change the default time zone rely on restoreTimeZone to put back the zone captured when the
 * test instance was made.
 */
package com.pelromex.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelromex.receipts.ui.AddTagActivity;
import com.pelromex.receipts.ui.EditReceiptActivity;
import com.pelromex.receipts.ui.ExpenseReportsActivity;
import com.pelromex.receipts.ui.HomeActivity;
import com.pelromex.receipts.ui.ManageTagsActivity;
import com.pelromex.receipts.ui.ReceiptsActivity;
import com.pelromex.receipts.ui.SettingsActivity;
import com.pelromex.receipts.ui.TagTypesActivity;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TagsJobsTest {
    /**
     * Used to sign in, and expected as the recipient the report form fills in by default.
     */
    private static final String EMAIL = "tags@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private BackendServer backend;
    /**
     * Query string of the form "?user=<id>&token=<token>", appended to each /api/ path the tests
     * call directly so the server accepts them as this user.
     */
    private String auth;
    /**
     * Captured when JUnit creates the test instance, which happens once per test, so it is the
     * zone in force before any test changes it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Before
    public void setUp() {
        host = new DeviceHost();
        backend = host.startBackend();
        int user = host.signedInUser(EMAIL, "secret1");
        auth = "?user=" + user + "&token=" + Utility.SharedPrefs.getToken(app);
    }

    @Test
    public void manageTagsListsEachTagWithItsTypesThumbnailAndDeletesOne() throws Exception {
        // Two tags of different types are paired on the server first, so Manage tags has to fetch
        // them rather than show local data.
        host.call("POST", "/api/tags/" + auth, new JSONObject().put("tag_id", "FOB-1").put("tag_type_id", 1));
        host.call("POST", "/api/tags/" + auth, new JSONObject().put("tag_id", "STK-2").put("tag_type_id", 2));
        ManageTagsActivity screen = openManageTags();

        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.pair_tags_group);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Rows are expected in pairing order, FOB-1 then STK-2, and each row must show a type
            // thumbnail.
            assertEquals(i == 0 ? "FOB-1" : "STK-2", text(rows.getChildAt(i), R.id.tag_id_edit));
            assertNotNull("thumbnail of row " + i,
                    ((ImageView) rows.getChildAt(i).findViewById(R.id.tag_type_thumbnail)).getDrawable());
        }

        // Deleting the first row must remove it both from the screen and from the server's list
        // for this user.
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        host.settle();
        assertEquals(1, rows.getChildCount());
        assertEquals("STK-2", text(rows.getChildAt(0), R.id.tag_id_edit));
        JSONArray serverTags = host.call("GET", "/api/tags/" + auth, null).getJSONArray("tags");
        assertEquals(1, serverTags.length());
        assertEquals("STK-2", serverTags.getJSONObject(0).getString("tag_id"));
    }

    @Test
    public void manageTagsListsATagWhoseTypeIsNoLongerOfferedAndTheTagsAfterIt() throws Exception {
        host.call("POST", "/api/tags/" + auth, new JSONObject().put("tag_id", "FOB-1").put("tag_type_id", 1));
        host.call("POST", "/api/tags/" + auth, new JSONObject().put("tag_id", "STK-2").put("tag_type_id", 2));
        // The key fob type is retired from the server's list; tags of it stay paired.
        java.lang.reflect.Field types = BackendServer.class.getDeclaredField("tagTypes");
        types.setAccessible(true);
        ((java.util.Map<?, ?>) types.get(backend)).remove(1);

        ViewGroup rows = (ViewGroup) openManageTags().findViewById(R.id.pair_tags_group);
        assertEquals(2, rows.getChildCount());
        // The row after the tag with the unlisted type must still appear, so the listing does not
        // stop at a type it cannot find.
        assertEquals("STK-2", text(rows.getChildAt(1), R.id.tag_id_edit));
    }

    @Test
    public void pairingATagOfAPickedTypeStoresItAndClosesBothScreens() throws Exception {
        // A second account pairs TAKEN-1, so when this user tries the same id later the server
        // refuses it as already paired, since tag ids are unique across users.
        JSONObject other = host.call("POST", "/api/register/",
                new JSONObject().put("email", "other@example.com").put("password", "secret2"));
        host.call("POST", "/api/tags/?user=" + other.getInt("user") + "&token=" + other.getString("token"),
                new JSONObject().put("tag_id", "TAKEN-1").put("tag_type_id", 2));
        openManageTags().findViewById(R.id.add_tag_button).performClick();
        host.settle();

        ListView types = host.front(TagTypesActivity.class).getListView();
        // populateItems lays out the list's child views so getChildAt returns rows to read and
        // click.
        shadowOf(types).populateItems();
        assertEquals(2, types.getCount());
        assertEquals("Key fob", text(types.getChildAt(0), R.id.tag_type_name));
        // Position 1 is the second offered type; the later checks show it is Sticker, with
        // tag_type_id 2.
        types.performItemClick(types.getChildAt(1), 1, types.getItemIdAtPosition(1));
        host.settle();

        AddTagActivity add = host.front(AddTagActivity.class);
        assertEquals("Sticker", text(add.getWindow().getDecorView(), R.id.tag_type_name));
        assertEquals("Code printed under the sticker's logo", text(add.getWindow().getDecorView(), R.id.tag_id_description));
        assertNotNull(((ImageView) add.findViewById(R.id.tag_type_image)).getDrawable());
        add.findViewById(R.id.show_me).performClick();
        host.settle();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertNotNull(((ImageView) help.findViewById(R.id.add_tag_help_img)).getDrawable());
        // A click on the help dialog's main view dismisses it.
        help.findViewById(R.id.main).performClick();
        assertFalse(help.isShowing());

        // Three saves in turn: an empty id is refused with the app's own tag_id_required text, a
        // taken id shows the server's refusal text word for word, and a fresh id closes AddTag, so
        // save returns null.
        assertEquals(app.getString(R.string.tag_id_required), save(add, ""));
        assertEquals("Tag TAKEN-1 is already paired", save(add, "TAKEN-1"));
        assertNull(save(add, "STK-77"));

        // Saving closed both AddTag and the type list, leaving Manage tags in front with the new
        // tag as its only row.
        ViewGroup rows = (ViewGroup) host.front(ManageTagsActivity.class).findViewById(R.id.pair_tags_group);
        assertEquals(1, rows.getChildCount());
        assertEquals("STK-77", text(rows.getChildAt(0), R.id.tag_id_edit));
        JSONObject tag = host.call("GET", "/api/tags/" + auth, null).getJSONArray("tags").getJSONObject(0);
        assertEquals("STK-77", tag.getString("tag_id"));
        assertEquals(2, tag.getInt("tag_type_id"));
    }

    @Test
    public void expenseReportMailsTheReceiptsInRangeAndRemembersTheRecipients() throws Exception {
        // The phone keeps New York time; a receipt made in the app just now is in range.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Ninety days back, this receipt falls outside any range the test picks later (at most 60
        // days back to today), so it must not appear in the mail.
        addServerReceipt("too-old", new Date(System.currentTimeMillis() - 90 * 86400000L));
        host.launch().findViewById(R.id.home_receipts).performClick();
        host.settle();
        shadowOf(host.front(ReceiptsActivity.class)).clickMenuItem(R.id.add_receipt);
        host.settle();
        EditReceiptActivity form = host.front(EditReceiptActivity.class);
        ((TextView) form.findViewById(R.id.store_name_in_table)).setText("FreshMart");
        ((TextView) form.findViewById(R.id.total_in_table)).setText("12.50");
        form.findViewById(R.id.save).performClick();
        host.settle();
        host.back();  // the receipts list, to Home
        ExpenseReportsActivity report = openExpenseReports();
        // A new form fills in the signed-in email as recipient and shows no label.
        assertEquals(EMAIL, text(report.getWindow().getDecorView(), R.id.recipients_in_table));
        assertEquals(app.getString(R.string.none), text(report.getWindow().getDecorView(), R.id.label_in_table));

        // An end before the start pulls the start back to it; a later end leaves the start there.
        pickDate(report, R.id.end_date_in_table, -60);
        assertEquals(text(report.getWindow().getDecorView(), R.id.end_date_in_table),
                text(report.getWindow().getDecorView(), R.id.start_date_in_table));
        // Setting the end back to today puts the receipt just made in the app inside the range;
        // the start stays 60 days back.
        pickDate(report, R.id.end_date_in_table, 0);

        ((TextView) report.findViewById(R.id.recipients_in_table)).setText("boss@example.com, " + EMAIL);
        report.findViewById(R.id.save).performClick();
        host.settle();

        assertEquals(app.getString(R.string.expense_report_success), ShadowToast.getTextOfLatestToast());
        // Confirms that Home is in front again after the report was sent.
        host.front(HomeActivity.class);
        File[] mails = outbox().listFiles();
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
        assertTrue(mail, mail.startsWith("To: boss@example.com," + EMAIL + "\n"));
        // Only the receipt made in the app counts: the one from 90 days ago is outside the range.
        assertTrue(mail, mail.contains("Receipts: 1\n"));
        // 12.50 is the total typed into the form for that single receipt.
        assertTrue(mail, mail.contains("Total: 12.50\n"));

        report = openExpenseReports();
        assertEquals("boss@example.com," + EMAIL, text(report.getWindow().getDecorView(), R.id.recipients_in_table));
    }

    @Test
    public void expenseReportTakesTheWholeOfItsFirstAndLastDays() throws Exception {
        // The phone keeps UTC, as the server's receipt times do.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // In UTC, first-morning is at 00:00:01 ten days ago and last-evening at 23:59:01 five days
        // ago (SECOND stays 1). day-after is exactly one day later, outside the range. Picking -10
        // to -5 must therefore count 2 receipts, proving the range covers the whole of both end
        // days.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, -10);
        when.set(Calendar.HOUR_OF_DAY, 0);
        when.set(Calendar.MINUTE, 0);
        when.set(Calendar.SECOND, 1);
        addServerReceipt("first-morning", when.getTime());
        when.add(Calendar.DAY_OF_MONTH, 5);
        when.set(Calendar.HOUR_OF_DAY, 23);
        when.set(Calendar.MINUTE, 59);
        addServerReceipt("last-evening", when.getTime());
        addServerReceipt("day-after", new Date(when.getTimeInMillis() + 86400000L));

        ExpenseReportsActivity report = openExpenseReports();
        pickDate(report, R.id.start_date_in_table, -10);
        pickDate(report, R.id.end_date_in_table, -5);
        report.findViewById(R.id.save).performClick();
        host.settle();

        String mail = new String(Files.readAllBytes(outbox().listFiles()[0].toPath()), "UTF-8");
        assertTrue(mail, mail.contains("Receipts: 2\n"));
    }

    @Test
    public void expenseReportWithoutRecipientsIsRefused() throws Exception {
        ExpenseReportsActivity report = openExpenseReports();
        ((TextView) report.findViewById(R.id.recipients_in_table)).setText(" ");
        report.findViewById(R.id.save).performClick();
        host.settle();

        // The refusal uses the app's recipients_required text, and the form stays in front.
        assertEquals(app.getString(R.string.recipients_required), alertMessage());
        host.front(ExpenseReportsActivity.class);
        // The outbox folder may not exist yet; either way no mail may be in it.
        assertFalse(outbox().exists() && outbox().listFiles().length > 0);
    }

    /** From the app's start: Home, its Preferences tile, then Manage tags. */
    private ManageTagsActivity openManageTags() {
        host.launch().findViewById(R.id.home_preferences).performClick();
        host.settle();
        host.front(SettingsActivity.class).findViewById(R.id.manage_tags).performClick();
        host.settle();
        return host.front(ManageTagsActivity.class);
    }

    /** From the app's start (or Home, when it is in front): its Expense reports tile. */
    private ExpenseReportsActivity openExpenseReports() {
        // Launches the app when nothing is in front; otherwise Home must already be in front, or
        // front(HomeActivity.class) fails.
        Activity home = host.front() == null ? host.launch() : host.front(HomeActivity.class);
        home.findViewById(R.id.home_reports).performClick();
        host.settle();
        return host.front(ExpenseReportsActivity.class);
    }

    /** Types the tag id, saves, and returns the error shown, or null when AddTag closed. */
    private String save(AddTagActivity add, String tagId) {
        ((TextView) add.findViewById(R.id.tag_id_edit)).setText(tagId);
        add.findViewById(R.id.save).performClick();
        host.settle();
        // An identity check: if AddTag is no longer the front activity, the save closed it and
        // counts as success.
        if (host.front() != add) {
            return null;
        }
        String message = alertMessage();
        // The alert is dismissed so the next save starts with no dialog left over the screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    private void pickDate(Activity activity, int field, int daysFromNow) {
        activity.findViewById(field).performClick();
        host.settle();
        // The cast assumes the field's click opened a DatePickerDialog as the most recent dialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromNow);
        // Calendar.MONTH is zero-based, as updateDate expects, so the fields pass straight
        // through; daysFromNow may be negative, as in -60.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button applies the picked date to the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void addServerReceipt(String rid, Date when) throws Exception {
        // Times are written in UTC as "yyyy-MM-dd HH:mm:ss" whatever the default zone is, for
        // example 2024-05-01 00:00:01.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        host.call("POST", "/api/receipts/" + auth, new JSONObject().put("rid", rid).put("t", "12.50")
                .put("store_name", "FreshMart").put("source", "PHONE").put("time", utc.format(when)));
    }

    /** The stand-in's outbox folder (it offers no accessor for it). */
    private File outbox() throws Exception {
        // Reads the server's private outboxDir field by reflection to find the folder its mail
        // files go to.
        java.lang.reflect.Field field = BackendServer.class.getDeclaredField("outboxDir");
        field.setAccessible(true);
        return (File) field.get(backend);
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test unless the latest alert dialog is still showing, so a dialog that was
        // already dismissed is never read.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static String text(View root, int id) {
        // Assumes the id names a TextView under root; a missing view makes this throw.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
