/*
 * Reads and writes the current user's login data (email, password, user ID, token and the
 * needs-auth flag). Each static call is forwarded to Utility.SharedPrefs, and the class holds no
 * state of its own.
 */
package com.pelromex.receipts.provider;

import android.content.Context;

import com.pelromex.receipts.Utility;

/**
 * User
 * Class that represents an user. Use this class to access the current user's login information
 * and other important data stored in the shared preferences.
 */
public class User {
	
	public static String getEmail(Context context) {
		return Utility.SharedPrefs.getUserEmail(context);
	}
	
    public static String getPassword(Context context) {
        return Utility.SharedPrefs.getUserPassword(context);
    }
    
	public static int getUserId(Context context) {
	    return Utility.SharedPrefs.getUserId(context);
	}
	
    public static String getToken(Context context) {
        return Utility.SharedPrefs.getToken(context);
    }
    
    public static boolean needsAuth(Context context) {
        return Utility.SharedPrefs.getNeedsAuth(context);
    }

    /**
     * Writes all five values in one call, while the setters below change only the token or the
     * flag.
     */
    public static void saveUserInfo(Context context, String email, String password,
            int userId, String token, boolean needsAuth) {
        Utility.SharedPrefs.saveUserInfo(context, email, password,
                userId, token, needsAuth);
    }
    
    public static void setNeedsAuth(Context context, boolean needsAuth) {
        Utility.SharedPrefs.setNeedsAuth(context, needsAuth);
    }
    
    public static void setToken(Context context, String token) {
        Utility.SharedPrefs.setToken(context, token);
    }
    
    /**
     * The new password and its token are passed together in a single call.
     */
    public static void updatePassword(Context context, String newPassword,
            String token) {
        Utility.SharedPrefs.updatePassword(context, newPassword, token);
    }
}
