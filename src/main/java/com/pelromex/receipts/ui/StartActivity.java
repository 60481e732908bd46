package com.pelromex.receipts.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.User;
import com.pelromex.receipts.service.PeriodicSyncService;

/**
 * Launch screen: picks the first screen from registration state and the last screen visited,
 * starts the background work, then finishes itself.
 */
public class StartActivity extends Activity {
	
	/**
	 * This might be a fresh install with no data, so we don't want to rely on having any data
	 * in the db at all.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cache.initialize(this);
        
        String email = User.getEmail(StartActivity.this);
        Class<?> activityToStart;
        
        // Both unregistered users outside trial mode and users who need re-authentication land on
        // WelcomeActivity.
        if (email == null && !Utility.SharedPrefs.isTrialMode(this)) // Not registered
        	activityToStart = WelcomeActivity.class;
        else if (User.needsAuth(this)) // Needs auth
        	activityToStart = WelcomeActivity.class;
        else {
	        // Stored codes 2, 3, 5, 6 and 7 map to the screens below. Any other value opens
	        // HomeActivity.
	        int currentActivity = Utility.SharedPrefs.getCurrentActivity(this);
	        if (currentActivity == Utility.SharedPrefs.ACTIVITY_RECEIPTS)
	        	activityToStart = ReceiptsActivity.class;
	        else if (currentActivity == Utility.SharedPrefs.ACTIVITY_INBOX)
	        	activityToStart = InboxActivity.class;
	        else if (currentActivity == Utility.SharedPrefs.ACTIVITY_PREFERENCES)
	        	activityToStart = SettingsActivity.class;
	        else if (currentActivity == Utility.SharedPrefs.ACTIVITY_SAVED_COUPONS)
	        	activityToStart = SavedCouponsActivity.class;
	        else if (currentActivity == Utility.SharedPrefs.ACTIVITY_LOYALTY_CARDS)
	        	activityToStart = LoyaltyCardsActivity.class;
	        else
	        	// Default activity
	        	activityToStart = HomeActivity.class;
        }
        
        // The task holds this activity as its Context and reports through imageHandler. Its toast
        // can therefore appear after finish(), over the next screen.
        new ASyncStartActivity(this).execute();
        startActivityForResult(new Intent(StartActivity.this, activityToStart), 0);
        finish();
    }
	
	public void onActivityResult() {
		finish();
	}
	
	/**
	 * handler to send messages
	 */
	public Handler imageHandler    = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			
			// Show the message text
			Toast.makeText(StartActivity.this, msg.getData().getString("data"), Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Sends a message to toast after we started everything, in case something else might block
	 * the screen in the meantime. This doesn't delay the action of this though, as it's off the UI
	 * thread.
	 * @param text
	 */
	public void sendNoImageMessage(String text) {
		// Called from the background thread. The text travels under the "data" key that
		// handleMessage reads.
		final Message message = new Message();
	    final Bundle data = new Bundle();
	    data.putString("data", text);
	    message.setData(data);

	    imageHandler.sendMessage(message);
	}
	
	/**
	 * Start everything in background to avoid locking the UI thread
	 *
	 */
	public class ASyncStartActivity extends AsyncTask<Void, Void, Void>{
		private Context c;
		
		public ASyncStartActivity(Context c) {
			this.c = c;
		}
		
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {
			PeriodicSyncService.beginPeriodicSynching(c);
		    ActivityHelper.ensureInitialSyncDone(c);
		    
		    // Check if nfc is enabled, tell the user
		    boolean hasNfc = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
            if (hasNfc) {
	            NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
	            NfcAdapter adapter = manager.getDefaultAdapter();
	            // A device can report the NFC feature yet return no adapter. Both checks must pass
	            // before isEnabled is called.
	            if (adapter != null) {
	            	boolean isEnabled = adapter.isEnabled();
	            	if (!isEnabled) {
	            		sendNoImageMessage(getString(R.string.nfc_not_enabled_warning));
	            	}
	            }
            }
			return null;
		}
	}

}
