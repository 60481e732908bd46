/*
 * Collects an email and two password entries for sign-up, checks them on the device, then hands
 * the request to a background service and waits for its reply through a detachable result
 * receiver. Clicking the sign-up button runs validateInput, and only when it passes does it show a
 * blocking progress dialog and start the async request. onReceiveResult later dismisses that
 * dialog. On a successful reply it clears leftover local data unless a trial is being converted,
 * opens the home screen on a cleared stack and starts the first sync. Two intent extras read in
 * onCreate decide where back goes and whether trial data is kept.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.CommonModel;

public class RegisterActivity
        extends Activity implements DetachableResultReceiver.Receiver  {
	private ProgressDialog mProgressDialog;
    /**
     * The Handler is created on the thread that builds the activity, so replies from the service
     * are delivered on the UI thread, where the dialog and views can be touched.
     */
    private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
    boolean mLaunchedFromWelcomeScreen = false;
    boolean mSigningUpFromTrial = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        ActivityHelper.setHeaderTitle(this, R.string.sign_up);
        findViewById(R.id.left_button).setVisibility(View.INVISIBLE);
        addClickListeners();
        // Attaching this activity is what lets replies from the service reach onReceiveResult.
        mReceiver.setReceiver(this);
        // Both flags stay false when the launching intent does not carry the extra.
        mLaunchedFromWelcomeScreen = this.getIntent().getBooleanExtra("launched_from_welcome", false);
        mSigningUpFromTrial = this.getIntent().getBooleanExtra("signing_up_from_trial", false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changedStatus = true;
        switch (item.getItemId()) {
            case R.id.advanced:
            	Intent intent = new Intent(this, AdvancedSettingsActivity.class);
            	startActivity(intent);
            	break;
            default:
                changedStatus = super.onOptionsItemSelected(item);
                break;
        }
        return changedStatus;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
    	try {
    	      // mProgressDialog is only set once a request has been started, so the dismiss is
    	      // guarded. Any exception is printed and result handling still goes on.
    	      mProgressDialog.dismiss();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
        // The shared server-result handler gets the registration-failure message. When it returns
        // false nothing more happens here and the form stays open for another try.
        boolean success = RegisterAndLoginHelper.handleResult(this, resultCode, resultData, true /*register*/);
        if (success) {
        	if (!mSigningUpFromTrial) {
            	// this user isn't merging data from the trial mode, so make sure there is
                // none in this db (probably not, but could be a corner case)
            	CommonModel.cleanupForNewUser(this);
        	}
        	Intent intent = new Intent(this, HomeActivity.class);
        	// With FLAG_ACTIVITY_CLEAR_TOP, an existing home activity in the task is brought
        	// forward and the activities above it are finished.
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	Utility.SharedPrefs.setShowQuickHelp(this, true);
        	startActivity(intent);
        	this.finish();
        	// This runs after finish(). That call does not destroy the activity at once, so the
        	// activity can still serve as the context here.
        	ActivityHelper.doInitialSynchingForNewUser(this);
        } 
    }
    
    /**
     * Checks in a fixed order: email present, then both passwords present, then both equal. Only
     * the first failing check's error is shown. Returns true only when all three pass. The email
     * is tested only for emptiness.
     */
    protected boolean validateInput() {
    	String email = ((EditText)findViewById(R.id.user_email)).getText().toString();
    	boolean isValid = false;
    	if (TextUtils.isEmpty(email)) {
            ActivityHelper.displayError(this, R.string.email_address_required);
    	} else {
    		String password1 = ((EditText)findViewById(R.id.password)).getText().toString();
    		String password2 = ((EditText)findViewById(R.id.retype_password)).getText().toString();
    		
    		if (TextUtils.isEmpty(password1) || TextUtils.isEmpty(password2)) {
    			ActivityHelper.displayError(this, R.string.both_passwords_required);
    		} else {
    			if (!password1.equals(password2)) {
    				ActivityHelper.displayError(this, R.string.passwords_must_match);
    			} else {
    				isValid = true;
    			}
    		}
    	}
        return isValid;
    }

    private void addClickListeners() {
        findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (validateInput()) {
            		// The dialog is indeterminate with an empty title and stays up until
            		// onReceiveResult dismisses it.
            		mProgressDialog = ProgressDialog.show(RegisterActivity.this, "", getResources().getString(R.string.please_wait), true);
            	    RegisterAndLoginHelper.registerOrSignInAsync(RegisterActivity.this, mReceiver, true);
            	}
            }
        });
    }

    @Override
    public void onBackPressed() {
      // When opened from the welcome screen, back starts a fresh welcome activity and closes this
      // one instead of popping the back stack.
      if (mLaunchedFromWelcomeScreen) {
  		Intent intent = new Intent(this, WelcomeActivity.class);
  		startActivity(intent);
  		this.finish();

      } else {
          super.onBackPressed();
      }
    }
    
}
