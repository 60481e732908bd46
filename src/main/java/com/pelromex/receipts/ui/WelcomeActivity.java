/*
 * Landing screen for new users that offers sign-up, sign-in or a trial. Sign-up and sign-in open
 * their screens with a launched_from_welcome flag and close this one. The trial button shows a
 * progress dialog and starts a register sync with begin_trial. The sync reports back through
 * mReceiver to onReceiveResult, which dismisses the progress dialog and, on success, resets local
 * data and opens HomeActivity.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.CommonModel;
import com.pelromex.receipts.service.SyncService;

public class WelcomeActivity extends Activity implements DetachableResultReceiver.Receiver{
	private ProgressDialog mProgressDialog;
	/**
	 * Delivers SyncService results on the thread that created its Handler; the receiver is
	 * attached only when the trial is started.
	 */
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        
        ImageView welcomeImage = (ImageView)findViewById(R.id.welcome_image);
        // Devices that report the NFC feature get the NFC variant of the welcome image; a failure
        // to load either image is logged and the screen still opens.
        boolean hasNfc = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        try{
        	if(hasNfc){
        		welcomeImage.setImageResource(R.drawable.welcome_image_nfc);
        	} else {
        		welcomeImage.setImageResource(R.drawable.welcome_image);
            }
        }catch(Exception ex){
        	//failed to load welcome image, keep going
        	Log.w("PROX_RECEIPTS", "Exception loading welcome image: " + ex.getMessage());
        }
        
        addClickListeners();
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA window surface once the window is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

	private void addClickListeners() {
        findViewById(R.id.signup).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WelcomeActivity.this, RegisterActivity.class);
				i.putExtra("launched_from_welcome", true);
				WelcomeActivity.this.startActivity(i);
		         // Finishing here removes the welcome screen from the back stack, so backing out
		         // of the next screen does not return to it.
		         WelcomeActivity.this.finish();				
			}
        });

        findViewById(R.id.signin).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WelcomeActivity.this, LoginActivity.class);
				i.putExtra("launched_from_welcome", true);
				WelcomeActivity.this.startActivity(i);
		         WelcomeActivity.this.finish();
			}
        });
        
        findViewById(R.id.try_now).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        // Held in a field so onReceiveResult can dismiss it when the sync reports back.
		        mProgressDialog = ProgressDialog.show(
		        		WelcomeActivity.this, "", 
		        			getResources().getString(R.string.please_wait), true);				
                Intent intent = new Intent(Intent.ACTION_SYNC, null, WelcomeActivity.this, SyncService.class);
                mReceiver.setReceiver(WelcomeActivity.this);
                intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER", mReceiver);
                intent.putExtra("category", "register");
                intent.putExtra("begin_trial", true);
                startService(intent);
                // Quick help is switched on as soon as the trial request is sent, before its
                // result is known.
                Utility.SharedPrefs.setShowQuickHelp(WelcomeActivity.this, true);
			}
        });
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		try{
        	// A failure to dismiss is only printed, so result handling always goes on.
        	mProgressDialog.dismiss();
		}catch(Exception ex){
			ex.printStackTrace();
		}
        // Only a successful result clears the previous user's data and moves on; on failure this
        // screen stays open.
        boolean success = ActivityHelper.handleServerResult(this, resultCode, resultData, R.string.trial_registration_failed);
		if(success){
			CommonModel.cleanupForNewUser(this);
	        Intent i = new Intent(this, HomeActivity.class);
	        // CLEAR_TOP removes any activities above an existing HomeActivity instance in the
	        // task.
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
	        finish();
		}
	}
	
	@Override
    public void onBackPressed() {
		// Sends the user to the launcher instead of calling super, so this activity is not
		// finished and stays in its task.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
	}	
}
