/*
 * Asks for an email, prefilled from shared preferences when one is stored, and starts
 * SyncService's "password_reset" request while a progress dialog shows. The service reports back
 * through mReceiver to onReceiveResult. That method closes the dialog and lets
 * RegisterAndLoginHelper interpret the result. On success it returns to LoginActivity and finishes
 * this screen.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.service.SyncService;

public class PasswordResetActivity extends Activity implements DetachableResultReceiver.Receiver {

	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_reset);

		String email = Utility.SharedPrefs.getUserEmail(this);
		if (email != null && email.length() > 0) {
			TextView tv = (TextView) findViewById(R.id.email_for_password_reset);
			tv.setText(email);
		}
		
		addClickListeners();
		// The receiver is attached in onCreate, before any request can carry mReceiver, so a
		// result always has a target.
		mReceiver.setReceiver(this);
	}

	

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		
		try {
			// The dismiss is wrapped in a try, so a missing or already-detached dialog does not
			// stop the result from being handled.
			mProgressDialog.dismiss();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// On failure this screen stays open, so the user can correct the email and try again.
		boolean success  = RegisterAndLoginHelper.handleResult(this, resultCode, resultData, false);

		if (success) {
			Intent i = new Intent(this, LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // return to a running LoginActivity, clearing the activities above it
			startActivity(i);
			finish();
		}
		
	}

	private void addClickListeners() {

		View btnResetPassword = findViewById(R.id.reset_password);
		btnResetPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PasswordResetActivity.this.validateInput()) {

					mProgressDialog = ProgressDialog.show(PasswordResetActivity.this, "", getResources().getString(
								R.string.please_wait), true);
					// Invoke service call.
					final Intent intent = new Intent(Intent.ACTION_SYNC, null, PasswordResetActivity.this,
							SyncService.class);
					intent.putExtra("category", "password_reset");
					// The receiver travels inside the intent so the service can send its result
					// back to this activity.
					intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER", mReceiver);
					intent.putExtra("email", ((TextView)findViewById(R.id.email_for_password_reset)).getText().toString());
					startService(intent);
				}
			}
		});
	}

	protected boolean validateInput() {
		EditText tv =(EditText)findViewById(R.id.email_for_password_reset);
		boolean success = true;
		String email = tv.getText().toString();

		// Only emptiness is checked; a string of spaces passes and is sent exactly as typed.
		if (TextUtils.isEmpty(email)) {
			ActivityHelper.displayError(this, R.string.email_address_required);
			success = false;
		}

		return success;
	}

}
