/*
 * Lists the stored labels as rows, each with a delete button, and lets the user add a label
 * through a shared dialog. The rows come from a managed cursor sorted by name ignoring case. They
 * are rebuilt after creation, on every resume, after a delete and after a label is picked in the
 * add dialog. Each rebuild requeries the cursor, then clears and re-inflates every row. A delete
 * that removes at least one row also starts SyncService for the "labels" category.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.service.SyncService;

public class ManageLabelsActivity extends Activity
{
    private LayoutInflater m_LayoutInflater;
    private ViewGroup m_LabelsViewGroup;
    private Cursor m_LabelsCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_labels);
        addClickListeners();

        // Change header from logo to text. Must be done after setContentView().
        ActivityHelper.setHeaderTitle(this, R.string.preferences);

        m_LabelsViewGroup = (ViewGroup) findViewById(R.id.labels_group);
        m_LayoutInflater = this.getLayoutInflater();

        // The cursor is kept for the activity's life and requeried in place, rather than queried
        // again, before each rebuild.
        m_LabelsCursor =
                this.managedQuery(ReceiptsProviderDefs.LABELS_URI, null, null, null, "name COLLATE NOCASE");
        updateUI();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Requery before rebuilding, so labels changed while another screen was in front appear on
        // return.
        m_LabelsCursor.requery();
        updateUI();
    }

    private void updateUI()
    {
        // Old rows are removed first, so each rebuild shows every cursor row exactly once.
        m_LabelsViewGroup.removeAllViews();
        try {
            m_LabelsCursor.moveToFirst();
            // The loop ends only because addLabelRow advances the cursor as its last step. An
            // exception in any row leaves the loop for the catch below, so no rows after it are
            // shown.
            while (!m_LabelsCursor.isAfterLast()) {
                addLabelRow(m_LabelsCursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addLabelRow(Cursor labelCursor)
    {
        final View labelRow = m_LayoutInflater.inflate(R.layout.label_row, null);
        m_LabelsViewGroup.addView(labelRow);

        TextView labelEdit = (TextView) labelRow.findViewById(R.id.label_edit);
        final String labelName = labelCursor.getString(labelCursor.getColumnIndex("name"));
        labelEdit.setText(labelName);

        // labelId is copied into a final local now because the click handler runs later, when the
        // shared cursor sits on another row.
        final long labelId = labelCursor.getLong(labelCursor.getColumnIndex("_id"));
        View deleteButton = labelRow.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.LABELS_URI, labelId);
                int numRowsDeleted = getContentResolver().delete(uri, null, null);
                // A sync is requested only when the provider reports a removed row, but the list
                // is refreshed in either case.
                if (numRowsDeleted > 0) {
                    final Intent intent =
                            new Intent(Intent.ACTION_SYNC, null, ManageLabelsActivity.this,
                                    SyncService.class);
                    intent.putExtra("category", "labels");
                    startService(intent);
                }

                m_LabelsCursor.requery();
                updateUI();
            }
        });
        // This must stay the last step, so that the reads above use the row the loop is currently
        // on.
        m_LabelsCursor.moveToNext();
    }

    private void addClickListeners()
    {
        View addLabelButton = findViewById(R.id.add_label_button);
        addLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ActivityHelper.showCustomLabelDialog(ManageLabelsActivity.this,
                        new ActivityHelper.OnPickLabelListener() {
                            @Override
                            public void onPick(DialogInterface dialog, String text) {
                                // The picked text is not used here; the list is only reloaded from
                                // the provider.
                                m_LabelsCursor.requery();
                                updateUI();
                            }
                        });
            }
        });
    }
}
