/*
 * Forwards every intent it receives, whether at creation or delivered later, to QuickViewActivity
 * and then finishes at once.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class QuickViewNfcPreloaderActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchQuickViewAndClose(getIntent());
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		LaunchQuickViewAndClose(intent);
	}
	
	private void LaunchQuickViewAndClose(Intent initialIntent) {
		Intent launchIntent = initialIntent;
		// The incoming intent object is retargeted in place, so its action, data and extras reach
		// QuickViewActivity unchanged.
		launchIntent.setClass(this, QuickViewActivity.class);
		startActivity(launchIntent);
		finish();		
	}
	

}
