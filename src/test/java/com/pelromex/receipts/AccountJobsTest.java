/*
 * Robolectric tests that drive the account screens the way a user would, through DeviceHost. Each
 * test gets a new host and test backend, launches the app, then clicks and fills views of
 * whichever activity is in front. It checks the results in three places: the app's shared
 * preferences, its content provider, and the backend's own answers through host.call. The click,
 * fill and latestError helpers settle the host after each action, so background work and dialogs
 * have finished before the next assert. The assertions also fix the order in which each form
 * checks its fields.
 */
package com.pelromex.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.ui.AccountSettingsActivity;
import com.pelromex.receipts.ui.ChangePasswordActivity;
import com.pelromex.receipts.ui.HomeActivity;
import com.pelromex.receipts.ui.LoginActivity;
import com.pelromex.receipts.ui.PasswordResetActivity;
import com.pelromex.receipts.ui.RegisterActivity;
import com.pelromex.receipts.ui.SettingsActivity;
import com.pelromex.receipts.ui.WelcomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Issue 4: try as trial, sign up, sign in, forgot password, account settings, change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * This is the same Application the launched activities run in, so Utility.SharedPrefs reads
     * here exactly what the screens wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private BackendServer backend;

    /**
     * A new host and backend for every test, so no front activity, preference or server account
     * carries over from an earlier test.
     */
    @Before
    public void setUp() {
        host = new DeviceHost();
        // The backend is kept in a field so that a test can stop it to make the app's requests
        // fail.
        backend = host.startBackend();
    }

    /** Also the backend issue's test: the app keeps the user and token that the stand-in issued. */
    @Test
    public void tryNowOpensHomeInTrialMode() {
        host.launch();
        click(R.id.try_now);
        host.front(HomeActivity.class);
        assertTrue(Utility.SharedPrefs.isTrialMode(app));
        assertFalse(Utility.SharedPrefs.getNeedsAuth(app));
        // The settings answer only has custom_labels when the backend accepts the user id and
        // token the app saved. That shows the trial login really reached the server and was
        // stored.
        JSONObject settings = host.call("GET", "/api/user_settings/?user=" + Utility.SharedPrefs.getUserId(app)
                + "&token=" + Utility.SharedPrefs.getToken(app), null);
        assertTrue("the stand-in knows the app's user and token", settings.has("custom_labels"));
    }

    @Test
    public void signUpChecksTheServersAnswerAndOpensHomeSignedIn() throws Exception {
        // The email is registered straight on the backend first, so the app's own signup with it
        // must get the server's duplicate refusal.
        host.call("POST", "/api/register/", new JSONObject().put("email", "taken@example.com").put("password", "pw"));
        host.launch();
        click(R.id.signup);
        host.front(RegisterActivity.class);

        fill(R.id.user_email, "taken@example.com", R.id.password, "secret1", R.id.retype_password, "secret1");
        click(R.id.signup);
        // The server's message is shown word for word, not replaced by an app string.
        assertEquals("Email already registered", latestError());

        // With the backend down the request fails, and the app falls back to its own
        // registration_failed text.
        backend.stop();
        fill(R.id.user_email, "new@example.com", R.id.password, "secret1", R.id.retype_password, "secret1");
        click(R.id.signup);
        assertEquals(app.getString(R.string.registration_failed), latestError());

        // No fill is done before this click: the form still holds the new address and passwords
        // from the failed attempt.
        host.startBackend();
        click(R.id.signup);
        host.front(HomeActivity.class);
        assertEquals("new@example.com", Utility.SharedPrefs.getUserEmail(app));
        assertFalse(Utility.SharedPrefs.getNeedsAuth(app));
        // An auth success of "1" shows the account exists on the server with exactly the password
        // typed.
        assertEquals("1", auth("new@example.com", "secret1").getString("success"));
    }

    @Test
    public void mismatchedPasswordsAreRefusedAndNothingIsSent() throws Exception {
        host.launch();
        click(R.id.signup);
        fill(R.id.user_email, "mismatch@example.com", R.id.password, "secret1", R.id.retype_password, "secret2");
        click(R.id.signup);

        assertEquals(app.getString(R.string.passwords_must_match), latestError());
        host.front(RegisterActivity.class);
        // "0" from auth shows that no registration request was sent for the mismatched form.
        assertEquals("0", auth("mismatch@example.com", "secret1").getString("success"));
    }

    @Test
    public void signInRequiresBothFieldsShowsTheServersRefusalAndSyncs() throws Exception {
        // The user's credentials are saved first. needs-auth is then set, so launching shows the
        // welcome screen and sign-in starts with the stored email filled in.
        host.signedInUser("back@example.com", "secret1");
        Utility.SharedPrefs.setNeedsAuth(app, true);
        host.launch();
        click(R.id.signin);
        LoginActivity login = host.front(LoginActivity.class);
        assertEquals("back@example.com", text(login, R.id.user_email));

        // The checks run in order: empty email, then empty password, then the server's refusal of
        // a wrong password. Each one shows its own dialog, which latestError closes.
        fill(R.id.user_email, "");
        click(R.id.signin);
        assertEquals(app.getString(R.string.email_address_required), latestError());
        fill(R.id.user_email, "back@example.com");
        click(R.id.signin);
        assertEquals(app.getString(R.string.password_required), latestError());
        fill(R.id.password, "wrong");
        click(R.id.signin);
        assertEquals("Wrong email or password", latestError());

        fill(R.id.password, "secret1");
        click(R.id.signin);
        host.front(HomeActivity.class);
        assertFalse(Utility.SharedPrefs.getNeedsAuth(app));
        // Signing in also runs a sync: the stores table must have filled, and the inbox must hold
        // exactly three rows.
        assertTrue(count(ReceiptsProviderDefs.STORES_URI) > 0);
        assertEquals(3, count(ReceiptsProviderDefs.INBOX_URI));
    }

    @Test
    public void forgotPasswordResetsItOnTheServerAndReturnsToSignIn() throws Exception {
        host.signedInUser("forgot@example.com", "secret1");
        Utility.SharedPrefs.setNeedsAuth(app, true);
        host.launch();
        click(R.id.signin);
        click(R.id.forgot_password);
        PasswordResetActivity reset = host.front(PasswordResetActivity.class);
        assertEquals("forgot@example.com", text(reset, R.id.email_for_password_reset));

        // The reset is done for the email that was prefilled; afterwards the old password no
        // longer authenticates on the server.
        click(R.id.reset_password);
        host.front(LoginActivity.class);
        assertEquals("0", auth("forgot@example.com", "secret1").getString("success"));
    }

    @Test
    public void registeredAccountSettingsOfferChangePasswordAndSignOut() {
        host.signedInUser("account@example.com", "secret1");
        AccountSettingsActivity account = openAccountSettings();
        // A registered user sees the label followed by the email, and the sign_up_now view stays
        // hidden.
        assertEquals(app.getString(R.string.account_info_label) + " account@example.com", text(account, R.id.account_info));
        assertFalse(account.findViewById(R.id.sign_up_now).isShown());

        click(R.id.change_password);
        host.front(ChangePasswordActivity.class);
        // Back from change password returns to account settings, where sign_out is then clicked.
        host.back();
        click(R.id.sign_out);
        host.front(WelcomeActivity.class);
        // Signing out sets needs-auth again, so the next launch asks for sign-in.
        assertTrue(Utility.SharedPrefs.getNeedsAuth(app));
    }

    @Test
    public void trialAccountSettingsWarnBeforeSignOutAndSignUpKeepsTheTrialsData() throws Exception {
        host.launch();
        click(R.id.try_now);
        AccountSettingsActivity account = openAccountSettings();
        assertEquals(app.getString(R.string.account_info_label) + " " + app.getString(R.string.trial_user_email_display),
                text(account, R.id.account_info));
        // Trial users are not offered change_password.
        assertFalse(account.findViewById(R.id.change_password).isShown());
        click(R.id.sign_out);
        // For a trial user, sign_out first shows a warning dialog; only its positive button goes
        // on with the sign-out.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.trial_user_logout_warning), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        host.front(WelcomeActivity.class);
        // Confirming leaves trial mode and returns to the welcome screen.
        assertFalse(Utility.SharedPrefs.isTrialMode(app));

        click(R.id.try_now);
        // The trial's user id is kept to compare with the id of the account it is turned into.
        int trialUser = Utility.SharedPrefs.getUserId(app);
        ContentValues receipt = new ContentValues();
        receipt.put("rid", "trial-receipt");
        receipt.put("store_name", "Corner shop");
        // A receipt is inserted straight into the provider to stand for data the trial collected.
        app.getContentResolver().insert(ReceiptsProviderDefs.RECEIPTS_URI, receipt);
        openAccountSettings();
        click(R.id.sign_up_now);
        fill(R.id.user_email, "upgraded@example.com", R.id.password, "secret1", R.id.retype_password, "secret1");
        click(R.id.signup);
        host.front(HomeActivity.class);
        // The new account's user id on the server equals the trial's, and the one local receipt is
        // still there, so signing up converted the trial rather than starting over.
        assertEquals(trialUser, auth("upgraded@example.com", "secret1").getInt("user"));
        assertEquals(1, count(ReceiptsProviderDefs.RECEIPTS_URI));
    }

    @Test
    public void changePasswordChecksItsFieldsAndStoresTheNewPassword() throws Exception {
        host.signedInUser("change@example.com", "secret1");
        // The token is kept to show later that changing the password issues a new one.
        String oldToken = Utility.SharedPrefs.getToken(app);
        openAccountSettings();
        click(R.id.change_password);
        host.front(ChangePasswordActivity.class);

        // The retype field is empty here, so the missing-field error comes first. The next step
        // fills it with a different value to get the mismatch error, and only then does the server
        // reject a wrong current password.
        fill(R.id.current_password, "secret1", R.id.new_password, "secret2");
        click(R.id.change_password);
        assertEquals(app.getString(R.string.change_password_missing_field), latestError());
        fill(R.id.retype_password, "secret3");
        click(R.id.change_password);
        assertEquals(app.getString(R.string.change_password_mismatch), latestError());
        fill(R.id.current_password, "wrong", R.id.retype_password, "secret2");
        click(R.id.change_password);
        assertEquals("Current password is wrong", latestError());

        fill(R.id.current_password, "secret1");
        click(R.id.change_password);
        // Success shows a toast, not a dialog, and goes back to account settings.
        assertEquals(app.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
        host.front(AccountSettingsActivity.class);
        assertEquals("secret2", Utility.SharedPrefs.getUserPassword(app));
        JSONObject answer = auth("change@example.com", "secret2");
        // The token the app stores after the change equals the one the server issues for the new
        // password, and differs from the old one.
        assertEquals(answer.getString("token"), Utility.SharedPrefs.getToken(app));
        assertFalse(oldToken.equals(Utility.SharedPrefs.getToken(app)));
    }

    private AccountSettingsActivity openAccountSettings() {
        // The path to account settings is launch, home_preferences, SettingsActivity,
        // account_settings; each front call asserts which screen is showing before the next click.
        Utility.SharedPrefs.saveCurrentActivity(app, 1);
        host.launch();
        click(R.id.home_preferences);
        host.front(SettingsActivity.class);
        click(R.id.account_settings);
        return host.front(AccountSettingsActivity.class);
    }

    private void click(int id) {
        // performClick returns true only when a listener took the click, so a view with no handler
        // fails the test here and not at a later assert.
        assertTrue(host.front().findViewById(id).performClick());
        host.settle();
    }

    /** Types into the front screen's fields: id, text, id, text... */
    private void fill(Object... idsAndTexts) {
        // Arguments are read in pairs, an Integer view id followed by its String text. An odd
        // count throws when the missing text is read.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) host.front().findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the error dialog in front, which is then closed. */
    private String latestError() {
        // The dialog must still be showing; it is dismissed and the host settled, so the next
        // action starts with no dialog on screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        host.settle();
        return message;
    }

    private JSONObject auth(String email, String password) throws Exception {
        // Asks the backend directly whether the email and password authenticate. The JSON answer
        // carries success, and on success also user and token, as the tests read them.
        return host.call("POST", "/api/auth/", new JSONObject().put("email", email).put("password", password));
    }

    private int count(android.net.Uri uri) {
        // Queries the whole table with no selection and closes the cursor before returning the row
        // count.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
