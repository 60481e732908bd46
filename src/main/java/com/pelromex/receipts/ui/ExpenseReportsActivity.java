/*
 * Runs the expense report form, where the user enters recipients, labels and a start and end date,
 * all read through a ReportInfoTableHelper. Saving checks that recipients are present, shows a
 * progress dialog, and passes the four values to an AsyncTask. The task puts them into a sync
 * intent for SyncService, with the DetachableResultReceiver attached. The outcome comes back on
 * the main thread through onReceiveResult, which closes the progress dialog and reads the result
 * through ActivityHelper. On success it stores the recipients and returns to HomeActivity. The
 * receiver is bound to this activity in onCreate and unbound in onDestroy.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.service.SyncService;

public class ExpenseReportsActivity extends Activity implements DetachableResultReceiver.Receiver {

    private static final String TAG = ExpenseReportsActivity.class.getSimpleName();

    /**
     * Created by save when a request starts, and dismissed in onReceiveResult when the service
     * answers.
     */
    private ProgressDialog mProgressDialog;

    /* Receives the result of the expense report request from the sync service */
    private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());

    /**
     * Supplies every form value and builds both date picker dialogs; it is created in onCreate
     * with a null second argument.
     */
    private ReportInfoTableHelper mReportInfoTableHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.expense_reports);
        ActivityHelper.setHeaderTitle(this, R.string.expense_reports);

        mReportInfoTableHelper = new ReportInfoTableHelper(this, null);

        addClickListeners();
        // Binding the receiver here lets results posted by SyncService reach onReceiveResult,
        // delivered through the Handler created with the field.
        mReceiver.setReceiver(this);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A result that comes after the screen is gone is dropped.
        mReceiver.setReceiver(null);
    }

    /**
     * IDs passed to showDialog by the date field listeners and mapped back to a picker in
     * onCreateDialog.
     */
    static final int START_DATE_DIALOG_ID = 0;
    static final int END_DATE_DIALOG_ID = 1;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per ID and reused by the framework; an ID other than the
        // two date IDs leaves this null.
        DatePickerDialog dia = null;
        switch (id) {
        case START_DATE_DIALOG_ID:
            dia = mReportInfoTableHelper.handleCreateStartDateDialog();
            break;
        case END_DATE_DIALOG_ID:
            dia = mReportInfoTableHelper.handleCreateEndDateDialog();
            break;
        }
        return dia;
    }

    /**
     * Click handlers for the buttons and the date fields
     */
    private void addClickListeners() {

        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpenseReportsActivity.this.handleSave();
            }
        });
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without sending anything.
                ExpenseReportsActivity.this.finish();
            }
        });

        View startDate = findViewById(R.id.start_date_in_table);
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(START_DATE_DIALOG_ID);

            }
        });

        View endDate = findViewById(R.id.end_date_in_table);
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(END_DATE_DIALOG_ID);
            }
        });
    }

    private void updateUI() {
    }

    protected void handleSave() {
        save();

    }

    /**
     * @return false if any field is invalid and true if all the data is valid
     */
    protected boolean validateInput() {
        // Only the recipients are checked; labels and dates go to the service as they are.
        boolean retval = true;

        String recipientsStr = mReportInfoTableHelper.getRecipients();

        // TextUtils.isEmpty counts both null and "" as missing, so either shows the error and
        // blocks the save.
        if (TextUtils.isEmpty(recipientsStr)) {
            // If the recipients are empty then give the user a message
            ActivityHelper.displayError(this, R.string.recipients_required);
            retval = false;

        }

        return retval;
    }

    private void save() {

        if (validateInput()) {

            String processing = getResources().getString(R.string.please_wait);
            // The dialog is indeterminate and cancelable, and cancelling it finishes this
            // activity; the request started below is not stopped by that.
            mProgressDialog = ProgressDialog.show(this, "", processing, true, true,
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(TAG, "User tried to cancel expense report");
                    finish();
                }
            });

            String recipientsStr = mReportInfoTableHelper.getRecipients();
            String labelsStr = mReportInfoTableHelper.getLabels();
            String noneStr = getText(R.string.none).toString();
            // compareToIgnoreCase returns 0 only when the strings match apart from letter case, so
            // any casing of the localized none text is replaced.
            if (labelsStr.compareToIgnoreCase(noneStr) == 0) {
                // override default labels string to an empty string
                // for purposes of the server API
                labelsStr = "";
            }
            String startDateStr = mReportInfoTableHelper.getStartDate();
            String endDateStr = mReportInfoTableHelper.getEndDate();

            // The four strings are read back by position in doInBackground, so their order here
            // must match params[0] to params[3].
            new ASyncExpenseReport().execute(recipientsStr, labelsStr, startDateStr, endDateStr);

        }
    }

    /**
     * Runs on a background thread only to start the service; it returns nothing, so there is no
     * onPostExecute step.
     */
    private class ASyncExpenseReport extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            ExpenseReportsActivity.expenseReportAsync(ExpenseReportsActivity.this, mReceiver, params[0], params[1],
                    params[2], params[3]);
            return null;
        }

    }

    /**
     * Builds an explicit ACTION_SYNC intent for SyncService carrying the receiver, the four form
     * values under fixed keys and a fixed category value; startService returns at once, and the
     * outcome arrives later through rec.
     */
    public static void expenseReportAsync(Activity activity, DetachableResultReceiver rec, String recipients,
            String labels, String startDateStr, String endDateStr) {

        Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, SyncService.class);

        // receiver for the status of the request
        intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER", rec);

        intent.putExtra("recipients", recipients);
        intent.putExtra("labels", labels);
        intent.putExtra("start_date", startDateStr);
        intent.putExtra("end_date", endDateStr);
        intent.putExtra("category", "expense_reports");

        activity.startService(intent);
    }

    /**
     * Static, so it needs no instance; it returns ActivityHelper's success flag and passes the
     * failure message resource for it to use.
     */
    public static boolean handleResult(Activity activity, int resultCode, Bundle resultData) {

        return ActivityHelper.handleServerResult(activity, resultCode, resultData, R.string.expense_report_failed);

    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Any exception from dismissing is printed and ignored, so the result below is still
        // handled.
        try {
            mProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure nothing more happens here, and the form stays open for another try.
        boolean success = handleResult(this, resultCode, resultData);

        if (success) {
            String sent = getResources().getString(R.string.expense_report_success);

            Toast.makeText(this, sent, Toast.LENGTH_LONG).show();

            // Save current recipients as the next initial value
            Utility.SharedPrefs.setExpenseReportRecipients(this, mReportInfoTableHelper.getRecipients());

            // Go back to Home Activity
            Intent myIntent = new Intent(this, HomeActivity.class);
            // With CLEAR_TOP, an existing HomeActivity in the task is brought forward and the
            // screens above it are removed; finish closes this screen in either case.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();

        }

    }
}
