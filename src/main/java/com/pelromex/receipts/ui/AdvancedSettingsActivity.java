/*
 * Shows and edits the server address and SSL choice kept in shared preferences, reports the last
 * location fix from LocationTracker, and offers buttons that clear caches or wipe local data.
 * onCreate fills the widgets from preferences, and saveValues writes them back both on Save and
 * whenever the activity stops. The address read in onCreate is kept so saveValues can tell whether
 * the user changed it. A change sends the user to WelcomeActivity and then runs wipeAll, which
 * clears sync state, deletes the local databases and ends the process.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.User;
import com.pelromex.receipts.service.LocationTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdvancedSettingsActivity extends Activity {
    /**
     * Address as read from preferences in onCreate and never updated after a save; saveValues
     * compares the edited text against it, ignoring case.
     */
    String mServerAddress;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings);
        
        // In test mode the address and SSL widgets are made visible so they can be edited;
        // otherwise they are only filled in.
        if (Utility.isTestMode()) {
            mServerAddress = Utility.SharedPrefs.getServerAddress(this);
            TextView tv = (TextView) findViewById(R.id.server_address);
            tv.setVisibility(View.VISIBLE);
            tv.setText(mServerAddress);
            
            boolean useSSL = Utility.SharedPrefs.getUseSSL(this);

            CheckBox cb = (CheckBox) findViewById(R.id.use_ssl);
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(useSSL);
        } else {
            // The hidden fields hold the current settings, so leaving the screen keeps them.
            mServerAddress = Utility.SharedPrefs.getServerAddress(this);
            ((TextView) findViewById(R.id.server_address)).setText(mServerAddress);
            ((CheckBox) findViewById(R.id.use_ssl)).setChecked(Utility.SharedPrefs.getUseSSL(this));
        }

        Location location = LocationTracker.getLastLocationReturned();
        TextView tv = (TextView) findViewById(R.id.last_used_location);
        // The layout may lack this view, so the location report is skipped when it is missing.
        if (tv != null) {
            if (location == null)
                tv.setText("Never tried or wasn't able to get");
            else  {
                // The quoted 'at' is literal text placed between the date and the time.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
                Date date = new Date (location.getTime());

                // getAccuracy is in metres and the factor converts to miles, so an accuracy of 100
                // m prints as 0.062 miles.
                tv.setText(
                    df.format(date) +                    
                    "\nlat=" +
                    location.getLatitude() + 
                    ", long=" +
                    location.getLongitude() +
                    "\nprovider=" +
                    location.getProvider() +
                    String.format(", accuracy=%1$.3f miles", location.getAccuracy() * 0.000621371192));
            }
        }


        View buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the address changed, saveValues ends in wipeAll, which exits the process
                // before the line below can run.
                saveValues();
                
                // forget our last update times
                Utility.SharedPrefs.clearLastUpdates(AdvancedSettingsActivity.this);
            }
        });

        View buttonClearWebCache = findViewById(R.id.buttonClearWebCache);
        buttonClearWebCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearWebViewCache();
                showDoneMessage();
            }
        });

        View buttonClearAllCache = findViewById(R.id.buttonClearAllCache);
        buttonClearAllCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recursively deletes the contents of the app cache directory; the count returned
                // is ignored here.
                clearCacheFolder(getCacheDir());
                showDoneMessage();
            }
        });
        View buttonWipeAll = findViewById(R.id.buttonWipeAll);
        buttonWipeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wipeAll();
            }
        });
    }

    /**
     * Resets the synced-settings and stores flags, the last update times and the unknown-store
     * values, then deletes main.db and the WebView databases; all of it must come first because
     * System.exit does not return.
     */
    protected void wipeAll() {
        Utility.SharedPrefs.setHasSynchedUserSettings(this, false);
        Utility.SharedPrefs.setHasSynchedStores(this, false);
        Utility.SharedPrefs.clearLastUpdates(this);
        Utility.SharedPrefs.setUnknownStoreSID(this, 0);
        Utility.SharedPrefs.setUnknownStoreUrl(this, null);
        deleteDatabase("main.db");

        clearWebViewCache();
        
        // forcibly terminate the process
        System.exit(0);
    }
    /**
     * Removes the two WebView database files through this context's deleteDatabase; used by the
     * cache button and by wipeAll.
     */
    private void clearWebViewCache() {
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");
    }
    
    /**
     * Returns how many files and directories were deleted beneath dir, not counting dir itself;
     * e.g. one file plus a subdirectory holding two files gives 2 + 1 + 1 = 4. A null or
     * non-directory argument returns 0, and any exception ends the scan with the count reached so
     * far.
     */
    static int clearCacheFolder (final File dir) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            try {
                for (File child:dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.delete()) {
                        deletedFiles++;
                    }
                }
            }
            catch(Exception e) {
            }
        }
        return deletedFiles;
    }    
    private void showDoneMessage() {
        Toast t = Toast.makeText(this, "Done", Toast.LENGTH_SHORT);
        t.show();
    }
    /**
     * Values are saved on every stop, so leaving the screen by any route keeps the edits,
     * including an address change that triggers the wipe.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveValues();
    }

    /**
     * The SSL flag is always written; the address is written and compared only when its view
     * exists.
     */
    private void saveValues()  {
        CheckBox cb = (CheckBox) findViewById(R.id.use_ssl);
        boolean useSSL = cb.isChecked();
        Utility.SharedPrefs.setUseSSL(this, useSSL);
            
        TextView tv = (TextView) findViewById(R.id.server_address);
        if (tv != null) {
            String serverAddress = tv.getText().toString();
            Utility.SharedPrefs.setServerAddress(this, serverAddress);

            // if the server address has changed then wipe the local data
            // and trigger a new authentication

            if (serverAddress.compareToIgnoreCase(mServerAddress) != 0) {
            	// trigger new auth token
            	User.setNeedsAuth(this,  true);
            	
            	// Only a change beyond letter case counts, so example.com replaced by Example.com
            	// does nothing more. WelcomeActivity is started with CLEAR_TOP and NEW_TASK and
            	// this activity finished before wipeAll, since wipeAll ends the process and
            	// nothing after it runs.
            	final Intent i = new Intent(AdvancedSettingsActivity.this, WelcomeActivity.class);
            	i.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(i);
            	finish();
            	
            	wipeAll();
            }
        }
    }
}
