/*
 * Keeps the labels table in step with label names from the server or the user, adding each name
 * once and marking it as default or custom. A label the user adds also starts a sync for the
 * "labels" category. One lazily created instance comes from getInstance.
 */
package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelromex.receipts.service.SyncService;

import org.json.JSONArray;

/*
 * A wrapper class to handle labels
 *
 */

public class LabelsModel extends CommonModel {
    static LabelsModel mInstance = null;

    public static LabelsModel getInstance() {
        if (mInstance == null) {
            mInstance = new LabelsModel();
        }
        return mInstance;
    }

    private LabelsModel() {
        // Empty constructor
    }

    @Override
    String getCategory() {
        return "labels";
    }

    @Override
    protected Uri getUri() {
        return ReceiptsProviderDefs.LABELS_URI;
    }

    /*
     * Add a label to the database.
     * if the label already exists, nothing is added and the uri of the existing label is returned,
     * otherwise null is returned
     */
    private Uri addLabelToDb(Context context, String labelName, boolean isCustom) {
        Uri uriLabel = null;
        ContentResolver cr = context.getContentResolver();

        // Check if the label already exists;
        Cursor cursor = null;
        try {
            cursor = cr.query(ReceiptsProviderDefs.LABELS_URI, null,
                    "name=?",
                    new String[] {
                        labelName
                    }, null);

            // Names match exactly through the name=? selection. When a label exists, its row URI
            // is returned and nothing is written, so its is_default value stays as first stored.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                uriLabel = ContentUris.withAppendedId(ReceiptsProviderDefs.LABELS_URI,
                        cursor.getLong(cursor
                                .getColumnIndexOrThrow("_id")));
                return uriLabel;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    // label is not in the db, add it
    ContentValues cvLabels = new ContentValues();
    cvLabels.put("name", labelName);
    // Custom labels get is_default 0 and default labels get 1; for example, updateCustomLabels
    // stores "Groceries" with is_default 0.
    cvLabels.put("is_default", isCustom ? 0 : 1);

    context.getContentResolver().insert(ReceiptsProviderDefs.LABELS_URI, cvLabels);
        return uriLabel;
    }

    /**
     * optString gives an empty string for a missing or null entry, so such entries are skipped.
     * Duplicates within the array are added only once, because addLabelToDb checks for an existing
     * name first.
     */
    public void addLabelsToDb(Context context, JSONArray labels, boolean isCustom) {

        for (int i = 0; i < labels.length(); i++) {
            String name = labels.optString(i);
            if (!TextUtils.isEmpty(name)) {
                addLabelToDb(context, name, isCustom);
            }
        }
    }
    public void updateDefaultLabels(Context context, JSONArray labels) {
        addLabelsToDb(context, labels, false);
    }

    public void updateCustomLabels(Context context, JSONArray labels) {
        addLabelsToDb(context, labels, true);
    }

    /**
     * The sync request carries only the category and is sent whether or not the label was new.
     */
    public void addLabelAndSync(Context context, String label) {
        addLabelToDb(context, label, true /* custom label */);

        final Intent intent = new Intent(Intent.ACTION_SYNC, null, context, SyncService.class);
        intent.putExtra("category", getCategory());
        context.startService(intent);

    }
}
