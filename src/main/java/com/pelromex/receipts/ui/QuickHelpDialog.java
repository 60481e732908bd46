package com.pelromex.receipts.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.pelromex.receipts.R;

public class QuickHelpDialog extends Dialog implements View.OnTouchListener {

	public QuickHelpDialog(Context context) {
		super(context);
	}

	/**
	 * Standard Android on create method that gets called when the dialog is initialized.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		
		// draw transparent background so rest of screen is visible to user
		window.setBackgroundDrawable(null);
		
		setContentView(R.layout.quick_help_dialog);
		window.setBackgroundDrawable(null); 
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.main);
		linearLayout.setOnTouchListener(this);
 	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		dismiss();
		return false;
	}
}
