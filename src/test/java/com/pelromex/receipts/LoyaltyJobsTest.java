/*
 * Drives the loyalty screens end to end: each test posts purchases to a local backend as till
 * receipts, opens the cards list from Home, and checks what the list, a single card, the terms
 * page and the redeem dialog show. setUp gives every test a fresh DeviceHost with its backend
 * started and a signed-in user, whose id the server helper puts into every request URL. The
 * helpers depend on order: open launches the app, openCard needs a list whose rows row can find,
 * and host.settle follows each tap so the screen read next is the one that tap produced.
 * Thumbnails and barcode files arrive asynchronously, so those checks go through waitFor instead
 * of a single settle.
 */
package com.pelromex.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.User;
import com.pelromex.receipts.ui.HomeActivity;
import com.pelromex.receipts.ui.LoyaltyCardActivity;
import com.pelromex.receipts.ui.LoyaltyCardsActivity;
import com.pelromex.receipts.ui.TermsAndConditionsActivity;
import com.pelromex.receipts.ui.UseCouponDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyJobsTest {
    /**
     * Franchise names as shown in each list row; row matches them exactly against
     * R.id.franchise_name, so they must equal what the backend serves for the stamp program of
     * store 101 and the cashback program of store 201.
     */
    private static final String AROMA = "Aroma Coffee";
    private static final String FRESHMART = "FreshMart Groceries";
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    /**
     * Server id of the signed-in user, sent as the user parameter of every API call.
     */
    private int user;
    /**
     * Counter that makes each posted receipt id unique within a test; it is pre-incremented, so
     * the first id is R1.
     */
    private int receipts;

    @Before
    public void setUp() {
        host = new DeviceHost();
        host.startBackend();
        user = host.signedInUser("loyal@example.com", "secret1");
    }

    @Test
    public void cardsListShowsEachCardsProgressAndRefreshes() throws Exception {
        LoyaltyCardsActivity cards = open();
        // Before any purchase the server has no progress, so the empty view shows and the list has
        // no rows.
        assertTrue(cards.findViewById(R.id.empty).isShown());
        assertEquals(0, cards.getListView().getCount());

        // Three 6.00 purchases at store 101 become 3 of 5 stamps; one 40.00 purchase at store 201
        // becomes the $2.00 cashback balance checked below.
        purchases(101, "6.00", 3);
        purchases(201, "40.00", 1);
        // The purchases exist only on the server, so the list shows them only after the refresh
        // menu item syncs.
        shadowOf(cards).clickMenuItem(R.id.refresh);
        host.settle();
        assertFalse(cards.findViewById(R.id.empty).isShown());
        assertEquals(2, cards.getListView().getCount());
        assertEquals("3 of 5 stamps", text(row(cards, AROMA), R.id.progress));
        assertEquals("One free coffee of any size", text(row(cards, AROMA), R.id.reward_description));
        assertEquals("Cashback balance: $2.00", text(row(cards, FRESHMART), R.id.progress));
        // Polls until the thumbnail no longer comes from the default placeholder resource, that
        // is, until the downloaded store image has replaced it.
        waitFor(() -> shadowOf(((ImageView) row(cards, AROMA).findViewById(R.id.store_thumbnail)).getDrawable())
                .getCreatedFromResId() != R.drawable.default_thumb);

        // Two more purchases bring the stamps to 5 of 5, so after refresh the progress text
        // switches to the ready-to-redeem string.
        purchases(101, "6.00", 2);
        shadowOf(cards).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(app.getString(R.string.loyalty_ready_to_redeem), text(row(cards, AROMA), R.id.progress));
    }

    @Test
    public void anOpenCardRedrawsWhenItsProgressSyncAnswers() throws Exception {
        purchases(101, "6.00", 3);
        LoyaltyCardsActivity cards = open();
        // The list's sync time is recorded so the sleep below ends just past 5000 ms after it;
        // Math.max keeps the sleep from going negative when that time has already passed.
        long listSynced = System.currentTimeMillis();
        purchases(101, "6.00", 2);  // two more purchases while the list is open
        Thread.sleep(Math.max(0, listSynced + 5001 - System.currentTimeMillis()));  // the card syncs only 5 s after the list
        LoyaltyCardActivity card = openCard(cards, AROMA);

        assertEquals(AROMA, text(card, R.id.banner_top_text));
        assertEquals("Collect 5 stamps, get a free coffee", text(card, R.id.reward_headline));
        assertNotNull(((ImageView) card.findViewById(R.id.background)).getDrawable());
        ViewGroup stamps = card.findViewById(R.id.stamps_table);
        // Five stamps are laid out as a full first row of four plus a second row in which only the
        // first slot is filled and stamp2 is hidden.
        assertEquals(2, stamps.getChildCount());
        for (int id : new int[] {R.id.stamp1, R.id.stamp4, R.id.checkmark1, R.id.checkmark4}) {
            assertTrue(stamps.getChildAt(0).findViewById(id).isShown());
        }
        assertTrue(stamps.getChildAt(1).findViewById(R.id.checkmark1).isShown());
        assertFalse(stamps.getChildAt(1).findViewById(R.id.stamp2).isShown());
        // A stamp program hides the cashback area; the cashback test checks the reverse by
        // asserting the stamps table is hidden.
        assertFalse(card.findViewById(R.id.cashback_area).isShown());
        assertEquals("Minimum purchase: $5.00", text(card, R.id.minimum_purchase));
        assertEquals(app.getString(R.string.loyalty_ready_to_redeem), text(card, R.id.progress_status));
        assertTrue(card.findViewById(R.id.redeem).isShown());
        assertFalse(card.findViewById(R.id.redeem_disabled).isShown());
    }

    @Test
    public void termsOpenTheProgramsTerms() throws Exception {
        purchases(101, "6.00", 1);
        LoyaltyCardActivity card = openCard(open(), AROMA);
        card.findViewById(R.id.terms_and_conditions).performClick();
        host.settle();
        TermsAndConditionsActivity terms = host.front(TermsAndConditionsActivity.class);
        assertEquals("One stamp per purchase of 5.00 or more.", text(terms, R.id.terms_and_conditions));
    }

    @Test
    public void redeemShowsTheBarcodeRecordsTheRedeemAndRedraws() throws Exception {
        purchases(201, "40.00", 1);
        LoyaltyCardActivity card = openCard(open(), FRESHMART);
        assertEquals("$2.00", text(card, R.id.cashback_balance_amount));
        assertFalse(card.findViewById(R.id.stamps_table).isShown());
        // Waits until program 502's row names a cached barcode file with content, so the redeem
        // dialog below has an image to show.
        waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(ReceiptsProviderDefs.LOYALTY_PROGRAMS_URI, null,
                    "server_id=502", null, null)) {
                return c.moveToFirst() && new File(c.getString(c.getColumnIndexOrThrow("barcode_img_cached"))).length() > 0;
            }
        });

        card.findViewById(R.id.redeem).performClick();
        host.settle();
        UseCouponDialog dialog = (UseCouponDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cashback: $2.00", text(dialog.findViewById(R.id.headline)));
        assertNotNull(((ImageView) dialog.findViewById(R.id.barcode_image)).getDrawable());
        dialog.findViewById(R.id.mark_as_used).performClick();
        host.settle();
        assertEquals("$0.00", text(card, R.id.cashback_balance_amount));
        assertTrue(card.findViewById(R.id.redeem_disabled).isShown());
        // The redeem must also reach the server: one redeem recorded and the earned cashback reset
        // to zero.
        JSONObject onServer = progress(502);
        assertEquals(1, onServer.getInt("redeems"));
        assertEquals("0.00", onServer.getString("cashback_earned"));

        // Leaving for the terms page and coming back makes the card show its balance again, and it
        // must still read the post-redeem $0.00.
        card.findViewById(R.id.terms_and_conditions).performClick();
        host.settle();
        host.back();  // the card comes back after the redeem
        assertEquals("$0.00", text(host.front(LoyaltyCardActivity.class), R.id.cashback_balance_amount));
    }

    @Test
    public void aCardThatIsNotFullShowsRedeemDisabled() throws Exception {
        purchases(101, "6.00", 3);
        LoyaltyCardActivity card = openCard(open(), AROMA);
        // 3 of 5 stamps leaves 5 - 3 = 2 to go, and an incomplete card shows only the disabled
        // redeem button.
        assertEquals("2 more to go", text(card, R.id.progress_status));
        assertTrue(card.findViewById(R.id.redeem_disabled).isShown());
        assertFalse(card.findViewById(R.id.redeem).isShown());
    }

    /** Opens the app from its start and taps Home's loyalty tile. */
    private LoyaltyCardsActivity open() {
        host.launch();
        host.front(HomeActivity.class).findViewById(R.id.home_loyalty).performClick();
        host.settle();
        return host.front(LoyaltyCardsActivity.class);
    }

    /**
     * Clicks the named row through performItemClick with the row's adapter position and id, as a
     * user tap would, then returns the card screen that comes to the front.
     */
    private LoyaltyCardActivity openCard(LoyaltyCardsActivity cards, String franchise) {
        ListView list = cards.getListView();
        View row = row(cards, franchise);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle();
        return host.front(LoyaltyCardActivity.class);
    }

    private View row(LoyaltyCardsActivity cards, String franchise) {
        ListView list = cards.getListView();
        // populateItems lays the adapter's rows out as ListView children; without it getChildCount
        // could be zero and no row would be found.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i).findViewById(R.id.franchise_name)).equals(franchise)) {
                return list.getChildAt(i);
            }
        }
        // A missing card fails the test with its name instead of returning null to the caller.
        throw new AssertionError("No card " + franchise);
    }

    /** Purchases at a store, sent to the server as the till's receipts. */
    private void purchases(int store, String total, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each purchase is a separate receipt with its own id, store id, total and text, so
            // repeated totals still count as separate purchases.
            server("POST", "receipts", new JSONObject().put("user", user).put("rid", "R" + ++receipts)
                    .put("sid", store).put("t", total).put("txt", "Purchase"));
        }
    }

    private JSONObject progress(long program) throws Exception {
        // Fetches all of the user's loyalty progress and returns the entry for the given program
        // id, failing if the server has none.
        JSONArray all = server("GET", "user_loyalty", null).getJSONArray("user_loyalty");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("loyalty_id") == program) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("No progress for " + program);
    }

    private JSONObject server(String method, String resource, JSONObject body) {
        // The token is read from the app's stored user, so server calls authenticate as the same
        // signed-in user the app uses.
        return host.call(method, "/api/" + resource + "/?user=" + user + "&token=" + User.getToken(app), body);
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Lets the app settle until the condition holds; images come in on the app's own loader thread. */
    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Allows 20 seconds; each round settles the app first, then checks, and sleeps 50 ms
        // between rounds, so a condition that never holds fails with "timed out".
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            host.settle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
