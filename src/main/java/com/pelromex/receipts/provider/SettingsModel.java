/*
 * Builds server base URLs from the shared preferences and asks the content provider to wipe all
 * its data; every method is static and the private constructor blocks instances.
 */
package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.Context;

import com.pelromex.receipts.Utility;

public class SettingsModel {

	private SettingsModel()
	{
		
	}
	
	public static String getApiURL(Context contxt)
	{
		String protocol;
		boolean useSSL = Utility.SharedPrefs.getUseSSL(contxt);
		if (useSSL)
		{
			protocol = "https";
		} else {
			protocol = "http";
		}
		return protocol+"://"+Utility.SharedPrefs.getServerAddress(contxt)+"/api/";
	}

	public static String getAdsApiURL(Context contxt)
	{
		String protocol;
		boolean useSSL = Utility.SharedPrefs.getUseSSL(contxt);
		if (useSSL)
		{
			protocol = "https";
		} else {
			protocol = "http";
		}
		return protocol+"://"+Utility.SharedPrefs.getAdsServerAddress(contxt)+"/api/";
	}
	
	/**
	 * Reads the same preferences as getAdsApiURL, so both return the same string.
	 */
	public static String getWebsitesURL(Context contxt)
	{
		String protocol;
		boolean useSSL = Utility.SharedPrefs.getUseSSL(contxt);
		if (useSSL)
		{
			protocol = "https";
		} else {
			protocol = "http";
		}
		return protocol+"://"+Utility.SharedPrefs.getAdsServerAddress(contxt)+"/api/";
	}

	public static void wipeAll(Context contxt)
	{
		ContentResolver cr = contxt.getContentResolver();
		// Passes no selection or arguments; the provider behind the wipe-all URI decides what is
		// removed.
		cr.delete(ReceiptsProviderDefs.WIPE_ALL_URI, null, null);
		
	}
}
