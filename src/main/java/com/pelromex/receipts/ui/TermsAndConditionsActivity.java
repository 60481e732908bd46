/*
 * Shows terms text passed in EXTRA_TERMS under a fixed header title. A missing extra passes null
 * to setText, which TextView displays as empty.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelromex.receipts.R;

public class TermsAndConditionsActivity extends Activity {

	public static final String EXTRA_TERMS = "terms";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_and_conditions);
		
		ActivityHelper.setHeaderTitle(this, R.string.terms_and_conditions);
		
		String terms = getIntent().getStringExtra(EXTRA_TERMS);
		
		TextView tv = (TextView) findViewById(R.id.terms_and_conditions);
		tv.setText(terms);
	}
	
}
