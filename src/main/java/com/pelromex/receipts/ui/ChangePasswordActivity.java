/*
 * Lets the user change their password. The form is checked locally, and the request then goes to
 * SyncService as an intent. The service answers through a result receiver, which closes the wait
 * dialog and passes the result to ActivityHelper.handleServerResult with a failure message id. On
 * success it shows a confirmation and finishes the screen.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.service.SyncService;

/**
 * Change Password Activity (allows user to change their password)
 */
public class ChangePasswordActivity extends Activity implements
		DetachableResultReceiver.Receiver {

	/** Handle to the Progress Bar used while sync operation is running */
	private ProgressDialog mProgressDialog;

	/** Receiver for communicating with services */
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(
			new Handler());

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		ActivityHelper.setHeaderTitle(this, R.string.preferences);
		addClickListeners();
		// Routes results from the service to onReceiveResult; the receiver's Handler was created
		// when the activity was constructed, so results arrive on the main thread.
		mReceiver.setReceiver(this);
	}

	/**
	 * Click listener for the change password button
	 */
	private void addClickListeners() {
		findViewById(R.id.change_password).setOnClickListener(
				new View.OnClickListener() {

					/** On click, start change password service */
					@Override
					public void onClick(View v) {

						String currentPasswordStr = ((TextView) findViewById(R.id.current_password))
								.getText().toString();
						String newPasswordStr = ((TextView) findViewById(R.id.new_password))
								.getText().toString();
						String retypePasswordStr = ((TextView) findViewById(R.id.retype_password))
								.getText().toString();

						// Missing fields are checked before a mismatch, so three blank fields show
						// the missing-field message.
						if (TextUtils.isEmpty(currentPasswordStr)
								|| TextUtils.isEmpty(newPasswordStr)
								|| TextUtils.isEmpty(retypePasswordStr)) {
							ActivityHelper.displayError(ChangePasswordActivity.this,
									R.string.change_password_missing_field);
							return;
						}

						// The comparison is exact, so a trailing space in either field counts as a
						// mismatch.
						if (!newPasswordStr.equals(retypePasswordStr)) {
							ActivityHelper.displayError(ChangePasswordActivity.this,
									R.string.change_password_mismatch);
							return;
						}

						Intent intent = new Intent(
								Intent.ACTION_SYNC,
								null,
								ChangePasswordActivity.this,
								SyncService.class);
						// These extra keys and the category value must match the names SyncService
						// reads; the receiver travels in the intent so the service can answer.
						intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER",
								mReceiver);
						intent.putExtra("current_password",
								currentPasswordStr);
						intent.putExtra("new_password",
								newPasswordStr);
						intent.putExtra("category",
								"change_password");
						ChangePasswordActivity.this.startService(intent);

						// Shown after the service starts; onReceiveResult dismisses it.
						mProgressDialog = ProgressDialog
								.show(ChangePasswordActivity.this,
										"",
										getResources().getString(
												R.string.please_wait), true);
					}
				});
	}

	/** {@inheritDoc} */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Hide progress indicator
		mProgressDialog.dismiss();
		boolean ok = ActivityHelper.handleServerResult(ChangePasswordActivity.this,
				resultCode, resultData, R.string.change_password_failed);
		// Only a true result shows the success message and closes the screen; otherwise the screen
		// stays open for another try.
		if (ok) {
			Toast.makeText(ChangePasswordActivity.this, R.string.change_password_success,
					Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
