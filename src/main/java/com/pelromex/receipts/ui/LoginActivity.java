package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.CommonModel;
import com.pelromex.receipts.provider.User;

/**
 * Sign-in results arrive through onReceiveResult. mReceiver delivers them on the Handler it was
 * created with, on the UI thread.
 */
public class LoginActivity extends Activity implements DetachableResultReceiver.Receiver {

    /** The tag. */
    private static final String TAG = LoginActivity.class.getSimpleName();

    /** True if we were launched from the welcome screen. */
    boolean mLaunchedFromWelcomeScreen = false;

    /** A customized result receiver. */
    private DetachableResultReceiver mReceiver = new DetachableResultReceiver(
            new Handler());

    /** So we know whether the account has changed. */
    private String mOriginalEmail;

    /** The progress dialog. */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Update the header
        ActivityHelper.setHeaderTitle(this, R.string.sign_in);
        findViewById(R.id.left_button).setVisibility(View.INVISIBLE);

        // Get the original email used to sign in so we know whether it changed
        String existingEmail = Utility.SharedPrefs.getUserEmail(this);
        // An empty or missing saved email leaves mOriginalEmail null. Any later successful sign-in
        // then counts as a different account and wipes local data.
        if (existingEmail != null && existingEmail.length() > 0) {

            // Update the email address
            TextView emailAddress = (TextView) findViewById(R.id.user_email);
            emailAddress.setText(existingEmail);
            mOriginalEmail = existingEmail;
        }

        // Set up the forgot password label
        TextView tv = (TextView) findViewById(R.id.forgot_password);
        Spanned messageText = Html.fromHtml(getResources().getText(
                R.string.forgot_password_html).toString());
        tv.setText(messageText);

        addClickListeners();

        // Register to receive notifications from the API
        mReceiver.setReceiver(this);

        // Check if we were launched from the welcome screen, clear by default
        mLaunchedFromWelcomeScreen = getIntent().getBooleanExtra(
                "launched_from_welcome", false);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        // mProgressDialog is null if no dialog was shown, and dismiss can throw once the window is
        // gone. Either way, the result below must still be handled.
        try {
            // Dismiss the progress dialog
            mProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Handle the server response
        boolean success = RegisterAndLoginHelper.handleResult(this, resultCode,
                resultData, false);

        // Were we successful?
        if (success) {

            // See if the account logging in is the same as the previous account
            // used
            if (User.getEmail(this) != null
                    && User.getEmail(this).equals(this.mOriginalEmail)) {
                // Same account: local data is kept and only the last-update values are cleared.
                Utility.SharedPrefs.clearLastUpdates(this);
            } else {

                // Clean the local database since the user's account is
                // different
                CommonModel.cleanupForNewUser(this);
            }

            // Show the home screen and finish this activity
            Intent i = new Intent(this, HomeActivity.class);
            // CLEAR_TOP closes any activities stacked above an existing HomeActivity instead of
            // piling a new one on top of them.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // Finishing keeps Back from returning here. finish() does not destroy the activity at
            // once, so it can still serve as the context for the sync below.
            finish();

            // Start the initial sync
            ActivityHelper.doInitialSynching(this);
        }
    }

    /**
     * Add the UI onClickListeners to our controls.
     */
    private void addClickListeners() {

        // Sign in
        findViewById(R.id.signin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Validate the input
                if (validateInput()) {
                    // Assigned before the request starts so that onReceiveResult can dismiss it.
                    // Cancelling finishes the whole activity instead of returning to the form.
                    mProgressDialog = ProgressDialog.show(
                            LoginActivity.this,
                            "",
                            getResources()
                                    .getString(R.string.please_wait),
                            true,
                            true,
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Log.d(TAG,
                                            "User tried to cancel sign in");
                                    mReceiver.setReceiver(null);
                                    LoginActivity.this.finish();
                                }
                            });

                    // Sign in
                    RegisterAndLoginHelper.registerOrSignInAsync(
                            LoginActivity.this, mReceiver, false);
                }
            }
        });

        findViewById(R.id.forgot_password).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Go to the password reset screen
                        Intent i = new Intent(LoginActivity.this,
                                PasswordResetActivity.class);
                        startActivity(i);
                    }
                });
    }

    /**
     * Validate the sign in form.
     * 
     * @return true if the form is valid.
     */
    protected boolean validateInput() {
        // Sanity check that an email is entered
        boolean valid = true;

        // Email is checked first, and password only when email is present, so at most one error
        // shows. Only emptiness is tested, not format.
        String emailAddress = ((EditText) findViewById(R.id.user_email))
                .getText().toString();
        if (TextUtils.isEmpty(emailAddress)) {
            valid = false;
            ActivityHelper.displayError(this,
                    R.string.email_address_required);

        } else {

            // Sanity check that a password is entered
            String password = ((EditText) findViewById(R.id.password))
                    .getText().toString();
            if (TextUtils.isEmpty(password)) {
                valid = false;
                ActivityHelper.displayError(this,
                        R.string.password_required);
            }
        }

        return valid;
    }

    @Override
    public void onBackPressed() {

        // If we were launched from the welcome screen then go back to the
        // welcome screen, otherwise minimize the app
        if (mLaunchedFromWelcomeScreen) {
            Intent intent = new Intent(this,
                    WelcomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // If we are in test mode let them switch environments
        if (Utility.isTestMode()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.settings_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // This item exists only when the test-mode menu was inflated.
            case R.id.advanced:

                // Show the advanced settings
                Intent i = new Intent(this, AdvancedSettingsActivity.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
