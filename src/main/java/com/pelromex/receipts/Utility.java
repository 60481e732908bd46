/*
 * Static helpers for the app: device and version strings, date, money and screen-unit conversions,
 * simple alert dialogs, stream and file writing, and request URLs whose query carries auth values
 * and device descriptors. constructUrl ties several of these together by adding values read from
 * User, then the four device strings, then form-encoding every pair through getQueryParamsAsString
 * and urlEncodeUTF8. The nested SharedPrefs class keeps all of its settings in one private
 * preferences file. Account and server fields are mirrored in static variables that initIfNeeded
 * loads once, while the other settings are read from the file on each call. Every SharedPrefs
 * setter writes with a synchronous commit.
 */
package com.pelromex.receipts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pelromex.receipts.provider.User;
import com.pelromex.receipts.service.LocationTracker;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Utility {
	
	/**
	 * Time constants are built from one another: 1,000 ms per second, 60,000 per minute, and
	 * 3,600,000 per hour via HOUR_IN_MINUTES.
	 */
	public static final int SECOND_IN_MILLISECS = 1 * 1000;
	
	public static final int MINUTE_IN_MILLISECS = 60 * SECOND_IN_MILLISECS;

	public static final int HOUR_IN_MINUTES = 60;
	
	public static final int HOUR_IN_MILLISECS = HOUR_IN_MINUTES * MINUTE_IN_MILLISECS;
	
	/**
	 * Log tags; logAndThrow writes under PROX_TAG.
	 */
	public static final String PROX_TAG_SYNC = "PROX_SYNC";

	public static final String PROX_TAG = "PROX_RECEIPTS";
	
	public static final int AD_CATEGORY_GLOBAL_MSG = 5;
	
	/**
	 * A one-method callback whose payload is an untyped Object, so each listener must know what
	 * type its caller passes.
	 */
	public static interface SomethingHappenedListener {
		void itHappened(Object whatHappened);
	}

	/**
	 * Reads versionName for this package from the application context. Any exception leaves the
	 * result as "error", so callers always get a string unless the package reports a null
	 * versionName.
	 */
	public static String getClientAppVersion() {
		String version = "error";
		try {
			Context appCtx = ReceiptsApp.getAppContext();
			PackageInfo pInfo = appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (Exception ex) {
		}
		
		return version;
	}
	
	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getSystemName() {
		return "Android";
	}

	public static String getSystemVersion() {
		// Joins the release and incremental build strings with a dash, in the form
		// "RELEASE-INCREMENTAL".
		return android.os.Build.VERSION.RELEASE + "-" + android.os.Build.VERSION.INCREMENTAL;
	}

	/**
	 * Prepends spaces until the text reaches length, so ("42", 5) gives "   42". Input already at
	 * or over length is returned unchanged, and a null input throws when the buffer is built.
	 */
	public static String padLeft(String input, int length) {
		StringBuffer buff = new StringBuffer(input);
		
		while( buff.length() < length) {
			buff.insert(0, ' ');
		}
		
		return buff.toString();
	}
	
	/**
	 * Copies in 1024-byte chunks until read() returns -1. Neither stream is closed here; the
	 * caller owns both. A read or write failure ends the copy and is thrown to the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
	    byte[] buffer=new byte[1024];  
	    while(true) {  
	        int len = is.read(buffer, 0, 1024);  
	        if (len==-1)  
	            break;  
	        // Writes only len bytes, because the last read can fill just part of the buffer.
	        os.write(buffer,0,len);  
	    }  
	}

	/**
	 * Failures are printed, not thrown, so the caller cannot tell whether the file was written.
	 * try-with-resources closes the stream on both paths.
	 */
	public static void writeToFile(String fileName, byte[] data) {
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			fos.write(data);
		} catch (FileNotFoundException e) {
				e.printStackTrace();
		} catch (IOException ioex){
				ioex.printStackTrace();
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must press OK. That button dismisses the dialog
	 * and then finishes the parent activity.
	 */
	public static void showErrorScreen(final Activity parent, String title, String message) { 
		AlertDialog okModal = new AlertDialog.Builder(parent)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.create();
		okModal.setButton(AlertDialog.BUTTON_POSITIVE, parent.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				parent.finish();
			}
		});
		
		okModal.show();
	}

	/**
	 * Same non-cancellable OK dialog as showErrorScreen, but pressing OK only dismisses it and the
	 * activity stays open.
	 */
	public static void showMessage(final Activity parent, String message) { 
		AlertDialog okModal = new AlertDialog.Builder(parent)
				.setMessage(message)
				.setCancelable(false)
				.create();
		okModal.setButton(AlertDialog.BUTTON_POSITIVE, parent.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		okModal.show();
	}

	static public long getIdFromContentUri(Uri contentUri) {
		// the ID is the last element of the path
		String idAsString = contentUri.getLastPathSegment();
		// A non-numeric or missing last segment makes parseLong throw NumberFormatException. For
		// example, ".../receipts/42" gives 42.
		return Long.parseLong(idAsString);
	}
	
	public static boolean isTestMode() {
		return false;
	}

	/**
	 * Log tag for the helpers below, apart from logAndThrow.
	 */
	private static final String TAG = Utility.class.getSimpleName();
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" as UTC, so "1970-01-01 00:01:00" gives 60000. Any parse failure
	 * is logged and returns 0, which callers cannot tell apart from the epoch itself.
	 */
	public static long dateAsStringToLong(String dateAsString) {
		long result = 0;
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date parsed;
		try {
			parsed = sdf.parse(dateAsString);
			result =  parsed.getTime();
		} catch (Exception e) {
			Log.e(TAG, "Exception parsing date: " + dateAsString);
		}
		return result;
	}

	/**
	 * Inverse of dateAsStringToLong: 60000 formats back to "1970-01-01 00:01:00".
	 */
	public static String dateAsLongToStringUtc(long unixTime) {
		Date date = new Date(unixTime);
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);	
	}
	
	
	
	/**
	 * Compares year and day-of-year in the device's default time zone, so the same instant can
	 * count as today on one device and not on another.
	 */
	public static boolean isDateToday(Date theDate) {
		Calendar today = Calendar.getInstance();
		Calendar thedateCal = Calendar.getInstance();
		thedateCal.setTime(theDate);
		return thedateCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) && thedateCal.get(Calendar.YEAR) == today.get(Calendar.YEAR);
	}

	public static String formatDateForDisplay(Context ctx, Date theDate) {
		return formatDateForDisplay(ctx, theDate, true);
	}

	/**
	 * When the flag is set and the date is today, only the time is shown. Otherwise only the date
	 * is shown, in the user's system date format.
	 */
	public static String formatDateForDisplay(Context ctx, Date theDate, boolean displayTimeOnlyIfToday) {
		String formatted;
		if( displayTimeOnlyIfToday && isDateToday(theDate)) {
			formatted = android.text.format.DateUtils.formatDateTime(ctx, theDate.getTime(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
		}
		else {
			java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(ctx.getApplicationContext());
			formatted = format.format(theDate);
		}
		return formatted;
	}

	/**
	 * Logs under PROX_TAG and then throws an unchecked exception, so the method never returns
	 * normally.
	 */
	public static void logAndThrow(String msg) {
		Log.e(Utility.PROX_TAG, msg);
		throw new RuntimeException(msg);
	}
	
    /**
     * Adds "lat" and "lon" only when the location preference allows it, which it does by default,
     * and the tracker returns a bundle. The doubles are narrowed to float. Any exception is logged
     * as a warning and the bundle is left without coordinates.
     */
    public static void addLocationInfoIfPossible(Context ctx, Bundle queryParams) {

    	if( SharedPrefs.getAllowLocationAccess(ctx)) {
    		try {
        		Bundle loc = LocationTracker.getInstance().getLocation(ctx);
        		if( loc != null) {
        			queryParams.putFloat("lat", (float)loc.getDouble("latitude"));
        			queryParams.putFloat("lon", (float)loc.getDouble("longitude"));
        		}
    		} catch (Exception e) {
    			Log.w(TAG, "Exception when trying to get location. Request will not provide a location: " + e.getMessage());
    		}
    	}
	}
	
	/**
	 * Uses form encoding, so "a b&c" becomes "a+b%26c". UTF-8 is a charset every Java platform
	 * must support, so the catch branch is not expected to run.
	 */
	static String urlEncodeUTF8(String s) {
	    try {
	        return URLEncoder.encode(s, "UTF-8");
	    }
	    catch (UnsupportedEncodingException e) {
	        throw new UnsupportedOperationException(e);
	    }
	}

	/**
	 * Joins encoded key=value pairs with "&", with no leading separator, so {user:7, token:"a b"}
	 * gives "user=7&token=a+b". Pair order is whatever the key set yields. Each value must be
	 * non-null because toString is called on it.
	 */
	static String getQueryParamsAsString(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		Set<String> keys = bundle.keySet();
		for( String key: keys) {
			if( sb.length() > 0) {
				sb.append("&");
			}
			sb.append(String.format("%s=%s", urlEncodeUTF8(key), urlEncodeUTF8(bundle.get(key).toString())));
		}
		return sb.toString();
	}

	/**
	 * The caller's Bundle is changed in place. It gains user and token when auth is requested,
	 * plus the four device strings, which overwrite any keys of the same name.
	 */
	public static String constructUrl(Context ctx, String baseUrl, Bundle queryParams, boolean addAuthParams) {
		
		StringBuilder sb = new StringBuilder(baseUrl);

		if( queryParams == null) {
			queryParams = new Bundle();
		}
		
		// The token is added only when it is non-null. The user id is always added when auth is
		// requested.
		if( addAuthParams) {
			queryParams.putInt("user", User.getUserId(ctx));
			String token = User.getToken(ctx);
			if( token != null) {
				queryParams.putString("token", token);
			}
		}
		queryParams.putString("client_version", Utility.getClientAppVersion());
		queryParams.putString("device_model", Utility.getDeviceModel());
		queryParams.putString("system_name", Utility.getSystemName());
		queryParams.putString("system_version", Utility.getSystemVersion());
		
		// After the four puts above, the bundle is never empty, so a separator and the query are
		// always appended.
		if( queryParams != null && queryParams.size() > 0) {
			Uri uri = Uri.parse(baseUrl);
			if( uri.getQuery() == null) {
				sb.append("?");
			}
			else {
				sb.append("&");
			}
			sb.append(getQueryParamsAsString(queryParams));
		}

		return sb.toString();
	}
	
	/**
	 * Null or empty text returns the fallback without logging. Text BigDecimal rejects, such as
	 * "12,5", is logged and also returns the fallback, while "1e3" parses. The fallback itself may
	 * be null.
	 */
	public static BigDecimal StringToBigDecimal(String str, BigDecimal valueIfParseFails) {
		// parse a string to a big decimal
		BigDecimal result = null;
		try {
			if( !TextUtils.isEmpty(str)) {
				result = new BigDecimal(str);					
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to parse string to big decimal. String=" + (str == null ? "null" : str + "Exception: " + e.toString()));
		}
		return result != null ? result : valueIfParseFails;
	}
	
	
	/**
	 * Unlike StringToBigDecimal there is no fallback: text such as "$5" throws
	 * NumberFormatException to the caller.
	 */
	public static BigDecimal currencyStringToBigDecimal(String str) throws NumberFormatException {
		return new BigDecimal(str);
	}
	
	/**
	 * A null or empty code falls back to the US-dollar currency. A code Currency does not know
	 * throws IllegalArgumentException.
	 */
	public static String getCurrencyValueAsString(BigDecimal value, String iso4217currencyCode) {
		
		Currency c = null;
		if( !TextUtils.isEmpty(iso4217currencyCode)) {
			c = Currency.getInstance(iso4217currencyCode);
		}

		if( c == null) {
			c = Currency.getInstance(Locale.US);
		}

		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
		// The amount is formatted with US grouping and two decimals, then the dollar sign is
		// stripped. For 1234.5 with "EUR", "$1,234.50" becomes "1,234.50", and the euro symbol for
		// the default locale is put in front.
		String amount = nf.format(value).replace("$", "");

		return c.getSymbol() + amount;
	}
	
    public static float convertDpToPixel(Context ctx, float dp){
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale factor: at 320 dpi it is 2, so 16 dp gives 32 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(Context ctx, float px){
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by the same factor, so 32 px at 320 dpi gives back 16 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
    
	/**
	 * Typed access to the "proxpriv" preferences file. Each getter reads either a static mirror or
	 * the file directly, and each setter commits synchronously before returning.
	 */
	static public class SharedPrefs {
		/**
		 * Name of the preferences file that every method in this class opens.
		 */
		private static final String PROXPRIV = "proxpriv";
		public static final String USER_ID = "user_id";
		private static final String SERVER_ADDR = "server_addr";
		private static final String ADS_SERVER_ADDR = "ads_server_addr";
		private static final String DEFAULT_ADS_SERVER_ADDRESS = "ads.vendor.example";
		private static final String DEFAULT_SERVER_ADDRESS = "api.vendor.example";
		private static final String UNKNOWN_STORE_URL = "unknown_store_url";
		private static final String UNKNOWN_STORE_SID = "unknown_store_sid";
		public static final String USER_PASSWORD = "user_password";
		public static final String USER_EMAIL = "user_email";
		public static final String HAS_EVER_LOGGED_IN = "has_ever_logged_in";
		public static final String HAS_SYNCHED_USER_SETTINGS = "has_synched_user_settings";
		public static final String HAS_SYNCHED_STORES = "has_synched_stores";
		public static final String HAS_SYNCHED_USER_COUPONS = "has_synched_user_coupons";
		private static final String EXPENSE_REPORT_RECIPIENTS = "expense_report_recipients";
		/**
		 * Prefix for per-key timestamps: setLastUpdate stores "last_update_" + key, and
		 * clearLastUpdates resets every key starting with this prefix.
		 */
		public static final String LAST_UPDATE_PREFIX = "last_update";
		private static final String STORE_LOCATIONS_URL = "store_locations_url";
		private static final String TAG_REQUEST_URL = "tag_request_url";
		public static final String USER_TOKEN = "user_token";
		public static final String USER_TRIAL_KEY = "user_trial_key";
		public static final String USER_NEEDS_AUTH = "user_needs_auth";
		private static final String LAST_SIGNUP_REMINDER = "last_signup_reminder";
		private static final String USE_SSL = "use_ssl";
		private static final String SHARE_FOOTER = "share_footer";
		private static final String SHOW_QUICKHELP = "show_quickhelp";
		private static final String PLAY_SOUNDS = "play_sounds";
		public static final String ALLOW_LOCATION_ACCESS = "allow_location_access";
		private static final String NEED_TO_CHECK_FOR_FOLLOWUP_MESSAGE="check_followup";
		private static final String AD_INTERVAL="ad_interval";
		
		/**
		 * Key under which one of the ACTIVITY_ values below is saved.
		 */
		public static final String ACTIVITY_ACTIVE = "activity_active";
		public static final int ACTIVITY_HOME = 1;
		public static final int ACTIVITY_RECEIPTS = 2;
		public static final int ACTIVITY_INBOX = 3;
		public static final int ACTIVITY_HELP = 4;
		public static final int ACTIVITY_PREFERENCES = 5;
		public static final int ACTIVITY_SAVED_COUPONS=6; 
		public static final int ACTIVITY_LOYALTY_CARDS=7;
		
		
		/**
		 * Once set, the static fields below are not reloaded from the file for the rest of the
		 * process. They change only through this class's setters.
		 */
		private static boolean mIsInitialized = false;
		private static boolean mHasSynchedUserSettings = false;
		private static boolean mHasSynchedStores = false;
		private static boolean mHasSynchedUserCoupons = false;
		private static boolean mNeedToCheckForFollowupMessage = false;
		private static String mUserEmail;
		private static String mUserPassword;
		private static int mUserId;
		private static String mToken = null;
		private static boolean mNeedsAuth = true;
		private static String mTrialKey = null;
		private static String mServerAddress = null;
		private static String mAdsServerAddress = null;
		private static String mUnknownStoreUrl = null;
		private static int mUnknownStoreSID = 0;
		private static long mLastSignupReminderTime = 0;

		/**
		 * Loads all mirrored fields in one pass. Setters do not call it; because they commit
		 * before returning, a later first load still reads the values they wrote. Values written
		 * to the same keys by code outside this class are not seen once loading has happened.
		 */
		private static void initIfNeeded(Context ctx) {
			if( !mIsInitialized) {
				SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
				mHasSynchedUserSettings = settings.getBoolean(SharedPrefs.HAS_SYNCHED_USER_SETTINGS, false);
				mHasSynchedStores = settings.getBoolean(SharedPrefs.HAS_SYNCHED_STORES, false);
				mHasSynchedUserCoupons = settings.getBoolean(SharedPrefs.HAS_SYNCHED_USER_COUPONS, false);
				// The follow-up check defaults to true and needsAuth defaults to true when their
				// keys are absent, while the sync flags default to false.
				mNeedToCheckForFollowupMessage=settings.getBoolean(SharedPrefs.NEED_TO_CHECK_FOR_FOLLOWUP_MESSAGE, true);
				mUserEmail = settings.getString(SharedPrefs.USER_EMAIL, null);
				mUserPassword = settings.getString(SharedPrefs.USER_PASSWORD, null);
				mUserId = settings.getInt(SharedPrefs.USER_ID, 0);
				mNeedsAuth = settings.getBoolean(SharedPrefs.USER_NEEDS_AUTH, true);
				mToken = settings.getString(SharedPrefs.USER_TOKEN, null);
				// Server addresses fall back to the built-in defaults when no value has been
				// stored.
				mServerAddress = settings.getString(SharedPrefs.SERVER_ADDR, SharedPrefs.DEFAULT_SERVER_ADDRESS);
				mAdsServerAddress = settings.getString(SharedPrefs.ADS_SERVER_ADDR, SharedPrefs.DEFAULT_ADS_SERVER_ADDRESS);
				mUnknownStoreUrl = settings.getString(SharedPrefs.UNKNOWN_STORE_URL, null);
				mUnknownStoreSID = settings.getInt(SharedPrefs.UNKNOWN_STORE_SID, 0);
				mTrialKey = settings.getString(SharedPrefs.USER_TRIAL_KEY, null);
				mLastSignupReminderTime = settings.getLong(SharedPrefs.LAST_SIGNUP_REMINDER, 0);
				mIsInitialized = true;
			}
		}
		
		/**
		 * Cached getters follow one pattern: load the mirror if needed, then return the field
		 * without touching the file.
		 */
		public static boolean getHasSynchedUserSettings(Context ctx) {
			initIfNeeded(ctx);
			return mHasSynchedUserSettings;
		}
		
		/**
		 * Setters update the mirror first and then commit the same value to the file, keeping the
		 * two in step.
		 */
		public static void setHasSynchedUserSettings(Context ctx, boolean value) {
			mHasSynchedUserSettings = value;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(SharedPrefs.HAS_SYNCHED_USER_SETTINGS, mHasSynchedUserSettings);
			editor.commit();
		}
		
		public static boolean getHasSynchedStores(Context ctx) {
			initIfNeeded(ctx);
			return mHasSynchedStores;
		}
		
		public static void setHasSynchedStores(Context ctx, boolean value) {
			mHasSynchedStores = value;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(SharedPrefs.HAS_SYNCHED_STORES, mHasSynchedStores);
			editor.commit();
		}
		
		public static boolean getHasSynchedUserCoupons(Context ctx) {
			initIfNeeded(ctx);
			return mHasSynchedUserCoupons;
		}
		
		public static void setHasSynchedUserCoupons(Context ctx, boolean value) {
			mHasSynchedUserCoupons = value;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(SharedPrefs.HAS_SYNCHED_USER_COUPONS, mHasSynchedUserCoupons);
			editor.commit();
		}
		public static boolean getNeedToCheckForFollowupMessage(Context ctx) {
			initIfNeeded(ctx);
			return mNeedToCheckForFollowupMessage;
		}
		public static void setNeedToCheckForFollowupMessage(Context ctx, boolean value) {
			mNeedToCheckForFollowupMessage = value;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(SharedPrefs.NEED_TO_CHECK_FOR_FOLLOWUP_MESSAGE, mNeedToCheckForFollowupMessage);
			editor.commit();
		}
		public static String getUserEmail(Context ctx) {
			initIfNeeded(ctx);
			return mUserEmail;
		}
		
		public static String getUserPassword(Context ctx) {
			initIfNeeded(ctx);
			return mUserPassword;
		}

		public static int getUserId(Context ctx) {
			initIfNeeded(ctx);
			return mUserId;
		}

		public static String getTrialKey(Context ctx) {
			initIfNeeded(ctx);
			return mTrialKey;
		}

		/**
		 * Trial mode means a trial key is stored. setTrialKey(ctx, null) turns it off, because
		 * putString with null removes the key.
		 */
		public static boolean isTrialMode(Context ctx) {
			initIfNeeded(ctx);
			return mTrialKey != null;
		}
		
		public static long getLastSignupReminderTime(Context ctx) {
			initIfNeeded(ctx);
			return mLastSignupReminderTime;
		}
		
		public static String getToken(Context ctx) {
			initIfNeeded(ctx);
			return mToken;
		}

		public static boolean getNeedsAuth(Context ctx) {
			initIfNeeded(ctx);
			return mNeedsAuth;
		}
		
		/**
		 * Replaces all stored account values in one commit, so they are written together. Null
		 * strings remove their keys.
		 */
		public static void saveUserInfo(Context ctx, String email, String password, int userId, String token, boolean needsAuth) {
			mUserEmail = email;
			mUserPassword = password;
			mUserId = userId;
			mToken = token;
			mNeedsAuth = needsAuth;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(USER_EMAIL, mUserEmail);
			editor.putString(USER_PASSWORD, mUserPassword);
			editor.putInt(USER_ID, mUserId);
			editor.putString(USER_TOKEN, mToken);
			editor.putBoolean(USER_NEEDS_AUTH, needsAuth);
			editor.commit();
		}

		/**
		 * Requiring auth also drops the token from memory and, through the null put, from the
		 * file. Clearing the flag keeps the existing token.
		 */
		public static void setNeedsAuth(Context ctx, boolean needsAuth) {
			mNeedsAuth = needsAuth;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			if( needsAuth) {
				mToken = null;
				editor.putString(USER_TOKEN, mToken);
				editor.putBoolean(USER_NEEDS_AUTH, true);
			}
			else {
				editor.putBoolean(USER_NEEDS_AUTH, false);
			}
			editor.commit();
		}

		public static void setToken(Context ctx, String token) {
			mToken = token;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(USER_TOKEN, mToken);
			editor.commit();
		}
		
		public static void setTrialKey(Context ctx, String trialKey) {
			mTrialKey = trialKey;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(USER_TRIAL_KEY, mTrialKey);
			editor.commit();
			
		}
		
		public static void setLastSignupReminderTime(Context ctx, long t) {
			mLastSignupReminderTime = t;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(LAST_SIGNUP_REMINDER, mLastSignupReminderTime);
			editor.commit();
		}
		
		/**
		 * The password and token are written together in one commit.
		 */
		public static void updatePassword(Context ctx, String password, String token) {
			mToken = token;
			mUserPassword = password;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(USER_PASSWORD, mUserPassword);
			editor.putString(USER_TOKEN, mToken);
			editor.commit();
		}
		
		public static String getServerAddress(Context ctx) {
			initIfNeeded(ctx);
			return mServerAddress;
		}

		public static void setServerAddress(Context ctx, String address) {
			mServerAddress = address;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SERVER_ADDR, mServerAddress);
			editor.commit();
		}
		
		
		public static String getAdsServerAddress(Context ctx) {
			initIfNeeded(ctx);
			return mAdsServerAddress;
		}

		public static void setAdsServerAddress(Context ctx, String address) {
			mAdsServerAddress = address;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(ADS_SERVER_ADDR, mAdsServerAddress);
			editor.commit();
		}

		public static String getUnknownStoreLogoUrl(Context ctx) {
			initIfNeeded(ctx);
			return mUnknownStoreUrl;
		}

		public static void setUnknownStoreUrl(Context ctx, String address) {
			mUnknownStoreUrl = address;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(UNKNOWN_STORE_URL, mUnknownStoreUrl);
			editor.commit();
		}
		
		
		public static int getUnknownStoreSID(Context ctx) {
			initIfNeeded(ctx);
			return mUnknownStoreSID;
		}

		public static void setUnknownStoreSID(Context ctx, int sid) {
			mUnknownStoreSID = sid;
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(UNKNOWN_STORE_SID, mUnknownStoreSID);
			editor.commit();
		}
		
		/**
		 * The settings from here on are not mirrored and are read from the file on every call.
		 * Location access defaults to allowed.
		 */
		public static boolean getAllowLocationAccess(Context ctx) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getBoolean(ALLOW_LOCATION_ACCESS, true);
		}
		
		public static void setAllowLocationAccess(Context ctx, boolean allowAccess) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(ALLOW_LOCATION_ACCESS, allowAccess);
			editor.commit();
		}
		
		public static boolean getPlaySounds(Context ctx) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getBoolean(PLAY_SOUNDS, true);
		}
		
		public static void setPlaySounds(Context ctx, boolean playSounds) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(PLAY_SOUNDS, playSounds);
			editor.commit();
		}

		
		/**
		 * Defaults to 15 when no interval has been stored.
		 */
		public static int getAdInterval(Context ctx) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getInt(AD_INTERVAL, 15);
		}
		
		public static void setAdInterval(Context ctx, int adInterval) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(AD_INTERVAL, adInterval);
			editor.commit();
		}

		
		/**
		 * Falls back to a built-in URL when none has been stored.
		 */
		public static String getStoreLocationsUrl(Context ctx) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getString(STORE_LOCATIONS_URL, "http://web.vendor.example/pub/stores/");
		}
		
		public static void setStoreLocationsUrl(Context ctx, String url) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(STORE_LOCATIONS_URL, url);
			editor.commit();
		}
		
		public static String getTagRequestUrl(Context ctx) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getString(TAG_REQUEST_URL, null);
		}
		
		public static void setTagRequestUrl(Context ctx, String url) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(TAG_REQUEST_URL, url);
			editor.commit();
		}
		
		public static String getShareFooter(Context ctx) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getString(SHARE_FOOTER, null);
		}
		
		public static void setShareFooter(Context ctx, String footer) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SHARE_FOOTER, footer);
			editor.commit();
		}

		public static boolean getShowQuickHelp(Context ctx) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getBoolean(SHOW_QUICKHELP, false);
		}
		
		public static void setShowQuickHelp(Context ctx, boolean value) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(SHOW_QUICKHELP, value);
			editor.commit();
		}

		/**
		 * Defaults to true when the key is absent.
		 */
		public static boolean getUseSSL(Context ctx) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getBoolean(USE_SSL, true);
		}
		
		public static void setUseSSL(Context ctx, boolean value) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(USE_SSL, value);
			editor.commit();
		}

		public static String getExpenseReportRecipients(Context ctx) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getString(EXPENSE_REPORT_RECIPIENTS, null);
		}
		
		public static void setExpenseReportRecipients(Context ctx, String recipients) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(EXPENSE_REPORT_RECIPIENTS, recipients);
			editor.commit();
		}
		
		/**
		 * Uses a caller-chosen key in the same file as the fixed keys above. A key equal to one of
		 * those constants would overwrite that setting.
		 */
		public static void saveShareMessage(Context ctx,String shareMsgKey,String newValue) 
		{
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(shareMsgKey, newValue);
			editor.commit();
		}
		/**
		 * A missing key returns an empty string rather than null.
		 */
		public static String getShareMessage(Context ctx,String keyValue)
		{
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getString(keyValue, "");
		}
		
		/**
		 * The threshold save methods all store an int under the caller's key in the same file.
		 * Their read counterparts return 0 for a missing key.
		 */
		public static void saveThresholdVlaue(Context ctx,String thresholdValueKey,int thresholdValue) 
		{
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(thresholdValueKey, thresholdValue);
			editor.commit();
		}
		
		public static int getThresholdValue(Context ctx,String keyValue)
		{
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getInt(keyValue, 0);
		}
		
		/**
		 * Same read as getThresholdValue; the two return the same stored value for the same key.
		 */
		public static int getThresholdLocalValue(Context ctx,String keyValue)
		{
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getInt(keyValue, 0);
		}
		
		public static void saveThresholdLocalValue(Context ctx,String thresholdValueKey,int thresholdValue) 
		{
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(thresholdValueKey, thresholdValue);
			editor.commit();
		}
		
		
		/**
		 * Same write as saveThresholdVlaue and saveThresholdLocalValue; only the method name
		 * differs.
		 */
		public static void saveSpendingReportThresholdLocalValue(Context ctx,String thresholdValueKey,int thresholdValue) 
		{
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(thresholdValueKey, thresholdValue);
			editor.commit();
		}
		
		public static int getSpendingReportThresholdValue(Context ctx,String keyValue)
		{
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getInt(keyValue, 0);
		}
		
		
	
		
		/**
		 * Returns ACTIVITY_HOME when nothing has been saved.
		 */
		public static int getCurrentActivity(Context ctx)
		{
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			return settings.getInt(ACTIVITY_ACTIVE, SharedPrefs.ACTIVITY_HOME);
		}
		 
		/**
		 * Any exception during the write is printed and swallowed, so a failed save leaves the
		 * previous value in place.
		 */
		public static void saveCurrentActivity(Context ctx,int value)
		{
			 try
			 {
				 SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
				 SharedPreferences.Editor editor = settings.edit();
				 editor.putInt(ACTIVITY_ACTIVE, value);
				 editor.commit();
			 }
			 catch(Exception e)
			 {
				 e.printStackTrace();
				 
			 }
		
		}
		
		public static long getLastUpdate(Context ctx, String key) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			// Reads "last_update_" + key, so key "stores" reads "last_update_stores". A missing
			// entry returns 0.
			return settings.getLong(SharedPrefs.LAST_UPDATE_PREFIX + "_" + key, 0);
		}
		
		public static void setLastUpdate(Context ctx, String key, long value) {
			try {
				SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The underscore is added here, so callers pass only the bare key.
				String fullKey = SharedPrefs.LAST_UPDATE_PREFIX + "_" + key;
				editor.putLong(fullKey, value);
				editor.commit();
			} catch( Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Resets matching entries to 0 rather than removing them. The edits go through a separate
		 * editor and are applied together in the final commit.
		 */
		public static void clearLastUpdates(Context ctx) {
			SharedPreferences settings = ctx.getSharedPreferences(SharedPrefs.PROXPRIV, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			Map<String, ?> allProps = settings.getAll();
			if( allProps != null) {
				Set<? extends Map.Entry<String, ?>> keyValues = allProps.entrySet();
				for( Map.Entry<String, ?>  e : keyValues) {
					String key = e.getKey();
					// The match uses the bare prefix with no underscore, so any key beginning with
					// "last_update" is reset, including one saved through the share or threshold
					// methods.
					if( key.startsWith(LAST_UPDATE_PREFIX)) {
						editor.putLong(key, 0);
					}
				}
			}
			editor.commit();
		}
		
	
	}
}
