/*
 * Shows one loyalty card, either a stamp grid or a cashback balance, for the program whose server
 * ID arrives in the intent, and lets the user redeem it. onCreate checks the ID and starts a
 * background progress sync. onResume loads the single program row, asks for the barcode image if
 * the file is absent or empty, registers the receiver and draws the card. updateForProgressChanged
 * redraws everything from that program row plus a fresh progress query, and runs again when the
 * sync reports back and after a redeem. The barcode filename and redeem headline feed the redeem
 * dialog and are kept in saved instance state.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.CommonModel;
import com.pelromex.receipts.provider.LoyaltyProgramsModel;
import com.pelromex.receipts.provider.LoyaltyProgressModel;
import com.pelromex.receipts.provider.ReceiptsModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;

import java.io.File;
import java.math.BigDecimal;

public class LoyaltyCardActivity extends Activity implements DetachableResultReceiver.Receiver
{
	/**
	 * Intent extra carrying the program's server ID as a long; a missing extra reads back as -1,
	 * which onCreate treats as an error.
	 */
	public static final String EXTRA_LOYALTY_PROGRAM_SERVER_ID = "franchise_id";
	/**
	 * Filled by managedQuery in onResume and left on its single row; updateForProgressChanged and
	 * the redeem listener read it, so neither may run before onResume.
	 */
	Cursor mCursorPrograms;
	/**
	 * Re-queried on every updateForProgressChanged call; it may hold zero rows, in which case the
	 * stamp counts fall back to 0.
	 */
	Cursor mCursorProgress;
	private long mLoyaltyProgramServerId;
	private String mBarcodeImageFilename;
	private int mNumStampsCollected;
	private int mNumStampsRequired;
	final int REDEEM_REWARD_DIALOG = 1;
	/**
	 * Each inflated stamps row has only stamp1 to stamp4 and checkmark1 to checkmark4, so a value
	 * above 4 would count stamps that have no view.
	 */
	private int mNumStampsPerRow = 4;
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	private Context mContext;
	/**
	 * Read back from the program row in onResume, where it equals mLoyaltyProgramServerId because
	 * the query matched on it; it selects and updates the progress row.
	 */
	long mServerLoyaltyId;
	private String mCurrency = null;
	/**
	 * Text for the redeem dialog; only the cashback branch of updateForProgressChanged sets it.
	 */
	private String mRedeemHeadline;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loyalty_card);
		mContext = this;

		// Get data from intent
		mLoyaltyProgramServerId = getIntent().getLongExtra(EXTRA_LOYALTY_PROGRAM_SERVER_ID, -1);
		// Stops before any query is made with -1 as the server ID.
		if (mLoyaltyProgramServerId == -1) {
			Utility.logAndThrow("Loyalty card screen started, but server ID missing from extras");
		}
		// mReceiver is passed to this sync, so the card redraws when it answers.
		new ASyncOnLoyaltyProgressModel().execute((Void) null);

		// Only the redeem button is wired here; the terms link is wired in
		// updateForProgressChanged because it depends on the program row.
		addClickHandlers();
	}

	/**
	 * Rebuilds the grid from scratch: removeAllViews drops the old rows and each row is inflated
	 * fresh, so visibility set on an earlier call never lingers.
	 */
	private void createStampsTable(int numStampsRequired, int numStampsPerRow, int numStampsCollected) {
		LinearLayout stampsLayout = (LinearLayout) findViewById(R.id.stamps_table);
		stampsLayout.removeAllViews();

		// Integer ceiling of required/perRow: 10 required at 4 per row gives (9/4)+1 = 3 rows, 8
		// gives (7/4)+1 = 2. With 0 required, -1/4 truncates to 0 in Java, so one empty row is
		// still added.
		int numRows = (((numStampsRequired - 1) / numStampsPerRow) + 1);	// Round up
		for (int row = 0; row < numRows; row++) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			LinearLayout stampsRowLinearLayout = (LinearLayout)inflater.inflate(R.layout.loyalty_stamps_row, null);
			stampsLayout.addView(stampsRowLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			int numPossibleThisRow = 0;
			int numCheckedThisRow = 0;
			// Rows before the quotient get a full row and the row equal to it gets the remainder:
			// for 10 required, rows 0 and 1 get 4 and row 2 gets 10 % 4 = 2. When required divides
			// evenly, numRows stops before a remainder row.
			int div = numStampsRequired / numStampsPerRow;
			if (div > row) {
				// All stamps are used
				numPossibleThisRow = numStampsPerRow;
			} else if (div == row) {
				// Last row - only use some of the stamps
				numPossibleThisRow = numStampsRequired % numStampsPerRow;
			}
			
			// Same split for collected stamps: 6 collected gives div 1, so row 0 has 4 checked,
			// row 1 has 6 % 4 = 2 and row 2 none. Stamps collected beyond the grid's rows are not
			// drawn.
			div = numStampsCollected / numStampsPerRow;
			if (div > row) {
				// All stamps this row checked
				numCheckedThisRow = numStampsPerRow;
			} else if (div == row) {
				// Last row - only some of the stamps will be checked
				numCheckedThisRow = numStampsCollected % numStampsPerRow;
			}
			
			// Views are only ever switched to VISIBLE; any stamp or checkmark not reached keeps
			// the visibility set by the loyalty_stamps_row layout.
			if (numPossibleThisRow > 3) {
				stampsRowLinearLayout.findViewById(R.id.stamp4).setVisibility(View.VISIBLE);
			}
			
			if (numPossibleThisRow > 2)
				stampsRowLinearLayout.findViewById(R.id.stamp3).setVisibility(View.VISIBLE);

			if (numPossibleThisRow > 1)
				stampsRowLinearLayout.findViewById(R.id.stamp2).setVisibility(View.VISIBLE);

			if (numPossibleThisRow > 0)
				stampsRowLinearLayout.findViewById(R.id.stamp1).setVisibility(View.VISIBLE);
			
			// Checkmarks 2 to 4 also need their stamp to be present in the row, while checkmark1
			// depends only on the checked count.
			if (numCheckedThisRow > 3 && numPossibleThisRow > 3)
				stampsRowLinearLayout.findViewById(R.id.checkmark4).setVisibility(View.VISIBLE);
			
			if (numCheckedThisRow > 2 && numPossibleThisRow > 2)
				stampsRowLinearLayout.findViewById(R.id.checkmark3).setVisibility(View.VISIBLE);
			
			if (numCheckedThisRow > 1 && numPossibleThisRow > 1)
				stampsRowLinearLayout.findViewById(R.id.checkmark2).setVisibility(View.VISIBLE);
			
			if (numCheckedThisRow > 0)
				stampsRowLinearLayout.findViewById(R.id.checkmark1).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Both values are used by onCreateDialog to build UseCouponDialog, so they are stored for
		// when the activity is recreated.
		savedInstanceState.putString("barcode_image_filename", mBarcodeImageFilename);
		savedInstanceState.putString("redeem_headline", mRedeemHeadline);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mBarcodeImageFilename = savedInstanceState.getString("barcode_image_filename");
		mRedeemHeadline = savedInstanceState.getString("redeem_headline");
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The barcode filename and headline fields must already be set, by onResume,
		// updateForProgressChanged or restored state, when showDialog asks for this dialog.
		if (id == REDEEM_REWARD_DIALOG) {
			try {
				UseCouponDialog dialog = new UseCouponDialog(LoyaltyCardActivity.this, mBarcodeImageFilename, mRedeemHeadline);
				dialog.setUseCouponListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Records the redemption through the model with both current cursors, then
						// redraws so counts, status text and the redeem button show the new
						// progress.
						LoyaltyProgressModel.getInstance().updateForRedeem(LoyaltyCardActivity.this, mCursorPrograms, mCursorProgress);
						updateForProgressChanged();
					}
				});
				return dialog;
			}
			catch (Exception e) {
				Toast.makeText(LoyaltyCardActivity.this, R.string.error_opening_redeem_screen, Toast.LENGTH_LONG).show();
				Log.e("PROX_RECEIPTS", "Exception attempting to bring up use coupon dialog: " + e.toString());
			}
		} 
		return null;
	}

	void addClickHandlers() {
		findViewById(R.id.redeem).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					showDialog(REDEEM_REWARD_DIALOG);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void updateStatusTextForCashback(boolean redeemButtonEnabled) {
		// Set the basic status text
		String msg;
		if (redeemButtonEnabled) {
			msg = getString(R.string.loyalty_ready_to_redeem);
		} else {
			msg = getString(R.string.no_cashback_available);
		}
		TextView tv = (TextView) findViewById(R.id.progress_status);
		tv.setText(msg);
	}

	private void updateStatusTextForStamps(int numStampsCollected) {
		// Set the basic status text
		String msg;
		// Uses the mNumStampsRequired field, so it must run after updateForProgressChanged has
		// read stamps_needed. With 10 required: 7 collected gives 3 to go, 12 gives a rollover of
		// 2, exactly 10 gives ready to redeem.
		if (numStampsCollected == mNumStampsRequired) {
			msg = getString(R.string.loyalty_ready_to_redeem);
		} else if (numStampsCollected < mNumStampsRequired) {
			int numMoreNeeded = mNumStampsRequired - numStampsCollected;
			msg = String.format(getResources().getString(R.string.loyalty_num_to_go), Integer.toString(numMoreNeeded));
		} else {
			int numRollover = numStampsCollected - mNumStampsRequired;
			msg = String.format(getResources().getString(R.string.loyalty_rollover), Integer.toString(numRollover));
		}
		TextView tv = (TextView) findViewById(R.id.progress_status);
		tv.setText(msg);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Find the correct loyalty program
		String selection = "server_id" + "=?";
		String[] selectionArgs = new String[] {Long.toString(mLoyaltyProgramServerId)};  
		// managedQuery ties the cursor to this activity's lifecycle; running it on each resume
		// keeps the program row current.
		mCursorPrograms = managedQuery(ReceiptsProviderDefs.LOYALTY_PROGRAMS_URI, null, selection, selectionArgs, null);
		// The server ID must match exactly one program row; none or several is treated as an
		// error.
		if (mCursorPrograms.getCount() != 1) {
			Utility.logAndThrow("Loyalty card screen started, but error for loyalty program server id: " + mLoyaltyProgramServerId);
		}

		mCursorPrograms.moveToFirst();
		mServerLoyaltyId = mCursorPrograms.getLong(mCursorPrograms.getColumnIndex("server_id"));
		String serverProgramID = Long.toString(mServerLoyaltyId);
		selectionArgs = new String[] {serverProgramID};

		// Find the barcode image filename
		mBarcodeImageFilename = CommonModel.getBarcodeImageFilename(mCursorPrograms, "barcode_img_cached");
		// No barcode filename means no fetch is attempted; a zero-length file counts the same as a
		// missing one.
		if (!TextUtils.isEmpty(mBarcodeImageFilename)) {
			// If we do not yet have the barcode, try to get it now.  If a previous attempt was unsuccessful,
			// the size is a special value of zero
			File file = new File(mBarcodeImageFilename);
			if (!file.exists() || file.length() == 0) {
				LoyaltyProgramsModel.getInstance().refreshBarcodeImageFromServer(mServerLoyaltyId);
			}
		}

		// Find the currency type and set the header title
		mCurrency = mCursorPrograms.getString(mCursorPrograms.getColumnIndex("currency"));
		String franchiseName = mCursorPrograms.getString(mCursorPrograms.getColumnIndex("franchise_name"));
		ActivityHelper.setHeaderTitle(LoyaltyCardActivity.this, franchiseName);

		// Register for updates when the synch is finished 
		mReceiver.setReceiver(this);

		// This first draw uses whatever progress is stored locally; the sync result later redraws
		// through onReceiveResult.
		updateForProgressChanged();
	}

	/**
	 * Besides redrawing, this can write the server balance into the progress row's client column.
	 * It is called from onResume, after a redeem and from onReceiveResult.
	 */
	public void updateForProgressChanged() {
		// Find the correct loyalty program progress record for this program
		String selection = "server_loyalty_id" + "=?";
		String[] selectionArgs = new String[] {Long.toString(mServerLoyaltyId)};
		mCursorProgress = managedQuery(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, null, selection, selectionArgs, null);
		// Only a single progress row is used; zero or several rows show 0 stamps.
		if (mCursorProgress.getCount() == 1) {
			mCursorProgress.moveToFirst();
			mNumStampsCollected = mCursorProgress.getInt(mCursorProgress.getColumnIndex("stamps_earned"));
		} else {
			mNumStampsCollected = 0;
		}

		// Update the title text
		TextView tv = (TextView) findViewById(R.id.reward_headline);
		tv.setText(mCursorPrograms.getString(mCursorPrograms.getColumnIndex("message")));
		
		// Set the background if one is defined
		String backgroundUrl = mCursorPrograms.getString(mCursorPrograms.getColumnIndex("background_url"));
		if (!TextUtils.isEmpty(backgroundUrl)) {
			ImageView iv = (ImageView) findViewById(R.id.background);
			// Only a bitmap that Cache already holds is used; otherwise the ImageView keeps its
			// current image.
			Cache.FileDescriptor fileDescriptorBackground = Cache.FileDescriptor.forUrl("loyalty", backgroundUrl, true);
			Bitmap bitmap = Cache.getInstance().getBitmapIfExists(fileDescriptorBackground);
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			}
		}

		// Update the number of stamps required
		mNumStampsRequired = mCursorPrograms.getInt(mCursorPrograms.getColumnIndex("stamps_needed"));
		
		// Set up terms and conditions
		View termsLink = findViewById(R.id.terms_and_conditions);
		final String terms = mCursorPrograms.getString(mCursorPrograms.getColumnIndex("terms"));
		// Empty or null terms hide the link; otherwise the terms text itself is passed to
		// TermsAndConditionsActivity as an extra.
		if (TextUtils.isEmpty(terms)) {
			termsLink.setVisibility(View.GONE);
		} else {
			termsLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent i = new Intent(LoyaltyCardActivity.this, TermsAndConditionsActivity.class);
						i.putExtra("terms", terms);
						startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		// Decide whether to show "stamp" or "cashback" program views
		boolean showStamps = LoyaltyProgramsModel.isStampsProgramType(mCursorPrograms);
		// The stamp grid and cashback area are mutually exclusive, chosen by the program type.
		findViewById(R.id.stamps_table).setVisibility(showStamps ? View.VISIBLE : View.GONE);
		findViewById(R.id.cashback_area).setVisibility(showStamps ? View.GONE : View.VISIBLE);

		// Set minimum purchase text
		BigDecimal minPurchase = LoyaltyProgramsModel.getMinPurchase(mCursorPrograms);
		// The minimum purchase line shows only for an amount above zero; if formatting throws, the
		// line is hidden again instead of showing partial text.
		boolean showMinimumPurchase = minPurchase.floatValue() > 0;
		tv = (TextView) findViewById(R.id.minimum_purchase);
		tv.setVisibility(showMinimumPurchase ? View.VISIBLE : View.GONE);
		if (showMinimumPurchase) {
			try {
				String minPurchaseStr = Utility.getCurrencyValueAsString(minPurchase, mCurrency);
				String msg = String.format(getResources().getString(R.string.loyalty_min_purchase), minPurchaseStr);  
				tv.setText(msg);
			} catch (Exception e) {
				tv.setVisibility(View.GONE);
				Log.e("PROX_RECEIPTS", "Exception getting min purcahse string: " + e);
			}
		}

		boolean redeemButtonEnabled;
		String mismatchMessage = null;
		// Each branch sets redeemButtonEnabled: stamps need collected >= required (10 of 10 or 12
		// of 10 both enable), cashback needs a balance above zero.
		if (showStamps) {
			// Create stamps table
			createStampsTable(mNumStampsRequired, mNumStampsPerRow, mNumStampsCollected);
			
			// Decide whether we have enough stamps to redeem
			redeemButtonEnabled = mNumStampsCollected >= mNumStampsRequired;

			// If NFC is supported, warn the user when the client's record of the balance is ahead of the
			// server's while there are unsynched receipts.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
				// The client count is read only when a single progress row exists; otherwise it is
				// 0 and can never be ahead of the server count.
				int numStampsCollectedClient = mCursorProgress.getCount() == 1 ? mCursorProgress.getInt(mCursorProgress.getColumnIndex("stamps_earned_client")) : 0;
				// Example: client 7, server 5 with receipts still unsynched shows the mismatch
				// message with 7; with every receipt synched no warning appears.
				if (numStampsCollectedClient > mNumStampsCollected && ReceiptsModel.getInstance().areAnyReceiptsUnsynched(this)) {
					mismatchMessage = String.format(getResources().getString(R.string.stamps_mismatch), numStampsCollectedClient);
				}

				// With no mismatch, the server count is copied into stamps_earned_client so later
				// comparisons start from it; while a mismatch shows, the client value is left
				// unchanged.
				if (mismatchMessage == null) {
					// Update stamps earned client value to the one now on the server
					ContentValues values = new ContentValues();
					values.put("stamps_earned_client", mNumStampsCollected);
					getContentResolver().update(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, values, "server_loyalty_id" + "=" + mServerLoyaltyId, null);
				}
			}
		} else {
			// Display the cashback balance
			TextView tvBalance = (TextView) findViewById(R.id.cashback_balance_amount);
			BigDecimal cashback = CommonModel.getBigDecimalValue(mCursorProgress, "cashback_earned");
			String cashbackStr = Utility.getCurrencyValueAsString(cashback, mCurrency);
			tvBalance.setText(cashbackStr);

			// The same balance is formatted into the redeem dialog headline below.
			redeemButtonEnabled = cashback.floatValue() > 0;
			
			// Set up the str we will use in the redeem dialog
			mRedeemHeadline = String.format(getString(R.string.cashback_plus_value), cashbackStr);

			// If NFC is supported, warn the user when the client's record of the balance is ahead of the
			// server's while there are unsynched receipts.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
				BigDecimal cashbackClient = CommonModel.getBigDecimalValue(mCursorProgress, "cashback_earned_client");
				// compareTo ignores scale, so 5.0 against 5.00 counts as equal and raises no
				// warning.
				if (cashbackClient.compareTo(cashback) > 0 && ReceiptsModel.getInstance().areAnyReceiptsUnsynched(this)) {
					mismatchMessage = String.format(getResources().getString(R.string.cashback_mismatch), Utility.getCurrencyValueAsString(cashbackClient, mCurrency));
				}

				if (mismatchMessage == null) {
					// Update the client cashback amount
					ContentValues values = new ContentValues();
					// toPlainString stores the amount without exponent notation, so 1E+1 is
					// written as 10.
					values.put("cashback_earned_client", cashback.toPlainString());
					getContentResolver().update(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, values, "server_loyalty_id" + "=" + mServerLoyaltyId, null);
				}
			}
		}
		tv = (TextView) findViewById(R.id.balance_mismatch);
		if (mismatchMessage != null) {
			tv.setText(mismatchMessage);
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
		
		// The sync spinner is hidden on every redraw, including the first one from onResume.
		findViewById(R.id.update_spinner).setVisibility(View.GONE);
		if (showStamps) {
			updateStatusTextForStamps(mNumStampsCollected);
		} else {
			updateStatusTextForCashback(redeemButtonEnabled);
		}

		// INVISIBLE keeps both buttons' layout space, so swapping them does not shift the screen.
		findViewById(R.id.redeem).setVisibility(redeemButtonEnabled ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.redeem_disabled).setVisibility(redeemButtonEnabled ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Any result code triggers a full redraw.
		updateForProgressChanged();
	}

	private class ASyncOnLoyaltyProgressModel extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Passes five times SECOND_IN_MILLISECS, 8 and mReceiver unchanged to the progress
			// sync, off the UI thread.
			LoyaltyProgressModel.getInstance().syncLatestFromServer(mContext, Utility.SECOND_IN_MILLISECS*5, 8, mReceiver);
			return null;
		}
	}
}
