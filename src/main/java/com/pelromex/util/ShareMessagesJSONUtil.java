/*
 * Parses JSON text and saves parts of it through Utility.SharedPrefs under a caller-given key:
 * either one randomly chosen entry of the "message" array or the integer "threshold". Any parse or
 * lookup error is printed and nothing is saved. formatMessage then fills placeholders in message
 * text and never returns null.
 */
package com.pelromex.util;

import android.content.Context;

import com.pelromex.receipts.Utility;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareMessagesJSONUtil
{

	public static void saveSharedMessage(String messageKey, Context context,
			String shareMessageJson)
	{
		try
		{
			JSONObject mainJsonObject = new JSONObject(shareMessageJson);
			// The array is read as text and parsed again, so "message" must hold a JSON array.
			JSONArray jsonArray = new JSONArray(
					mainJsonObject.getString("message"));
			Random random = new Random();
			// With min at 0 the draw is nextInt(length); three messages give index 0, 1 or 2.
			int min = 0, max = jsonArray.length();
			// The index falls in 0..length-1. An empty array makes nextInt throw, which the catch
			// below takes, and nothing is saved.
			int index = random.nextInt(max + min) + min;
			String shareMessage = jsonArray.getString(index);
			Utility.SharedPrefs.saveShareMessage(context, messageKey,
					shareMessage);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void saveThresholdvalue(Context context, String messageKey,
			String shareMessageJson)
	{
		try
		{
			JSONObject mainJsonObject = new JSONObject(shareMessageJson);
			// getInt throws when "threshold" is missing or not numeric, so no value is saved.
			int thresholdvalue = mainJsonObject.getInt("threshold");
			Utility.SharedPrefs.saveThresholdVlaue(context, messageKey,
					thresholdvalue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Fills the <franchise> and <link> placeholders and strips '#' characters
	public static String formatMessage(String message, String franchize,
			String link)
	{

		// Null placeholder values become empty text, and a null message gives "". For example,
		// "Visit <franchise>! #deal" with "Store" gives "Visit Store! deal".
		link = (link == null) ? "" : link;
		return (message != null) ? message
				.replace("<franchise>", (franchize == null) ? "" : franchize)
				.replace("<link>", link).replaceAll("#", "") : "";
	}
}
