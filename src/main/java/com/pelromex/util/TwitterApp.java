/*
 * Wraps twitter4j's shared Twitter instance for posting. The constructor sets the consumer key
 * and, if a token was saved under "token" and "secret" in the private "twitter" preferences, that
 * access token too. authorize fetches a request token on a new thread and hands its authorization
 * URL, or the error message, to the listener from setListener, so setListener must be called
 * first; the listener runs on that thread, not the UI thread. resetAccessToken clears both the
 * saved keys and the client's token, and updateStatus passes twitter4j's exception on to the
 * caller.
 */
package com.pelromex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Posts to Twitter through twitter4j with the app's consumer key. The access token is kept in
 * shared preferences once the user has authorized the app.
 */
public class TwitterApp {
    public interface TwDialogListener {
        void onComplete(String value);

        void onError(String value);
    }

    private static final String PREFS = "twitter";
    private final Twitter mTwitter;
    private final SharedPreferences mPrefs;
    private TwDialogListener mListener;

    public TwitterApp(Activity activity, String consumerKey, String consumerSecret) {
        mPrefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mTwitter = TwitterFactory.getSingleton();
        mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
        String token = mPrefs.getString("token", null);
        if (token != null) {
            mTwitter.setOAuthAccessToken(new AccessToken(token, mPrefs.getString("secret", null)));
        }
    }

    public void setListener(TwDialogListener listener) {
        mListener = listener;
    }

    public boolean hasAccessToken() {
        return mPrefs.getString("token", null) != null;
    }

    public String getUsername() {
        // With no stored name this returns an empty string, not null.
        return mPrefs.getString("user_name", "");
    }

    /** Asks Twitter for a request token; the user then authorizes it on Twitter's own page. */
    public void authorize() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    RequestToken requestToken = mTwitter.getOAuthRequestToken();
                    mListener.onComplete(requestToken.getAuthorizationURL());
                } catch (TwitterException e) {
                    mListener.onError(e.getMessage());
                }
            }
        }).start();
    }

    public void resetAccessToken() {
        // commit writes synchronously, so a hasAccessToken call right after this already returns
        // false.
        mPrefs.edit().remove("token").remove("secret").remove("user_name").commit();
        mTwitter.setOAuthAccessToken(null);
    }

    public void updateStatus(StatusUpdate status) throws TwitterException {
        mTwitter.updateStatus(status);
    }
}
