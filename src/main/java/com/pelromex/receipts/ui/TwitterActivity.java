/*
 * Posts a status whose text is the given url to Twitter, optionally with an image downloaded from
 * imageurl, on behalf of a host activity. The constructor builds the TwitterApp client and runs
 * connectTwitter. With no stored token, that starts authorization, and the login listener's
 * onComplete starts the upload task. With a stored token, a dialog lets the user either
 * re-authorize, which leads to the same listener, or post at once. ASyncTwitterActivity does the
 * network work off the UI thread and reports through mHandler, which shows the result toast.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.pelromex.util.TwitterApp;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import twitter4j.StatusUpdate;

public class TwitterActivity {
    /** Variables **/
    private static final String twitter_consumer_key = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String twitter_secret_key = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * Shared by the constructor, the dialog callbacks and the background task; it holds the access
     * token state that decides which path connectTwitter takes.
     */
    private TwitterApp mTwitter;
    private String imageurl = null;
    private String url = null;
    /**
     * Result code written by doInBackground and sent as Message.what: 0 for success, 1 after any
     * exception.
     */
    private int what;
    private Activity activity;
    private TextView status;
    protected Bundle mBundle;
    
    public TwitterActivity(String imageurl, String url, Activity activity){
    	mTwitter = new TwitterApp(activity, twitter_consumer_key, twitter_secret_key);
        mTwitter.setListener(mTwLoginDialogListener);

    	this.activity = activity;
    	// The connection step runs before url and imageurl are assigned below, and those two are
    	// assigned only when a token already exists at this point.
    	connectTwitter();
    	if (mTwitter.hasAccessToken()) {
            if (mTwitter.getUsername().equals("")) {
            }
            this.imageurl = imageurl;
            this.url = url;
		}
    }
    
	/** Listener for the Twitter login dialog **/
    private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {

        @Override
        public void onComplete(String value) {
            // Falls back to "No Name" when the stored username is empty, so the toast always shows
            // some name.
            String username = mTwitter.getUsername();
            username        = (username.equals("")) ? "No Name" : username;
            
            Toast.makeText(activity, "Connected to Twitter as " + username, Toast.LENGTH_LONG).show();
            // Posting starts only after a successful login, so a failed authorization never
            // reaches updateStatus.
            new ASyncTwitterActivity().execute((Void[])null);
        }

        @Override
        public void onError(String value) {
            Toast.makeText(activity, "Twitter connection failed", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Created on the thread that constructs this object and bound to that thread's looper, so the
     * toast runs there rather than on the AsyncTask worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Maps the what code to text: 0 gives "Posted to Twitter" and any other value gives
        	// the failure text.
        	String s = (msg.what == 0) ? "Posted to Twitter" : "Post to Twitter failed";
            Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
        }
    };

    private void connectTwitter() {
        if (!mTwitter.hasAccessToken()) {
            mTwitter.authorize();
        } else {
            // Non-cancelable: the user must pick Yes, which resets the token and logs in again, or
            // No, which keeps the token and posts straight away.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Delete current Twitter connection?")
            .setCancelable(false).setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mTwitter.resetAccessToken();
                            mTwitter.authorize();
                        }
                    }).setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            new ASyncTwitterActivity().execute((Void[])null);
                        }
                    });
            final AlertDialog alert = builder.create();

            alert.show();
            
        }
    }
    
    private class ASyncTwitterActivity extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
    		try {
            	if(imageurl != null){
					StatusUpdate status = new StatusUpdate(url);
					String dest = imageurl.substring(imageurl.lastIndexOf("/"), imageurl.length());
					File destination = new File(activity.getFilesDir().getPath()+dest);
					destination.createNewFile();
					// The download writes the image to the file created above, and that file is
					// then attached as the tweet's media.
					FileUtils.copyURLToFile(new URL(imageurl), destination);
					status.setMedia(destination);
					mTwitter.updateStatus(status);
					what = 0; /* worked */
            	}else{
            		StatusUpdate status = new StatusUpdate(url);
            		mTwitter.updateStatus(status);
            		what = 0; /* worked */
            	}
    		} catch (Exception e) {
    			what = 1; /* not worked */
    			e.printStackTrace();
    		}
            // Sent whether the post succeeded or failed, so the user always sees one toast per
            // attempt.
            mHandler.sendMessage(mHandler.obtainMessage(what));
            return null;
        }
    }
}
