/*
 * Static helpers shared by the app's activities. They share receipts and coupons through send
 * intents, pick and save receipt labels and ratings, and show error and confirmation dialogs. They
 * also set up the common header bar and start sync rounds across the data model singletons.
 * Receipt sharing first makes sure the image sits in external cache, by moving it from internal
 * cache or fetching it in the background, and only then builds the send intent with a text summary
 * read from the receipt row. All label helpers build the same list from the labels provider sorted
 * case-insensitively, with a "none" entry first and a "custom" entry last, so list positions match
 * across the spinner, the picker dialog and getLabel.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelromex.receipts.FileFetcher;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.CommonModel;
import com.pelromex.receipts.provider.CouponClicksModel;
import com.pelromex.receipts.provider.InboxModel;
import com.pelromex.receipts.provider.LabelsModel;
import com.pelromex.receipts.provider.LoyaltyProgramsModel;
import com.pelromex.receipts.provider.LoyaltyProgressModel;
import com.pelromex.receipts.provider.LoyaltyRedeemsModel;
import com.pelromex.receipts.provider.Receipt;
import com.pelromex.receipts.provider.ReceiptsModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.StoresModel;
import com.pelromex.receipts.provider.UserCouponsModel;
import com.pelromex.receipts.provider.UserSettingsModel;
import com.pelromex.receipts.service.SyncService;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityHelper {
    private static String TAG = ActivityHelper.class.getSimpleName(); 
    private Context context;
    
    /**
     * Builds the content URI of one receipt row by appending its client-side id to the receipts
     * URI; every per-receipt query and update in this class addresses rows this way.
     */
    protected static Uri getReceiptUri(Context context, long id) {
        return ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI, id);
    }
    
    /**
     * Asks for confirmation first; only the positive button marks the receipt for deletion and
     * starts sync, while the negative button just closes the dialog.
     */
    protected static void deleteReceipt(final Activity activity, final long id) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete)
                .setMessage(R.string.confirm_delete_receipt)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ReceiptsModel.getInstance().markForDeleteAndSync(activity, id);
                    }
                }).setNegativeButton(android.R.string.no, null).show();        
    }
    
    /**
     * Does nothing for a null receipt; otherwise opens the image screen keyed by the receipt's
     * server id under the "rid" extra.
     */
    protected static void goToReceiptImageView(Context context, Receipt receipt) {
        if (receipt != null) {
            Intent i = new Intent(context, ReceiptImageActivity.class);
            i.putExtra("rid", receipt.receiptID);
            context.startActivity(i);
        }
    }

    /**
     * Shares the Receipt as an attachment and/or email-text.
     */
    protected static void shareReceipt(Context context,  final boolean hasImage, final String receiptRID, final long receiptClientId, final String source) {

        // Without an image the message goes out at once with no attachment, so no storage check or
        // progress dialog is needed.
        if (!hasImage) {
            sendReceipt(context, null, receiptClientId, source);
        } else {
            
            // Need SD card to process images 
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
                Toast toast = Toast.makeText(context, context.getString(R.string.unable_to_send_need_sd_card), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            
            // Send attachment, so make sure we can get a file for the cached image.
            
            final ProgressDialog progressDialog =  ProgressDialog.show(context, "", context.getResources().getString(R.string.please_wait), true);
            // See if we have the image locally.
            
            final Cache.FileDescriptor fileDescriptorExternal = Cache.FileDescriptor.forApi("receipts/" + receiptRID + "/imgs/", "image", -1, -1, Cache.EXTERNAL, true);

            // Both descriptors name the same API path for this receipt's image, one in internal
            // and one in external cache; the external path is the one handed to sendReceipt.
            final Cache.FileDescriptor fileDescriptorInternal = Cache.FileDescriptor.forApi("receipts/" + receiptRID + "/imgs/", "image", -1, -1, Cache.INTERNAL, true);

            // If the internal copy can be moved to the external location the image is sent right
            // away; otherwise it is downloaded into the external descriptor in the background and
            // sent from the callback.
            boolean success = Cache.getInstance().moveFile(fileDescriptorInternal, fileDescriptorExternal);
            
            if (success) {
                sendReceipt(context, fileDescriptorExternal.getDestinationPath(), receiptClientId, source);
                progressDialog.hide();
            } else {
                // Fetch it first.
                new FileFetcher().loadFileInBackground(context, fileDescriptorExternal, 0, 0, 0, new FileFetcher.FetchFileListener() {
                    // The progress dialog stays up until one of these callbacks runs, so both the
                    // success and the failure path hide it.
                    @Override
                    public void gotFile(String path) {                   
                        sendReceipt(context, path, receiptClientId, source);           
                        progressDialog.hide();
                    }

                    @Override
                    public void failed() {                        
                        progressDialog.hide();
                        Toast toast = Toast.makeText(context, "Unable to send now. Failed to get receipt image.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            } 
        }
    }
    
    /** Invokes the intent for sending the passed-in image attachment, if any. */
    private static void sendReceipt(Context context, String imagePath, long receiptClientId, String source) {
        // The source value decides the image format: "PHONE" receipts are treated as JPEG and all
        // others as PNG, and the same test picks the attachment's file extension below. source
        // must be non-null because equals is called on it.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        
        if (source.equals("PHONE")) {
            emailIntent.setType("image/jpeg");
        } else {
            emailIntent.setType("image/png");
        }
        
        // The attachment is added only when a path was given and the file exists; a missing file
        // still sends the text-only message.
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            if (imageFile != null && imageFile.exists()) {
                
                String extension = source.equals("PHONE") ? (".jpg") : (".png");
                File friendlyFile = new File(Cache.getInstance().getExternalCacheDir() + "/" + context.getString(R.string.receipt_attachment_name) + extension);
                // Renames the cached image to a readable name in external cache, e.g. the
                // receipt_attachment_name string plus ".jpg" for a phone receipt; if the rename
                // fails, the original cached file is attached instead.
                boolean succ = imageFile.renameTo(friendlyFile);
                if (!succ) {
                    Log.w("PROX_RECEIPTS", "Failed to rename from " + imagePath + " to " + friendlyFile);
                    friendlyFile = imageFile; // Oh well, just use it as is.
                }
                Uri imageUri = Uri.fromFile(friendlyFile);

                emailIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        }
        
        // These stay null unless the receipt row is found; they feed the subject line, which is
        // built after the cursor is closed.
        String storeName = null;
        String totalStr  = null;
        String label     = null;
        
        // Add the known details for the email body that would not be part of the attached image.
        StringBuilder sbContent = new StringBuilder();
        
        sbContent.append("Shared by Receipt Keeper.  Download the free Receipt Keeper Digital Receipts app - http://www.receiptkeeper.example/apps\n\n");        
        
        // Re-reads the receipt row by its client id to gather details that are not visible in the
        // attached image.
        Cursor receiptCursor = context.getContentResolver().query(getReceiptUri(context, receiptClientId), null, null, null, null);
        try {
            
            ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        
            Resources res = context.getResources();
            
            // The summary is built only when exactly one row comes back; with no row or several
            // rows, pairs stays empty, so no summary heading is written and only the intro line is
            // sent.
            if (receiptCursor != null && receiptCursor.getCount() == 1) { // do this only if we have context -- otherwise just send the attachment       
                      
                receiptCursor.moveToFirst();
                
                // Store               
                storeName = receiptCursor.getString(receiptCursor.getColumnIndex("store_name"));
                if (TextUtils.isEmpty(storeName)) {
                    // Falls back to the "name" column when store_name is empty; if both are empty
                    // the store is left out of body and subject.
                    storeName = receiptCursor.getString(receiptCursor.getColumnIndex("name"));
                }
                if (!TextUtils.isEmpty(storeName)) {
                    pairs.add(new Pair<String, String>(res.getString(R.string.store_name), storeName));
                }
                
                // Total   
                String strTotal  = receiptCursor.getString(receiptCursor.getColumnIndex("total"));
                // The total is listed only when it parses and is nonzero; a parse failure returns
                // the null default, so an unparseable or zero total is left out of both the body
                // and the subject.
                BigDecimal total = Utility.StringToBigDecimal(strTotal, null);
                if (total != null && total.floatValue() != 0) {           
                    String currencyCode = receiptCursor.getString(receiptCursor.getColumnIndex("currency"));
                    totalStr = Utility.getCurrencyValueAsString(total, currencyCode);
                    pairs.add(new Pair<String, String>(res.getString(R.string.total), totalStr));
                }
                
                // Label
                label = receiptCursor.getString(receiptCursor.getColumnIndex("label"));
                if (!TextUtils.isEmpty(label)) {                  
                    pairs.add(new Pair<String, String>(res.getString(R.string.label), label));
                }
                
                // Comment
                String comment = receiptCursor.getString(receiptCursor.getColumnIndex("comment"));
                if (!TextUtils.isEmpty(comment)) {  
                    pairs.add(new Pair<String, String>(res.getString(R.string.comment), comment));
                }
                
                // Date
                long timeInMillis = receiptCursor.getLong(receiptCursor.getColumnIndex("transaction_date"));                    
                // The date is added for every found row; even a zero transaction_date still yields
                // a formatted date line.
                Date date = new Date(timeInMillis);
                
                // Formats with the default locale: abbreviated month, day, four-digit year, then
                // 24-hour hours and minutes.
                String dateString = new SimpleDateFormat("MMM d, yyyy HH:mm").format(date);
                pairs.add(new Pair<String, String>(res.getString(R.string.date), dateString));

            }
            
            // Each pair becomes one "label: value" line under the summary heading, in the order
            // store, total, label, comment, date.
            if (pairs.size() > 0) {
                
                sbContent.append("----- Receipt summary -----\n\n");
                
                for (Pair<String, String> pair: pairs) {
                    sbContent.append(String.format("%s: %s\n", pair.first, pair.second));
                }
            }       

        } finally {
            // Closed in finally so the cursor is released even when a column read throws.
            if (receiptCursor != null) {
                receiptCursor.close();
            }
        }
        
        // Set up a decent default subject line
        StringBuilder sbSubject = new StringBuilder();
        
        // Example: store "Acme", total string "$12.50" and label "Work" give the receipt_from text
        // followed by " Acme, $12.50 (Work)"; with no store found, the subject starts with the
        // plain receipt string instead.
        if (TextUtils.isEmpty(storeName)) {
            sbSubject.append(context.getString(R.string.receipt));
        } else {
            sbSubject.append(context.getString(R.string.receipt_from));
            sbSubject.append(" ");
            sbSubject.append(storeName);        
        }      
        
        if (!TextUtils.isEmpty(totalStr)) {
            sbSubject.append(", ").append(totalStr);
        }
        
        if (!TextUtils.isEmpty(label)) {
            sbSubject.append(" (" + label + ")");
        }
        
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sbSubject.toString());
        emailIntent.putExtra(Intent.EXTRA_TEXT, sbContent.toString());
        
        emailIntent.setType("text/xml");
        
        // Wrapped in a chooser titled with send_receipt so the user picks the sending app.
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_receipt)));
    }
    
    /**
     * Reads has_image, source and rid from the row and delegates to the full shareReceipt; the row
     * is expected to exist, since the first row is read directly.
     */
    public static void shareReceipt(Context context, long id) {
        Uri receiptUri = getReceiptUri(context, id);
        Cursor cursor = context.getContentResolver().query(receiptUri, null, null, null, null);
        try {
            cursor.moveToFirst();
            boolean hasImage = (cursor.getInt(cursor.getColumnIndex("has_image")) != 0);
            String source = cursor.getString(cursor.getColumnIndex("source"));
            shareReceipt(context, hasImage, cursor.getString(cursor.getColumnIndex("rid")), id, source);
        } finally {
            cursor.close();
        }
    }
    
    /** Returns the label number in case the currentLabel is found and its index is found in the labels' array. 
     *  Else, it returns 0 which represents the null label. 
     *  */
    private static int getLabels(Activity activity, Cursor labelsCursor, String currentLabel, ArrayList<String> labels) {
        
        // Position 0 is the "none" entry; it is returned when there is no current label or no row
        // matches it.
        int posToSelect = 0;
        
        labels.add(activity.getResources().getString(R.string.none));
        
        if (labelsCursor != null) {
            
            labelsCursor.moveToFirst();      
            int i = 0;
            while (!labelsCursor.isAfterLast()) {
                // Reads the label text from column 1 of each row.
                String label = labelsCursor.getString(1);
                labels.add(label);
                if (currentLabel != null && (label.compareTo(currentLabel) == 0)) {
                    // Offset by one because "none" holds index 0; e.g. rows Food and Travel with
                    // currentLabel "Travel" give [None, Food, Travel, Custom] and return 2. The
                    // match is exact and case-sensitive through compareTo.
                    posToSelect = i + 1; // "none" was added at the beginning.
                }
                labelsCursor.moveToNext();                   
                i++;
            }   
            // The "custom" entry is appended only when a cursor was given, so a null cursor yields
            // just [None].
            labels.add(activity.getString(R.string.custom));       
        }
        
        return posToSelect;
    }
    
    /**
     * Queries labels with the same "name COLLATE NOCASE" order as the other label helpers so
     * positions line up, and closes the cursor after filling the spinner.
     */
    public static void populateLabelsCombo(Activity activity, Spinner labelsSpinner, String currentLabel) {
        
        Cursor labelsCursor = activity.getContentResolver().query(ReceiptsProviderDefs.LABELS_URI, null, null, null, "name COLLATE NOCASE");
        try {
            populateLabelsCombo(activity, currentLabel, labelsCursor, labelsSpinner);
        } finally {
            labelsCursor.close();
        }
    }
        
    /**
     * Fills the spinner from a cursor the caller owns; this overload does not close it. The
     * spinner starts on the current label, or on "none" when it is not found.
     */
    protected static void populateLabelsCombo(Activity activity, String currentLabel, Cursor labelsCursor, Spinner labelsSpinner) {
        
        ArrayList<String> items = new ArrayList<String>();
        int posToSelect = getLabels(activity, labelsCursor, currentLabel, items);
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        labelsSpinner.setAdapter(adapter);
        labelsSpinner.setSelection(posToSelect);
    }
    
    public static interface OnPickLabelListener {
        void onPick(DialogInterface dialog, String label);        
    }
    
    public static interface OnPickIndexListener {
        void onPick(DialogInterface dialog, int itemIndex);        
    }
    
    /**
     * Pairs a display label with the id that showFakeContextMenu reports to its
     * OnPickIndexListener.
     */
    public static class FakeMenuItem {
        public String mLabel;
        public int mId;
        
        public FakeMenuItem(String label, int id) {
            mLabel = label;
            mId    = id;
        }
    }
    
    /**
     * Shows a plain list dialog with the labels in list order; a click reports the picked item's
     * mId, not its position, then dismisses the dialog.
     */
    public static void showFakeContextMenu(Context context,  String title, final List<FakeMenuItem> items, final OnPickIndexListener listener) {                
        CharSequence[] itemNames = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            itemNames[i] = items.get(i).mLabel;
        }
        new AlertDialog.Builder(context).setTitle(title).setItems(itemNames,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPick(dialog, items.get(which).mId);
                        dialog.dismiss();
                    }
                }).create().show();
    }
    
    /**
     * Shows the labels as a single-choice dialog with the current label preselected, and reports
     * the picked text to the listener; "none" is reported as null.
     */
    public static void showLabelPicker(final Activity activity, final String currentLabel, final OnPickLabelListener listener) {
        Cursor labelsCursor = activity.getContentResolver().query(ReceiptsProviderDefs.LABELS_URI, null, null, null, "name COLLATE NOCASE");
        try {
            ArrayList<String> items = new ArrayList<String>();
            int posToSelect = getLabels(activity, labelsCursor, currentLabel, items);
            // The item count is kept so a click on the last row, the "custom" entry, can be told
            // apart from real labels.
            final int numLabels = items.size();
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, items);
            
            AlertDialog ad = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.select_label))
                    .setSingleChoiceItems(adapter, posToSelect, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // With four items, index 3 opens the custom label dialog, index 0
                            // reports null, and indexes 1 and 2 are looked up as label text.
                            if (which + 1 == numLabels) { // last label is "custom"
                                dialog.dismiss();
                                showCustomLabelDialog(activity, listener); // do another dialog first                
                            } else {
                                String label = null;
                                if (which != 0) { // first is actually none
                                    // getLabel re-queries the labels and rebuilds the list, so the
                                    // index maps to the same text only while the labels table is
                                    // unchanged since this dialog was built.
                                    label = getLabel(activity, which);
                                }
                                listener.onPick(dialog, label);
                                dialog.dismiss();
                            }
                        }
                    }).create();
            ad.show();
        } finally {
            // The cursor is closed once the dialog is shown; the adapter holds its own list of
            // strings, so the open dialog does not read the cursor.
            labelsCursor.close();
        }
    }
    
    /**
     * Shows a dialog with a text field; OK saves the typed label and reports it, while Cancel only
     * closes the dialog.
     */
    public static void showCustomLabelDialog(final Activity activity, final OnPickLabelListener listener) {
        
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.custom_label, (ViewGroup) activity.findViewById(R.id.layout_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        
        final AlertDialog alertDialog = builder.create();
        // Ties the dialog to the activity that owns it.
        alertDialog.setOwnerActivity(activity);
        
        // Now set buttons' listeners
        View okButton = layout.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save the label and close
                final TextView tv = (TextView) alertDialog.findViewById(R.id.label_name);
                String newLabel = tv.getText().toString();
                // Adds the new label to the labels model and syncs it before telling the listener;
                // the text is passed as typed, and empty text is not filtered here.
                LabelsModel.getInstance().addLabelAndSync(activity, newLabel);                
                listener.onPick(alertDialog, tv.getText().toString());
                alertDialog.dismiss();
            }
        });

        View cancelButton = layout.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Just close
                alertDialog.dismiss();
            }
        });
        
        alertDialog.show();
        
    }
    
    /**
     * Reads the receipt's current label and opens the picker with it preselected; the receipt row
     * is expected to exist.
     */
    public static void showLabelPicker(final Activity activity, long id, final OnPickLabelListener onPickListener) {
        Uri receiptUri = getReceiptUri(activity, id);
        Cursor receiptCursor = activity.getContentResolver().query(receiptUri, null, null, null, null);
        try {
            receiptCursor.moveToFirst();
            String currentLabel = receiptCursor.getString(receiptCursor.getColumnIndex("label"));
            showLabelPicker(activity, currentLabel, onPickListener);
        } finally {
            receiptCursor.close();
        }
    }
    
    /**
     * Rebuilds the label list in the same order as the picker and returns the entry at index,
     * where 0 is the "none" string and the last index is the "custom" string.
     */
    public static String getLabel(Activity activity, int index) {
        
        Cursor labelsCursor = activity.getContentResolver().query(ReceiptsProviderDefs.LABELS_URI, null, null, null, "name COLLATE NOCASE");
        try {
            ArrayList<String> items = new ArrayList<String>();
            getLabels(activity, labelsCursor, null, items);
            // An index past the end of the rebuilt list throws IndexOutOfBoundsException; the
            // finally block still closes the cursor.
            return items.get(index);
        } finally {
            labelsCursor.close();
        }
    }
    
    public static void saveLabel(Activity activity, long id, String label) {
        
        ContentValues values = new ContentValues();
        // A null or empty label is stored as SQL NULL, which clears the receipt's label.
        if (!TextUtils.isEmpty(label)) {
            values.put("label", label);
        } else {
            values.putNull("label");
        }
        
        Uri uri = getReceiptUri(activity, id);
        try {
            int numUpdated  = activity.getContentResolver().update(uri, values, null, null);
            // The row is flagged for outbound sync only when the update changed at least one row,
            // so an unknown id triggers no sync.
            if (numUpdated > 0) {
                ReceiptsModel.getInstance().setNeedsSynchedOut(activity, uri, true);
            }
        }
        catch (NullPointerException e)
        {
        	// A NullPointerException from the update is logged and swallowed, leaving the row
        	// unflagged.
        	Log.e(TAG, e.getMessage());
        }
    }
    
    /** Saves the rating and marks the receipt as needing to be synched out. */    
    public static void saveRating(Activity activity, long id, int rating) {
    	
        ContentValues values = new ContentValues();
        
        values.put("rating", rating);
        
        Uri uri = getReceiptUri(activity, id);
        
        try
        {
        	int numUpdated  = activity.getContentResolver().update(uri, values, null, null);
        	// As with saveLabel, the sync flag is set only when a row was actually updated.
        	if (numUpdated > 0) {         	
        		ReceiptsModel.getInstance().setNeedsSynchedOut(activity, uri, true);
        	}        	
        }
        catch (NullPointerException e)
        {
        	Log.e(TAG, e.getMessage());
        }
    }
    
	/**
	 * Returns true only for STATUS_SUCCESS; every other code shows an error dialog and returns
	 * false, so callers can branch on the result.
	 */
	public static boolean handleServerResult(Activity activity, int resultCode,	Bundle resultData, int resourceId) {
		
        boolean success = false;
        
        switch (resultCode) {
          case SyncService.STATUS_SUCCESS:
            success = true;
            break;
          case SyncService.STATUS_NO_NETWORK:
            displayError(activity, R.string.no_network_available);          
            break;
          default:
            // For any other code, a server message in resultData under "server_error_msg" takes
            // precedence over the caller's fallback resourceId; resultData must be non-null in
            // this branch.
            String errorMsg = resultData.getString("server_error_msg");
            if (errorMsg != null) {
                displayError(activity, errorMsg);                
            } else {            
                displayError(activity, resourceId);
            }
            break;
        }        
        return success;
    }
	
	/**
	 * Shows a modal alert with the error title and a single OK button that only closes it.
	 */
	public static void displayError(Context context, String message) {
		
        new AlertDialog.Builder(context)
        .setTitle(R.string.error)
        .setMessage(message)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setNeutralButton(android.R.string.ok, null).show();
	}
	
    public static void displayError(Activity activity, int resourceId) {
        displayError(activity, activity.getResources().getString(resourceId));
    }
	   
	/**
	 * Shares a coupon as text through a chooser listing each app that accepts plain-text sends; it
	 * stops with a toast when external storage is not mounted.
	 */
	public static void shareCoupon(final Context context, String appendMsg,String path) {
        // Need SD card to process images 
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
			Toast toast = Toast.makeText(context, context.getText(R.string.need_sd_card), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		
		final ProgressDialog progressDialog =  ProgressDialog.show(context, "", context.getResources().getString(R.string.please_wait), true);
  
		Cache.FileDescriptor.forUrl("coupon_images", path, -1, -1, Cache.EXTERNAL, true);
	        
		List<android.content.Intent> targetedShareIntents = new ArrayList<android.content.Intent>();
		android.content.Intent sharingIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		PackageManager pm = context.getPackageManager();
		// Lists every activity that accepts a plain-text ACTION_SEND and builds one explicit
		// intent per package, so each target can be given its own text.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sharingIntent, 0);
		
		for (ResolveInfo resInfoElement : resInfo) {
		    String packageName = resInfoElement.activityInfo.packageName;
		    android.content.Intent targetedShareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
		    targetedShareIntent.setType("text/plain");

		    // For the one package matched by name, the message goes to the clipboard and only the
		    // path is sent as text; every other package gets the message and path joined with
		    // nothing in between, e.g. "Deal: " + path.
		    if (TextUtils.equals(packageName, "com.facebook.katana"))
		    {
			    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			    clipboard.setText(appendMsg);
			    targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, path);
		    }
		    else
		    {
		    	targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, appendMsg+path);
		    }
		    
		    // setPackage makes each intent explicit, so each entry in the chooser goes to exactly
		    // that app.
		    targetedShareIntent.setPackage(packageName);
		    targetedShareIntents.add(targetedShareIntent);	
		}

        // The first targeted intent becomes the chooser's base intent and the rest are added as
        // EXTRA_INITIAL_INTENTS; remove(0) needs at least one matching activity.
        android.content.Intent chooserIntent = android.content.Intent.createChooser(targetedShareIntents.remove(0), "Share");

        chooserIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

        context.startActivity(chooserIntent);
        // The progress dialog is hidden right after the chooser is started.
        progressDialog.hide();
    }
	
	/**
	 * Fetches the coupon image in the background, then sends it as an image attachment with text
	 * through a chooser; a fetch failure or missing file shows a toast.
	 */
	private static void shareCouponByPost(final Context context, Cache.FileDescriptor fileDescriptor, final String content) {
    
		new FileFetcher().loadFileInBackground(context, fileDescriptor, 0, 0, 0, new FileFetcher.FetchFileListener() {
			public void gotFile(String path) {
	            File pngFile = new File(path);
	            if (pngFile != null && pngFile.exists()) {
	            	// Renames the fetched image to the coupon_attachment_name string in external
	            	// cache; if the rename fails, the fetched file is attached under its own name.
	            	File friendlyFile = new File(Cache.getInstance().getExternalCacheDir() + "/" + context.getString(R.string.coupon_attachment_name));
	                boolean succ = pngFile.renameTo(friendlyFile);
	                if (!succ) {
	                    Log.w("PROX_RECEIPTS", "Failed to rename from " + path + " to " + friendlyFile);
	                    friendlyFile = pngFile; // Oh well, just use it as is.
	                }
	                Uri pngUri = Uri.fromFile(friendlyFile);
	
					android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
	                intent.setType("image/*");
	                intent.putExtra(android.content.Intent.EXTRA_STREAM, pngUri);
	                intent.putExtra(android.content.Intent.EXTRA_TEXT,content);
	                // When shared preferences hold a non-empty footer, its putExtra uses the same
	                // EXTRA_TEXT key and so replaces the content text.
	                String SharefooterContent=Utility.SharedPrefs.getShareFooter(context);
					if(SharefooterContent!=null && !TextUtils.isEmpty(SharefooterContent))
	        		{
					intent.putExtra(android.content.Intent.EXTRA_TEXT,SharefooterContent);
	        		}
					context.startActivity(Intent.createChooser(intent, context.getText(R.string.share)));
	            } else {
	                // Reached when the fetch reported a path but no file exists there.
	                Toast toast = Toast.makeText(context, "Unable to send now. Unknown error.", Toast.LENGTH_LONG);
	                toast.show();
	            }
			}
			public void failed() {
	            Toast toast = Toast.makeText(context, "Unable to send now. Failed to get coupon image.", Toast.LENGTH_LONG);
	            toast.show();
			}
		});
	}
	
	public static void deleteItemAndSyncIfNecessary(final Context context, final CommonModel model,  final Uri uri, final int confirmationMessageResId, final DialogInterface.OnClickListener listener) {
    // A nonzero message id asks for confirmation and deletes only on yes; zero deletes right away.
    // The listener is called only in the confirmed path, never for the immediate delete.
    if (confirmationMessageResId != 0) {
        new AlertDialog.Builder(context)
        .setTitle(R.string.delete)
        .setMessage(confirmationMessageResId)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                model.markForDeleteAndSync(context, uri);
                if (listener != null) {
                    listener.onClick(dialog, whichButton);
                }
            }
        }).setNegativeButton(android.R.string.no, null).show(); 
    } else if (confirmationMessageResId == 0) {
        model.markForDeleteAndSync(context, uri);
    }
}
    public static void showCouponUsedMessage(final Context context)
    {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one; the dialog is shown when that thread runs the posted task.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                // Any exception while building or showing the dialog is caught and printed, so a
                // failed dialog does not crash the caller.
                try{
                new AlertDialog.Builder(context)
                .setTitle("Coupon")
                .setMessage("Coupon Already Used.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            }
        });
    }
    
    /**
     * Sets the right-hand button's text first, then shows the button and wires its click listener.
     */
    public static void setRightActionButton(Activity context, int textResourcId, View.OnClickListener listener) {
        setRightActionButtonText(context, textResourcId);
        setRightActionButton(context, listener);
    }
    
    /**
     * Both the text view and the button are made visible; unlike setRightActionButtonVisibility,
     * this expects both views to exist in the layout.
     */
    public static void setRightActionButton(Activity context, View.OnClickListener listener) {

        context.findViewById(R.id.right_button_text).setVisibility(View.VISIBLE);
        Button btn = (Button) context.findViewById(R.id.right_button);        
        btn.setVisibility(View.VISIBLE);        
        btn.setOnClickListener(listener);
    }
    
    /**
     * Null checks let this run on screens whose layout lacks the right-hand button.
     */
    public static void setRightActionButtonVisibility(Activity context, int visibility) {
        View v = context.findViewById(R.id.right_button);
        if (v != null) v.setVisibility(visibility);
        v = context.findViewById(R.id.right_button_text);
        if (v != null) v.setVisibility(visibility);
    }
    
    public static void setRightActionButtonText(Activity context, int textResourcId) {
        TextView tv  = (TextView) context.findViewById(R.id.right_button_text);
        tv.setText(textResourcId);
    }
    
    public static void setHeaderTitle(Activity context, int stringId) {
        setHeaderTitle(context, context.getResources().getString(stringId));
    }
    
    /**
     * Copies the view's paint so the text is measured with the same font and size without changing
     * the view. Returns false when tvWidth is 0 or less, e.g. before layout. Example: tvWidth 320
     * with padding 10 on each side leaves 300; text measuring 300 returns false, since the test is
     * strictly greater.
     */
    public static boolean hasEnoughSpace(String text, int tvWidth, TextView tv) {
    Paint paint = new Paint();
    paint.set(tv.getPaint());

    boolean hasEnoughSpace = false;
    if (tvWidth > 0) {
        int availableWidth = tvWidth - tv.getPaddingLeft() - tv.getPaddingRight();
        int textWidthMeasured = (int)paint.measureText(text);
        if (availableWidth > textWidthMeasured) {
            hasEnoughSpace = true;
        } else {
            hasEnoughSpace = false;
        }
    }
    return hasEnoughSpace;
}
    
    public static void setHeaderTitle(final Activity context, String string) {
        
        final TextView tv = (TextView) context.findViewById(R.id.banner_top_text);        
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(string);

            TextView tvFitted = (TextView) context.findViewById(R.id.banner_top_text_fitted);
            
            if (tvFitted != null) {

                // Reserves 80 pixels of the banner's width; when the title does not fit, the
                // normal view turns INVISIBLE, keeping its space, and the fitted copy shows the
                // text. Before layout the width is 0, so the fitted view is used.
                if (!hasEnoughSpace(string, tv.getWidth() - 80, tv)) {
                    if (tvFitted != null) {
                        tv.setVisibility(View.INVISIBLE);
                        tvFitted.setVisibility(View.VISIBLE);
                        tvFitted.setText(string);
                    }
                } else {
                    tvFitted.setVisibility(View.INVISIBLE);
                }
            }

            // The left button is shown on every screen with a banner and returns to the home
            // screen.
            View leftView = context.findViewById(R.id.left_button);
            leftView.setVisibility(View.VISIBLE);
                        
            View.OnClickListener goHome = new View.OnClickListener() {                
                public void onClick(View v) {
                    Intent i = new Intent(context, HomeActivity.class);                    
                    // CLEAR_TOP removes the activities above an existing home screen, and finish
                    // closes this one as well.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                    context.finish();
                }
            };

            leftView.setOnClickListener(goHome);
        }
    }
    
    /**
     * Shows the logo and help views that only the home screen's header uses.
     */
    public static void setHeaderForHomeActivity(HomeActivity activity) {        
        ImageView view = (ImageView) activity.findViewById(R.id.banner_top_logo);
        view.setVisibility(View.VISIBLE);        
        
        activity.findViewById(R.id.help).setVisibility(View.VISIBLE);   
    }
    
    /**
     * Finishes the current activity, then opens the home screen with CLEAR_TOP so the screens
     * above it in the task are cleared.
     */
    public static void launchHomeAndFinish(Activity activity) {
        activity.finish();
        Intent i = new Intent(activity, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    /**
     * Toggles the empty and non-empty views; either may be missing from a layout, hence the null
     * checks.
     */
    public static void showHideEmptyScreen(Activity activity, boolean showEmpty) {
        
        View v = null;
        if (showEmpty) {

            v = activity.findViewById(R.id.empty);
            if (v != null) v.setVisibility(View.VISIBLE);
            
            v = activity.findViewById(R.id.non_empty);
            if (v != null) v.setVisibility(View.GONE);
            
            // The right action button is hidden in the empty state; the non-empty branch does not
            // show it again, so callers must restore it themselves.
            ActivityHelper.setRightActionButtonVisibility(activity,  View.INVISIBLE);
        
        } else {            

            v = activity.findViewById(R.id.empty);
            if (v != null) v.setVisibility(View.GONE);
            
            v = activity.findViewById(R.id.non_empty);
            if (v != null) v.setVisibility(View.VISIBLE);
        }
    }
    
    // Syncs all models from the server, one thing at a time
    public static void syncForAnyChanges(final Context context) {
        
        // Seven models, in this order: user settings, stores, receipts, inbox, user coupons,
        // loyalty programs, loyalty progress. The same set and order as doInitialSynching.
        UserSettingsModel.getInstance().syncAllFromServer(context);
        StoresModel.getInstance().syncAllFromServer(context);
        ReceiptsModel.getInstance().syncAllFromServer(context);
        InboxModel.getInstance().syncAllFromServer(context);
        UserCouponsModel.getInstance().syncAllFromServer(context);
        LoyaltyProgramsModel.getInstance().syncAllFromServer(context);
        LoyaltyProgressModel.getInstance().syncAllFromServer(context);
    }
    
    public static void syncAnyPendingOutboundChanges(final Context context) {
        
        // Pushes locally changed rows for receipts, user coupons, loyalty progress and loyalty
        // redeems, then coupon clicks.
        ReceiptsModel.getInstance().syncAnyPendingOutboundChanges(context);
        UserCouponsModel.getInstance().syncAnyPendingOutboundChanges(context); 
        LoyaltyProgressModel.getInstance().syncAnyPendingOutboundChanges(context);
        LoyaltyRedeemsModel.getInstance().syncAnyPendingOutboundChanges(context);
        
        CouponClicksModel.getInstance().syncAnyPendingOutboundChanges(context);        
    }
    
    /**
     * Returns the coupon view's scale as a percentage of a 480-pixel-wide layout; e.g. 720 gives
     * 150 and 480 gives 100, and integer division truncates, so 320 gives 66.
     */
    public static int getInitialScaleForCoupons(Activity ac)
    {
    	Display display = ac.getWindowManager().getDefaultDisplay();
    	int width = display.getWidth();
    	return (width * 100 / 480);
    }
    
    /**
     * Pulls only user settings and stores from the server.
     */
    public static void doInitialSynchingForNewUser(final Context context) {
        
        Log.d("PROX_SYNC", "doInitialSynchingForNewUser");
        
        UserSettingsModel.getInstance().syncAllFromServer(context);
        StoresModel.getInstance().syncAllFromServer(context);       
    }    
    
    /**
     * Runs the new-user sync for settings and stores first, then pulls receipts, inbox, coupons
     * and loyalty data.
     */
    public static void doInitialSynching(final Context context) {
        
        Log.d("PROX_SYNC", "doInitialSynching");
        
        doInitialSynchingForNewUser(context);
        
        ReceiptsModel.getInstance().syncAllFromServer(context);
        InboxModel.getInstance().syncAllFromServer(context);
        UserCouponsModel.getInstance().syncAllFromServer(context);
        LoyaltyProgramsModel.getInstance().syncAllFromServer(context);
        LoyaltyProgressModel.getInstance().syncAllFromServer(context);
    }    
    
    
    // Syncs the models whose initial sync has not been recorded yet
    public static void ensureInitialSyncDone(final Context context) {
        
        // Each of the three models is synced only while its shared-preferences flag is still
        // false; receipts, inbox and loyalty data are not checked here.
        if (!Utility.SharedPrefs.getHasSynchedUserSettings(context)) {
            Log.d("PROX_SYNC", "ensureInitialSyncDone, sync UserSettings");
            UserSettingsModel.getInstance().syncAllFromServer(context);
        }
        if (!Utility.SharedPrefs.getHasSynchedStores(context)) {
            Log.d("PROX_SYNC", "ensureInitialSyncDone, sync Stores");
            StoresModel.getInstance().syncAllFromServer(context);
        }
        if (!Utility.SharedPrefs.getHasSynchedUserCoupons(context)) {
            Log.d("PROX_SYNC", "ensureInitialSyncDone, sync UserCoupons");
            UserCouponsModel.getInstance().syncAllFromServer(context);
        }                      
    }
}
