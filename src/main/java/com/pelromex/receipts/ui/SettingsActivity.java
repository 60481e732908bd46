/*
 * Shows the settings screen: the account line gets the user's email, two checkboxes are bound to
 * shared preferences, and the other rows each open another screen or a web page. Each checkbox
 * reads its stored value once at creation and writes it back on every click, so SharedPrefs holds
 * the real state. The advanced settings screen can be reached in two ways. One is an options menu
 * item that is added only in test mode. The other is a three-key sequence, tracked across
 * onKeyDown calls in keyCodes.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.Utility.SharedPrefs;
import com.pelromex.receipts.provider.User;

import java.util.ArrayList;

public class SettingsActivity extends Activity {
	
	String secretString = new String();
	
	/**
	 * Sliding window of the most recent key codes. onKeyDown keeps it at three entries or fewer by
	 * dropping the oldest code when a full window does not match.
	 */
	ArrayList<Integer> keyCodes = new ArrayList<Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		ActivityHelper.setHeaderTitle(this, R.string.preferences);
		
		TextView tv = (TextView) findViewById(R.id.account_info);
		tv.setText(User.getEmail(this));
		
		addClickListeners();
	}
	
	private void addClickListeners() {
		final CheckBox locationCheckBox = (CheckBox) findViewById(R.id.allow_location_access);
		// The initial state comes from the stored preference rather than the layout default, so
		// the box shows the user's earlier choice.
		locationCheckBox.setChecked(SharedPrefs.getAllowLocationAccess(this));
		
		locationCheckBox.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean allowAccess = locationCheckBox.isChecked();
				// The click has already toggled the box, so isChecked gives the new value to
				// store.
				if (allowAccess)
					SharedPrefs.setAllowLocationAccess(SettingsActivity.this, true);
				else
					SharedPrefs.setAllowLocationAccess(SettingsActivity.this, false);
			}
		});
		
		final CheckBox soundCheckBox = (CheckBox) findViewById(R.id.play_sounds);
		soundCheckBox.setChecked(SharedPrefs.getPlaySounds(this));
		soundCheckBox.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same pattern as the location box: the toggled state is written straight back.
				SharedPrefs.setPlaySounds(SettingsActivity.this, soundCheckBox.isChecked());
			}
		});
		
		findViewById(R.id.manage_labels).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(SettingsActivity.this, ManageLabelsActivity.class);
				startActivity(i);
			}
		});
		
		findViewById(R.id.manage_tags).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(SettingsActivity.this, ManageTagsActivity.class);
				startActivity(i);
			}
		});
		
		findViewById(R.id.request_tag_area).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(SettingsActivity.this,
						SimpleWebViewActivity.class);
				
				// SimpleWebViewActivity inflates its layout from this id, so the extra must be
				// present.
				intent.putExtra(SimpleWebViewActivity.EXTRA_LAYOUT_ID, R.layout.simple_web_view);
				
				String tagRequestUrl = SharedPrefs.getTagRequestUrl(SettingsActivity.this);
				// When no tag request URL is stored, a fixed default is used, so constructUrl
				// always gets a base URL.
				if (tagRequestUrl == null)
					tagRequestUrl = "https://api.vendor.example/pub/tag-request/";
				
				String url = Utility.constructUrl(SettingsActivity.this, tagRequestUrl, null, true);
				intent.putExtra(SimpleWebViewActivity.EXTRA_URL, url);
				
				// SimpleWebViewActivity registers its open-in-browser context menu only when this
				// extra is true.
				intent.putExtra(SimpleWebViewActivity.EXTRA_ALLOW_OPEN_IN_BROWSER, true);
				startActivity(intent);
			}
		});
		
		// The account info row and the account settings row both open the same screen.
		findViewById(R.id.account_info_area).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(SettingsActivity.this, AccountSettingsActivity.class);
				startActivity(i);
			}
		});
		
		findViewById(R.id.support).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(SettingsActivity.this,
						SimpleWebViewActivity.class);
				
				intent.putExtra(SimpleWebViewActivity.EXTRA_LAYOUT_ID, R.layout.simple_web_view);
				intent.putExtra(SimpleWebViewActivity.EXTRA_URL, "http://help.vendor.example/");
				intent.putExtra(SimpleWebViewActivity.EXTRA_ALLOW_OPEN_IN_BROWSER, true);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.legal).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(SettingsActivity.this,
						SimpleWebViewActivity.class);
				
				intent.putExtra(SimpleWebViewActivity.EXTRA_LAYOUT_ID, R.layout.simple_web_view);
				intent.putExtra(SimpleWebViewActivity.EXTRA_URL, "http://www.vendor.example/legal/");
				intent.putExtra(SimpleWebViewActivity.EXTRA_ALLOW_OPEN_IN_BROWSER, true);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.account_settings).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(SettingsActivity.this, AccountSettingsActivity.class);
				startActivity(i);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are inflated only in test mode. In other builds the method still returns true but
		// adds nothing, so the advanced item below cannot be chosen from the menu.
		if (Utility.isTestMode()) {
			MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.settings_menu, menu);
		}
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.advanced:
        		final Intent i = new Intent(SettingsActivity.this, AdvancedSettingsActivity.class);
				startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is recorded, including keys this activity does not handle, before
		// deciding whether to consume it.
		keyCodes.add(keyCode);
		
		// Easter egg to open secret settings activity
		boolean stop = false;
		// The window is checked only once it holds three codes. For example, pressing 7, 32, 30
		// gives [7,32,30], which does not match, so remove(0) leaves [32,30]. A following 35 then
		// gives [32,30,35], which matches.
		if (keyCodes.size() == 3) {
			// keyCodes holds Integer objects, and comparing one with an int literal unboxes it, so
			// the match is by value.
			if (keyCodes.get(0) == 32 && keyCodes.get(1) == 30 && keyCodes.get(2) == 35) {
				// Clearing after a match means the whole sequence must be typed again to reopen
				// the screen.
				keyCodes.clear();
				
				final Intent i = new Intent(SettingsActivity.this, AdvancedSettingsActivity.class);
				startActivity(i);
				stop = true;
			}
			else keyCodes.remove(0);
		}
		
		// Only the key that completes the sequence is consumed. All other keys, Back included, go
		// on to the default handling.
		if (stop) return true;
		else return super.onKeyDown(keyCode, event);
	}
}
