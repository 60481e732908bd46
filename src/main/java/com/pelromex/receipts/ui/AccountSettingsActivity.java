/*
 * Shows the signed-in account and offers change password, sign up or sign out. Trial users see a
 * fixed trial label instead of an email, and get the sign-up views in place of change password.
 * Signing out a trial user first asks for confirmation; on yes it clears the trial key and local
 * user data before the shared logout path.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.CommonModel;
import com.pelromex.receipts.provider.User;
import com.pelromex.receipts.service.AlarmTriggeredService;

public class AccountSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_settings);
		ActivityHelper.setHeaderTitle(this, R.string.preferences);

		TextView tv = (TextView)findViewById(R.id.account_info);
		boolean isTrialMode = Utility.SharedPrefs.isTrialMode(this);
		String email;
		if (isTrialMode) {
			email = getString(R.string.trial_user_email_display);
		} else {
			email = User.getEmail(this);
		}
		tv.setText(getText(R.string.account_info_label) + " " + email);
		findViewById(R.id.change_password).setVisibility(isTrialMode ? View.GONE : View.VISIBLE);
		findViewById(R.id.sign_up_now).setVisibility(isTrialMode ? View.VISIBLE : View.GONE);
		findViewById(R.id.sign_up_benefits).setVisibility(isTrialMode ? View.VISIBLE : View.GONE);
		addClickListeners();
	}
	
	private void addClickListeners() {
		findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(AccountSettingsActivity.this, ChangePasswordActivity.class);
				AccountSettingsActivity.this.startActivity(i);
			}});
		findViewById(R.id.sign_out).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trial mode is read again at click time rather than reusing the value from
				// onCreate.
				if (Utility.SharedPrefs.isTrialMode(AccountSettingsActivity.this)) {
					// display warning about logout
					AlertDialog.Builder alert = new AlertDialog.Builder(AccountSettingsActivity.this)
							.setTitle(R.string.trial_user)
							.setMessage(R.string.trial_user_logout_warning)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNegativeButton(android.R.string.no, null)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The negative button has no listener and only dismisses; on
									// yes the trial key and local data are cleared before logout
									// starts the welcome screen.
									Utility.SharedPrefs.setTrialKey(AccountSettingsActivity.this, null);
									CommonModel.cleanupForNewUser(AccountSettingsActivity.this);
									logout();
								}
							});
					alert.show();
				} else {
					logout();
				}
			}});
		findViewById(R.id.sign_up_now).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(AccountSettingsActivity.this, RegisterActivity.class);
				i.putExtra("signing_up_from_trial", true);
				AccountSettingsActivity.this.startActivity(i);
			}});
	}

	/**
	 * Reminders are turned off and auth marked as needed before the welcome screen starts.
	 * CLEAR_TOP drops activities above an existing WelcomeActivity in the task, and finish closes
	 * this screen so back does not return to it.
	 */
	void logout() {
		// Logout
		// clear alarms
		AlarmTriggeredService.SharedHelper.deactivateAllReminders(this);
		User.setNeedsAuth(this, true);
		Intent i = new Intent(AccountSettingsActivity.this, WelcomeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AccountSettingsActivity.this.startActivity(i);
		AccountSettingsActivity.this.finish();
	}

}
