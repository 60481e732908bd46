/*
 * Shows a help image, using an NFC variant on devices that report the NFC feature, and closes when
 * Done is pressed.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;

public class QuickHelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_help);

		ImageView welcomeImage = (ImageView) findViewById(R.id.quick_help);
		
		boolean hasNfc = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
		if ( hasNfc ) {
			// if this device has NFC add the extra step about tap-to-pay
			welcomeImage.setImageResource( R.drawable.quick_help_nfc );
			// The black background is set only for the NFC image; the other image keeps the
			// layout's background.
			findViewById(R.id.main).setBackgroundColor(Color.BLACK);
		} else {
			welcomeImage.setImageResource( R.drawable.quick_help );
		}

		// On the first showing, Done reads "get started". Clearing the flag here means later
		// visits keep the layout's label.
		if (Utility.SharedPrefs.getShowQuickHelp(this)) {
			Button closeButton = (Button) findViewById(R.id.done);
			if (closeButton != null) {
				closeButton.setText(R.string.get_started);
			}
			Utility.SharedPrefs.setShowQuickHelp(this, false); // we've now shown the
			// quickhelp at least
			// once

		}
		addClickListeners();

	}

	private void addClickListeners() {
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
