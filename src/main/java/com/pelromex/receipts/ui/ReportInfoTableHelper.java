/*
 * Holds the editable fields of an expense-report form that lives in another activity's layout: a
 * label, a recipient list, and a start and end date. The constructor fills defaults (no label, a
 * range from one month ago to now, recipients from saved preferences) and wires the label picker.
 * The owning activity shows the dialogs returned by the two date-dialog factories. Both date
 * listeners share mStartDate and mEndDate, keep the end from falling before the start, and refresh
 * the on-screen dates after each pick. The getters read back the user's final choices as strings.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class ReportInfoTableHelper {
    private Activity mActivity;
    private Date mStartDate;
    private Date mEndDate;

    public ReportInfoTableHelper(Activity activity, Cursor storesCursor) {
        mActivity = activity;
        TextView labelView = (TextView) mActivity.findViewById(R.id.label_in_table);
        // Picking an empty label later puts this same "none" text back. getLabels returns whatever
        // the view shows, so in that case it returns that text rather than an empty string.
        labelView.setText(mActivity.getResources().getText(R.string.none));
        configureLabelPopup(null);
      
        // Calendar.add keeps the day in range. Run on the 31st of a month that follows a 30-day
        // month, it gives the 30th. The start keeps the current time of day, and the end is the
        // current moment.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        mStartDate = cal.getTime();
        mEndDate = new Date();
        updateDateDisplay();
        updateRecipientsDisplay();
    }
  
    /**
     * Each view is null-checked, so a layout lacking one of the date fields still works.
     */
    private void updateDateDisplay() {
    	String dateString = Utility.formatDateForDisplay(mActivity, mStartDate, false  /*use short date*/);
    	TextView tv = (TextView)mActivity.findViewById(R.id.start_date_in_table);
        if (tv != null) {
        	tv.setText(dateString);
        }
    	dateString = Utility.formatDateForDisplay(mActivity, mEndDate, false  /*use short date*/);
    	TextView endDateView = (TextView)mActivity.findViewById(R.id.end_date_in_table);
        if (endDateView != null) {
        	endDateView.setText(dateString);
        }
    }
    
    private void updateRecipientsDisplay() {
    	// Trial users get no default recipient. Otherwise the saved recipient list wins, and the
    	// account email is used only when that list is null or empty. If both are empty, the view
    	// keeps its layout text.
    	if (!Utility.SharedPrefs.isTrialMode(mActivity)) {
    		String email = Utility.SharedPrefs.getExpenseReportRecipients(mActivity);
    		if (email != null && email.length() > 0) {
    			TextView tv = (TextView)mActivity.findViewById(R.id.recipients_in_table);
    			tv.setText(email);
    		} else {
    			// if there is no stored recipient information, use the email for this user
    			email = Utility.SharedPrefs.getUserEmail(mActivity);
	    		if (email != null && email.length() > 0) {
	    			TextView tv = (TextView)mActivity.findViewById(R.id.recipients_in_table);
	    			tv.setText(email);
	    		}
    		}
    	}
    }
    

    /**
     * Returns null when the id is not found in the activity's layout. Trimming only applies when
     * the view exists.
     */
    public String safeGetText(int id, boolean trim) {
        TextView tv = (TextView) mActivity.findViewById(id);
        String result = null;
        if (tv != null) {
        	result = tv.getText().toString();
        	if (trim) {
        		result = result.trim();
        	}
        }
        return result;
    }
    
    public String getRecipients() {
    	String text = safeGetText(R.id.recipients_in_table, false /*don't trim*/);
       	StringTokenizer st = new StringTokenizer(text, ",");
    	String recipients = "";
    	while ( st.hasMoreElements() ) {
    		if (recipients.length() > 0)
    			recipients += ",";
    		String entry = st.nextToken();
    		recipients += entry.trim();
    	}
    	return recipients;
    }
    
    public String getLabels() {
        return safeGetText(R.id.label_in_table, true /*trim*/);
    }
    
    /**
     * Formats as year-month-day and 24-hour time in the device's default time zone. A new
     * formatter is built on each call.
     */
    public String getStartDate() {
		DateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		return formatter.format(mStartDate);
    }

    public String getEndDate() {
		DateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		return formatter.format(mEndDate);
    }
    
    private void configureLabelPopup(Cursor cursor) {
    	// The listener reads the label view at click time, so the picker opens on the current
    	// choice. The picked label is written straight back into the same view.
    	final TextView labelView = (TextView) mActivity.findViewById(R.id.label_in_table);
        if (labelView != null) {
            labelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String currentLabel = safeGetText(R.id.label_in_table, true /*trim*/);
		            ActivityHelper.showLabelPicker(
		            		mActivity, 
		            		currentLabel, 
		            		new ActivityHelper.OnPickLabelListener() {
								@Override
								public void onPick(DialogInterface dialog, String label) {
									if (TextUtils.isEmpty(label)) {
										labelView.setText(mActivity.getResources().getText(R.string.none));
									} else {
										labelView.setText(label);
									}
								}
		            		});
				}
		    });
        }
    }
    
    /**
     * A null start is replaced by now. The dialog then opens on the start's year, zero-based month
     * and day, which matches the month numbering DatePickerDialog expects.
     */
    public DatePickerDialog handleCreateStartDateDialog() {
    	if (mStartDate == null) {
    		Log.e("PROX_RECEIPTS", "Null transaction date. Set to now");
    		mStartDate = new Date();
    	}
		Calendar c = Calendar.getInstance();
		c.setTime(mStartDate);
		int year = c.get(Calendar.YEAR);
		int monthOfYear = c.get(Calendar.MONTH);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		return new DatePickerDialog(mActivity, mStartDateSetListener, year, monthOfYear, dayOfMonth);
    }
    
    private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    	Calendar cal = Calendar.getInstance();
	    	// The range starts at the beginning of the picked day.
	    	cal.set(year,  monthOfYear,  dayOfMonth, 0, 0, 0);
	    	// Example: with the end on day 10 of a month, picking day 12 of that month sets the
	    	// start to day 12 at 00:00:00. That is after the end, so the end becomes day 12 at
	    	// 23:59:59, a one-day range.
	    	mStartDate = cal.getTime();
	    	// Date.compareTo returns -1 when the end is earlier. The end is then moved up to the
	    	// end of the start's day, so the range never inverts.
	    	if (mEndDate.compareTo(mStartDate) == -1) {
	    		//the end date set is before the start date, don't allow that
	    		cal.set(year,  monthOfYear,  dayOfMonth, 23, 59, 59);
	    		mEndDate = cal.getTime();
	    	}
			updateDateDisplay();
        }
    }; //mStartDateSetListener
    
    /**
     * As with the start dialog, a null end is replaced by now before the dialog is built.
     */
    public DatePickerDialog handleCreateEndDateDialog() {
    	if (mEndDate == null) {
    		Log.e("PROX_RECEIPTS", "Null transaction date. Set to now");
    		mEndDate = new Date();
    	}
		Calendar c = Calendar.getInstance();
		c.setTime(mEndDate);
		int year = c.get(Calendar.YEAR);
		int monthOfYear = c.get(Calendar.MONTH);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		return new DatePickerDialog(mActivity, mEndDateSetListener, year, monthOfYear, dayOfMonth);
    }

    private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	Calendar cal = Calendar.getInstance();
        	// The range ends at the last second of the picked day.
        	cal.set(year,  monthOfYear,  dayOfMonth, 23, 59, 59);
        	// Example: with the start on day 20, picking day 15 of the same month sets the end to
        	// day 15 at 23:59:59. That is earlier than the start, so the start becomes day 15 at
        	// 00:00:00.
        	mEndDate = cal.getTime();
	    	// Mirror of the start listener: an end earlier than the start pulls the start back to
	    	// the beginning of the end's day.
	    	if (mEndDate.compareTo(mStartDate) == -1) {
	    		//the end date set is before the start date, don't allow that
	    		cal.set(year,  monthOfYear,  dayOfMonth, 0, 0, 0);
	    		mStartDate = cal.getTime();
	    	}
			updateDateDisplay();
        }
    }; //mEndDateSetListener
}
