package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Receipt;
import com.pelromex.receipts.provider.ReceiptsModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Binds the receipt info table in the activity. It fills the views from a receipt cursor, reads
 * them back into ContentValues and keeps the chosen transaction date.
 */
public class ReceiptInfoTableHelper {
	private Activity mActivity;
	private Cursor mStoresCursor;
	private Date mTransactionDate;
	
	public ReceiptInfoTableHelper(Activity activity, Cursor storesCursor)
	{
		mActivity = activity;
		mStoresCursor = storesCursor;
		// This needs mStoresCursor assigned first, because it reads the "name" column index from
		// it.
		configureStoresAutoComplete();
		final TextView labelView = ((TextView)mActivity.findViewById(R.id.label_in_table));
		// The label starts as the placeholder, so it is saved as null until one is picked.
		labelView.setText(mActivity.getResources().getText(R.string.none));
		configureLabelPopup(null);
		mTransactionDate = new Date();
		updateDateDisplay();
	}
	
	public void updateUiFromReceiptCursor(Cursor receiptCursor)
	{
		if (receiptCursor != null)
		{
			configureLabelPopup(receiptCursor);
			Receipt currentReceipt = ReceiptsModel.getReceiptFromCursor(mActivity, receiptCursor);
			String storeName = ReceiptsModel.getInstance().getStoreNameForDisplay(mActivity, receiptCursor, "");
			TextView tv = (TextView)mActivity.findViewById(R.id.store_name_in_table);
			// An empty store name leaves the field's current text in place.
			if (storeName != null && storeName.length() > 0)
			{
				tv.setText(storeName);
			}
			tv = (TextView)mActivity.findViewById(R.id.total_in_table);
			if (tv != null)
			{
				tv.setText(currentReceipt.getTotal(mActivity, false));
			}
			tv = (TextView)mActivity.findViewById(R.id.date_in_table);
			if (tv != null)
			{
				final long transactionDate = currentReceipt.transactionDate;
				mTransactionDate = new Date(transactionDate);
				updateDateDisplay();
			}
			tv = (TextView)mActivity.findViewById(R.id.label_in_table);
			if (tv != null)
			{
				tv.setText(currentReceipt.getLabelDisplayString(mActivity));
			}
			final String notes = currentReceipt.comment;
			final TextView notesTv = (TextView)mActivity.findViewById(R.id.notes_in_table);
			notesTv.setText(notes);
		}
	}
	
	private void updateDateDisplay() {
		final String dateString = Utility.formatDateForDisplay(mActivity, mTransactionDate, false);
        final TextView tv = (TextView)mActivity.findViewById(R.id.date_in_table);
        if (tv != null)
        {
        	tv.setText(dateString);
        }
    }
	
	//Ensure the numeric text in Total field in the table is a valid money value
	public String updateAndNormalizeTotal(String iso4217currencyCode)
	{
		String totalStr = safeGetText(R.id.total_in_table, true);
		// A null or blank total is written back to the field as an empty string.
		if (TextUtils.isEmpty(totalStr))
		{
			totalStr = "";
		}
		else 
		{
			try 
			{
				//Remove all characters that are not digits, a comma or a period
				totalStr = totalStr.replaceAll("[^0-9,\\.]", "");
				final BigDecimal total = Utility.currencyStringToBigDecimal(totalStr);
				totalStr = Utility.getCurrencyValueAsString(total, iso4217currencyCode);
			}
			catch (NumberFormatException e)
			{
				//Should never reach here. The user should not have been allowed to enter an invalid number
				Log.e("PROX_RECEIPTS", "An invalid total got into Total field. This should have not been allowed to happen.");
				Utility.showMessage(mActivity, mActivity.getString(R.string.invalid_total));
				//Do not overwrite anything
				return totalStr;
			}
		}
		final TextView tv = (TextView)mActivity.findViewById(R.id.total_in_table);
		if (tv != null)
		{
			//Clear out invalid characters that got into the field
			tv.setText(totalStr);
		}
		return totalStr;
	}
	
	public Cursor matchNameToStoreLocal(String storeName) {
		// No wildcards are added, so the whole name must match the pattern. Exactly one match
		// returns a cursor on its first row, which the caller must close. Zero or several matches
		// return null.
		final String selection = "name LIKE ?";
		final String[] selectionArgs = new String[] { storeName };
		Cursor cursor = mActivity.getContentResolver().query(ReceiptsProviderDefs.STORES_URI, null, selection, selectionArgs, null);
		if (cursor != null) 
		{
			if (cursor.getCount() == 1) 
			{
				cursor.moveToFirst();
			} 
			else 
			{
				if (cursor.getCount() > 0)
				{
					Log.w("PROX_RECEIPTS", "More than one store matched a store name: "+storeName);
				}
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}
	
	/*
	 * Similar to matchNameToStoreLocal, but returns the store id
	 * Returns -1 if the store was not found in the local database
	 */
	public long matchNameToStoreIdLocal(String storeName) {
		long storeId = -1;
		Cursor myCursor = matchNameToStoreLocal(storeName);
		if (myCursor != null) 
		{
			try
			{
				storeId = myCursor.getLong(myCursor.getColumnIndex("store_id"));
			}
			finally
			{
				myCursor.close();
			}
		}
		return storeId;
	}
	
	/*
	 * Only put the store id if one actually exists in our local database.
	 * Only save the store name if one has been entered AND it is different than the store name 
	 * associated with the store id
	 * So, users may store custom names for the same store
	 */
	void fillInStoreValues(ContentValues values)
	{
		final String storeName = getStoreName();
		Cursor myCursor = matchNameToStoreLocal(storeName);
		if (myCursor != null) 
		{
			try
			{
				values.put("store_id", myCursor.getLong(myCursor.getColumnIndex("store_id")));
				// This is an exact, case-sensitive comparison. When the typed name equals the
				// official one, store_name is null, so only a custom spelling is kept.
				if (storeName.compareTo(myCursor.getString(myCursor.getColumnIndex("name"))) == 0)
				{
					values.putNull("store_name");
				}
				else
				{
					values.put("store_name", storeName);
				}
			}
			finally
			{
				myCursor.close();
			}
		}
		else
		{
			//We couldn't match the name to a real store. Save the name, but delete the official ID, because it may be out of date
			values.put("store_name", storeName);
			values.putNull("store_id");
		}
	}
	
	void fillInContentValues(ContentValues values)
	{
		final String label = getLabel();
		// A label equal to the "none" placeholder, in any letter case, is stored as null.
		if (mActivity.getResources().getString(R.string.none).compareToIgnoreCase(label) == 0)
		{
			values.putNull("label");
		}
		else
		{
			values.put("label", label);
		}
		
		final String comment = getComment();//Let comment be an empty string
		values.put("comment", comment);
		
		// The field shows a stored total with its currency sign, so only digits and dots are kept.
		final String total = getTotalString().replaceAll("[^0-9\\.]", "");
		values.put("total", total);
		
		// The date is stored as milliseconds since the epoch.
		values.put("transaction_date", mTransactionDate.getTime());
		
		//This should be last, because we want the Store Name and the Store ID to override anything else in the values
		fillInStoreValues(values);
	}

	/**
	 * Returns null when the activity has no such view. Notes are read untrimmed so their spacing
	 * is kept.
	 */
	public String safeGetText(int resourceId, boolean trim) {
		String text;
		TextView textView = (TextView) mActivity.findViewById(resourceId);
		if (textView != null) {
			text = textView.getText().toString();
			if (trim)
			{
				text = text.trim();
			}
		} else {
			text = null;
		}
		
		return text;
	}
	
	public String getStoreName()
	{
		return safeGetText(R.id.store_name_in_table, true);
	}
	
	public String getLabel()
	{
		return safeGetText(R.id.label_in_table, true);
	}
	
	public String getComment()
	{
		return safeGetText(R.id.notes_in_table, false);
	}
	
	public String getTotalString()
	{
		return safeGetText(R.id.total_in_table, true);
	}
	
	private void configureLabelPopup(Cursor receiptCursor)
	{
		final TextView labelView = ((TextView)mActivity.findViewById(R.id.label_in_table));
		if (labelView != null)
		{
			labelView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					String currentLabel = safeGetText(R.id.label_in_table, true);
					ActivityHelper.showLabelPicker(mActivity, currentLabel, new ActivityHelper.OnPickLabelListener()
					{
						@Override
						public void onPick(DialogInterface dialog, String label) 
						{
							// Clearing the label in the picker restores the placeholder text.
							if (TextUtils.isEmpty(label))
							{
								labelView.setText(mActivity.getResources().getText(R.string.none));
							}
							else
							{
								labelView.setText(label);
							}
						}
					});
				}
			});
		}
	}
	
	private void configureStoresAutoComplete()
	{
		int[] to = new int[]{R.id.text1};
		SimpleCursorAdapter storeNamesAdapter =
			new SimpleCursorAdapter(mActivity, R.layout.simple_row, mStoresCursor, 
					new String[] {"name"}, 
					to)
		{
			// Each suggestions cursor is a managed one: it is no longer managed before the
			// adapter closes it for the next.
			@Override
			public void changeCursor(Cursor cursor)
			{
				mActivity.stopManagingCursor(getCursor());
				super.changeCursor(cursor);
			}
		};
		storeNamesAdapter.setStringConversionColumn(mStoresCursor.getColumnIndex("name"));
		storeNamesAdapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			@Override
			public Cursor runQuery(CharSequence constraint) 
			{
				Cursor c = null;
				if (constraint != null)
				{
					final String str = constraint.toString();
					final String selection = "name LIKE ? AND store_kind <> 'unknown'";
					final String[] selectionArgs = new String[] { "%"+str+"%" };
					// Suggestions skip stores of kind 'unknown', though matchNameToStoreLocal
					// still matches them. A null constraint gives no cursor.
					c = mActivity.managedQuery(ReceiptsProviderDefs.STORES_URI, null, selection, selectionArgs, "name");
				}
				return c;
			}
		});
		
		final AutoCompleteTextView actv = (AutoCompleteTextView)mActivity.findViewById(R.id.store_name_in_table);
		// Effectively disable suggestions until the field is touched
		actv.setThreshold(9999);
		actv.setAdapter(storeNamesAdapter);
		
		actv.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				// The first touch lowers the threshold so suggestions start after one character.
				// Returning false lets normal touch handling such as focus go on.
				actv.setThreshold(1);
				return false;
			}
		});
	}
	
	public DatePickerDialog handleCreateDateDialog() {
		if (mTransactionDate == null)
		{
			Log.e("PROX_RECEIPTS", "Null transaction date. Set to now");
			mTransactionDate = new Date();
		}
		// Calendar months are zero-based, as DatePickerDialog expects.
		final Calendar c = Calendar.getInstance();
        c.setTime(mTransactionDate);
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(mActivity, mDateSetListener, year, month, day);
    }
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                final Calendar cal = Calendar.getInstance();
                // Only the date fields are replaced, so the time of day is the moment of picking,
                // not the earlier transaction time.
                cal.set(year, monthOfYear, dayOfMonth);
                mTransactionDate = cal.getTime();
                updateDateDisplay();
            }
        };
}
