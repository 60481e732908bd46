package com.pelromex.receipts.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.ReceiptsModel;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Formats three of the mapped row views: the store name, the total with its currency, and the date
 * taken from the transaction date. Returning true tells SimpleCursorAdapter that the view is done,
 * while false, also returned after any exception, leaves the default text binding in place.
 */
public class ReceiptsListViewBinder implements SimpleCursorAdapter.ViewBinder {
	private Context context;

	/**
	 * Static, so each index is looked up once per process and then shared by every binder and
	 * every cursor.
	 */
	private static int transactionDateColumnIndex = -1;
	private static int storeNameColumnIndex = -1;
	private static int customStoreNameColumnIndex = -1;

	public ReceiptsListViewBinder(Context context) {
		this.context = context;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		try {
			// this method is called once for every field per row.
			if (transactionDateColumnIndex == -1)
				transactionDateColumnIndex = cursor.getColumnIndex("transaction_date");

			if (storeNameColumnIndex == -1)
				storeNameColumnIndex = cursor.getColumnIndex("name");
			if (customStoreNameColumnIndex == -1)
				customStoreNameColumnIndex = cursor.getColumnIndex("store_name");
	
			if (view.getId() == R.id.textStoreName) {
				TextView tv = (TextView) view;
				// The display name is chosen by the model from the cursor row, with the localised
				// "unknown" text as the fallback.
				String name = ReceiptsModel.getInstance().getStoreNameForDisplay(context, cursor, context.getText(R.string.unknown).toString());
				tv.setText(name);
				return true;
			}

			if (view.getId() == R.id.textTotal) {
				BigDecimal amount = new BigDecimal(cursor.getDouble(columnIndex));
				// A zero total shows as empty text; for example 12.5 with its currency code is
				// formatted, while 0.0 gives "".
				if (amount.floatValue() != 0) {
					String currencyCode = cursor.getString(cursor.getColumnIndex("currency"));
					String text = Utility.getCurrencyValueAsString(amount, currencyCode);
					((TextView) view).setText(text);
				} else {
					((TextView) view).setText("");
				}
				return true;
			}

			if (view.getId() == R.id.textDate) {
				// The date is read from transaction_date, not from the mapped "created" column,
				// and treated as milliseconds since the epoch.
				long dt = cursor.getLong(transactionDateColumnIndex);
				Date date = new Date(dt);
				String dateAsString = Utility.formatDateForDisplay(context, date);
				((TextView) view).setText(dateAsString);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return false;
	}
}
