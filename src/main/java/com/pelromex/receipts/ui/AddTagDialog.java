/*
 * Window-styled screen that takes a tag ID and asks SyncService to pair it, sending no tag type.
 * The window fills the width and wraps its content's height. Pressing add starts the service and
 * shows a progress dialog until onReceiveResult reports back; the screen closes on success and
 * stays open on failure.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.service.SyncService;

public class AddTagDialog extends Activity implements DetachableResultReceiver.Receiver {
	@Override
	public void onCreate(Bundle savedInstanceState)

	{

		// requestWindowFeature must run before content is set or Android throws, so it comes ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_tag);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		addClickHandlers();

	}

	private void addClickHandlers() {
		 
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // mReceiver is usable here although declared at the end of the class, because field
        // initializers run during construction, before onCreate.
        mReceiver.setReceiver(this);
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// add the tag
            	String tagId;
            	tagId = ((EditText)findViewById(R.id.tag_id_edit)).getText().toString();

            	Intent intent = new Intent("android.intent.action.SYNC", null, AddTagDialog.this, SyncService.class);
            	intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER", mReceiver);
            	intent.putExtra("tag_id", tagId);
            	intent.putExtra("category", "pair_tag");
    			
            	startService(intent);
            	// This progress dialog is not cancelable, so the screen waits for onReceiveResult,
            	// which hides it before checking the result.
            	mProgressDialog = ProgressDialog.show(AddTagDialog.this, "", getResources().getString(R.string.please_wait), true);
            }
        });
    }
    private ProgressDialog mProgressDialog;
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		mProgressDialog.hide();
		
		boolean success = ActivityHelper.handleServerResult(this, resultCode, resultData, R.string.pair_tag_failed);
		if (success) {
			finish();
		}
		
	}
	
	
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	
}
