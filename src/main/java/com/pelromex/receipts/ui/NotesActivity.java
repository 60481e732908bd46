/*
 * Edits the comment of the single receipt named by the launching intent's data uri. Each resume
 * queries that uri and shows an error screen unless exactly one row comes back; otherwise it fills
 * the edit area from the receipt. Save and Back write the text through the content resolver and
 * mark the receipt for sync out. Cancel closes without writing anything.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Receipt;
import com.pelromex.receipts.provider.ReceiptsModel;

public class NotesActivity extends Activity {

	private Uri mUri;
	private Cursor mReceiptCursor;  // to produce the receipt object 
	private static final String TAG = NotesActivity.class.getSimpleName();
	private EditText mTextComment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes);

		// Change header from logo to text. Must be done after setContentView().
		ActivityHelper.setHeaderTitle(this, R.string.comment);
		
		// Hide the left button
		findViewById(R.id.left_button).setVisibility(View.INVISIBLE);
		
		Intent intent = getIntent();
		mUri = intent.getData();
		
		mTextComment = (EditText)findViewById(R.id.receipt_notes);
		addClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The query runs on every resume, so coming back here reloads the stored comment and
		// replaces any text that was typed but not saved.
		mReceiptCursor = this.managedQuery(mUri, null, null, null, null);
		if ( mReceiptCursor.getCount() != 1 ) {
			Log.e(TAG, "Cursor retrieved when looking up receipt does not have one item");
			Utility.showErrorScreen(this, getString(R.string.unexpected_error), 
					getString(R.string.failed_to_load_receipt) );
		} else {
		
			mReceiptCursor.moveToFirst();
	
			// populate the edit area from the cursor
			updateUI();
				
		}
	}
	

	private void addClickListeners() {
		Button buttonSave = (Button)findViewById(R.id.save);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save runs before finish, so the update is issued while this screen is still
				// open.
				save();
				NotesActivity.this.finish();
			}
		} );
		
		Button buttonCancel = (Button)findViewById(R.id.cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotesActivity.this.finish();
			}
		} );
	}


	
	private void updateUI() {

		// If no receipt can be built from the cursor, the edit area keeps its current text.
		Receipt receipt = ReceiptsModel.getReceiptFromCursor( this, mReceiptCursor);
		if (receipt != null ) {
			String comment = receipt.comment;
			TextView tv = (TextView)findViewById(R.id.receipt_notes);
			tv.setText(comment);
		}
		


	}
	
	private void save() {
		// - write the comment to the content provider

		ContentValues values = new ContentValues();

		String comment = mTextComment.getText().toString();

		// Only the comment column is updated. An empty edit area stores an empty string rather
		// than removing the comment.
		values.put("comment",comment);
	

		try {
			int numUpdated = this.getContentResolver().update(mUri,values,
					null, null);
			
			// The receipt is flagged for sync only when the provider reports at least one updated
			// row.
			if (numUpdated > 0) {
				// mark the receipt to be synced out to the server
				ReceiptsModel.getInstance().setNeedsSynchedOut(this, mUri, true);
			}
		} catch (NullPointerException e) {
			// A NullPointerException during the update is logged and not rethrown, so Save and
			// Back still close the screen.
			Log.e(TAG, e.getMessage() );
		}
	
	}
	
	@Override
	public void onBackPressed() {
		// Back saves just as the Save button does; only Cancel discards the edits.
		save();
		finish();
	}


}
