/*
 * Builds the sync-service request shared by sign-up and sign-in, and turns the service reply into
 * a success flag. registerOrSignInAsync reads the email and password views from the caller's own
 * layout, so the caller must contain views with those ids. The result receiver travels inside the
 * intent so the service can report back. handleResult picks the failure message that matches the
 * same register flag.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.service.SyncService;

public class RegisterAndLoginHelper {
    public static void registerOrSignInAsync(Activity caller, DetachableResultReceiver receiver, boolean register) {
    	TextView tvEmail = (TextView)caller.findViewById(R.id.user_email);
    	TextView tvPassword = (TextView)caller.findViewById(R.id.password);
    	String email = tvEmail.getText().toString();
    	String password = tvPassword.getText().toString();
    	email = email.trim();
    	password = password.trim();	
        Intent intent =
            new Intent(android.content.Intent.ACTION_SYNC, null, caller, SyncService.class);
        intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER", receiver);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        // The trial extra is only added when true; otherwise it is absent from the intent.
        if (Utility.SharedPrefs.isTrialMode(caller)) {
        	intent.putExtra("trial_user_signup", true);
        }
        if (register) {
            intent.putExtra("category", "register");
            caller.startService(intent);
        } else {
            intent.putExtra("category", "login");
            caller.startService(intent);
        }
    }
    public static boolean handleResult(Activity activity, int resultCode, Bundle resultData, boolean register) {
        return ActivityHelper.handleServerResult(activity, resultCode, resultData,
            register ? R.string.registration_failed : R.string.login_failed);
    }
}
