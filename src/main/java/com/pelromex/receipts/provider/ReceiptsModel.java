/*
 * Maps receipts between server JSON, database cursors and the receipts content provider, and
 * builds a searchable index from the lines of a receipt's text. JSON objects and cursor rows
 * become Receipt objects, and addReceiptToDb writes each one as a single ContentValues row. It
 * updates the row with the same rid when the receipt carries a server id, and inserts a new row
 * otherwise. addReceiptPlusPossiblyStampToDb runs the loyalty check first, so any earned stamp or
 * cashback is on the receipt before it is written. Other methods soft-delete a row, test for rows
 * without a server id and choose a store name to show. One lazily created instance is shared
 * through getInstance.
 */
package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelromex.receipts.Utility;
import com.pelromex.receipts.service.AlarmTriggeredService;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton model for the receipts category; its static helpers parse cursors and JSON without
 * needing the instance.
 */
public class ReceiptsModel extends CommonModel
{
    private static final String TAG = ReceiptsModel.class.getSimpleName();
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ReceiptsModel mInstance = null;

    // Lines containing a price (" $[0-9]+.[0-9][0-9]") are indexed for search.
    private static final String mPriceRegex = ".*\\s+\\$?\\d+\\.\\d\\d.*";
    // Catches 'total', plus subtotal, plus probably most other totals things such as regtotal or sales total.
    private static final String mExcludeRegex = ".*(cash|total).*";

    /**
     * Compiled once and shared. DOTALL lets .* also cover a trailing \r left by the split on \n,
     * so a line such as "Regular 3.99\r" still matches as a whole. A price needs whitespace before
     * it, so a line that is just "3.99" does not match.
     */
    private static Pattern mPricePattern = Pattern.compile(mPriceRegex, Pattern.DOTALL);
    /**
     * Case-insensitive, so lines such as "SUBTOTAL 12.99" or "Cash 20.00" match here and are left
     * out of the search text.
     */
    private static Pattern mExcludePattern = Pattern.compile(mExcludeRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private ReceiptsModel()
    {

    }

    public static ReceiptsModel getInstance()
    {
        if (mInstance == null)
            mInstance = new ReceiptsModel();

        return mInstance;
    }

    public String getCategory()
    {
        return "receipts";
    }

    Uri getUri()
    {
        return ReceiptsProviderDefs.RECEIPTS_URI;
    }

    /**
     * Expects a row that also carries the store columns logo and address. getColumnIndexOrThrow
     * throws IllegalArgumentException if any listed column is absent, so the query projection must
     * include all of them.
     */
    public static Receipt getReceiptFromCursor(Context context, Cursor cursor)
    {
        Receipt result = new Receipt();

        result.serverReceiptId = cursor.getInt(cursor.getColumnIndexOrThrow("server_id"));
        result.receiptID = cursor.getString(cursor.getColumnIndexOrThrow("rid"));
        result.receiptText = cursor.getString(cursor.getColumnIndexOrThrow("receipt_text"));
        result.storeID = cursor.getInt(cursor.getColumnIndexOrThrow("store_id"));
        result.comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
        result.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
        result.created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
        result.transactionDate = cursor.getLong(cursor.getColumnIndexOrThrow("transaction_date"));
        result.stamps = cursor.getInt(cursor.getColumnIndexOrThrow("stamps"));
        result.serverLoyaltyId = cursor.getInt(cursor.getColumnIndexOrThrow("server_loyalty_id"));
        result.source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
        result.receiptStoreName = cursor.getString(cursor.getColumnIndexOrThrow("store_name"));
        result.storeLogo = cursor.getString(cursor.getColumnIndexOrThrow("logo"));
        result.storeAddress = cursor.getString(cursor.getColumnIndexOrThrow("address"));

        String total = cursor.getString(cursor.getColumnIndexOrThrow("total"));
        // Total and subtotal get null as the fallback for Utility.StringToBigDecimal, while
        // cashback below gets zero.
        result.total = Utility.StringToBigDecimal(total, null);

        String subtotal = cursor.getString(cursor.getColumnIndexOrThrow("subtotal"));
        result.subtotal = Utility.StringToBigDecimal(subtotal, null);

        String cashback = cursor.getString(cursor.getColumnIndexOrThrow("cashback"));
        result.cashback = Utility.StringToBigDecimal(cashback, new BigDecimal(0));

        result.currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
        result.hasImage = cursor.getInt(cursor.getColumnIndexOrThrow("has_image"));

        return result;
    }

    /**
     * Reads the server's short keys: "t" total, "st" subtotal, "txt" text, "sid" store, "s_id"
     * server id, "ver" version. A missing int key yields 0, except has_img, which defaults to 1,
     * and loyalty_id, which defaults to -1.
     */
    public static Receipt getReceiptFromJSON(JSONObject jsonReceiptObj)
    {
        Receipt result = new Receipt();

        result.total = getTotalFromJSON(jsonReceiptObj);
        result.subtotal = getSubtotalFromJSON(jsonReceiptObj);
        result.cashback = Utility.StringToBigDecimal(jsonReceiptObj.optString("cashback"), new BigDecimal(0));
        result.receiptText = getReceiptTextFromJSON(jsonReceiptObj);
        result.receiptID = jsonReceiptObj.optString("rid");
        result.storeID = jsonReceiptObj.optInt("sid");
        result.receiptStoreName = jsonReceiptObj.optString("store_name");
        result.serverReceiptId = jsonReceiptObj.optInt("s_id");
        result.rating = jsonReceiptObj.optInt("rating");
        result.stamps = jsonReceiptObj.optInt("stamps");
        result.version = jsonReceiptObj.optInt("ver");
        result.hasImage = jsonReceiptObj.optInt("has_img", 1);

        {
            String timeAsString = jsonReceiptObj.optString("time");
            if (timeAsString != null)
                result.transactionDate = Utility.dateAsStringToLong(timeAsString);
        }

        result.serverLoyaltyId = jsonReceiptObj.optInt("loyalty_id", -1);
        result.source = jsonReceiptObj.optString("source");

        {
            result.currency = jsonReceiptObj.optString("currency");
            // A literal "null" string, which optString can return for a JSON null, is stored as a
            // Java null, so the currency column is left empty instead of holding the word.
            if( result.currency.equalsIgnoreCase("null"))
            {
                result.currency = null;
            }
        }

        {
            // For now store only a single label for a receipt.
            JSONArray labels = jsonReceiptObj.optJSONArray("labels");
            // Only the first label is kept, and only if it is non-empty. Later entries in the
            // array are ignored.
            if (labels != null && labels.length() > 0)
            {
                String label = labels.optString(0);
                if (!TextUtils.isEmpty(label))
                    result.label = labels.optString(0);
            }
        }

        return result;
    }

    /**
     * Logs the input and returns null when the string is not valid JSON, so callers must check for
     * null before using the receipt.
     */
    public static Receipt getReceiptFromJSON(String jsonReceiptAsString)
    {
        JSONObject jsonReceiptObj;
        try
        {
            jsonReceiptObj = new JSONObject(jsonReceiptAsString);
        } catch (JSONException jsonException)
        {
            jsonException.printStackTrace();
            Log.w(TAG, "Failed to convert receipt string to JSON object. String=" + jsonReceiptAsString);
            return null;
        }

        return getReceiptFromJSON(jsonReceiptObj);
    }

    /**
     * getString throws when "st" is missing. The exception is logged and null is returned, so a
     * receipt without a subtotal still parses.
     */
    public static BigDecimal getSubtotalFromJSON(JSONObject jsonReceiptObj)
    {
        BigDecimal subtotal = null;
        try
        {
            subtotal = Utility.StringToBigDecimal(jsonReceiptObj.getString("st"),
                    null);
        }
        catch (JSONException e)
        {
            subtotal = null;
            e.printStackTrace();
            Log.e(TAG, "Exception trying to get subtotal from json " + jsonReceiptObj.toString());
        }
        return subtotal;
    }

    /**
     * Same pattern as the subtotal for key "t": a missing total is logged and becomes null.
     */
    public static BigDecimal getTotalFromJSON(JSONObject jsonReceiptObj)
    {
        BigDecimal total = null;
        try
        {
            total = Utility.StringToBigDecimal(jsonReceiptObj.getString("t"),
                    null);
        }
        catch (JSONException e)
        {
            total = null;
            e.printStackTrace();
            Log.e(TAG, "Exception trying to get total from json " + jsonReceiptObj.toString());
        }
        return total;
    }

    /**
     * Returns null when "txt" is missing; getSearchText treats null text as empty.
     */
    public static String getReceiptTextFromJSON(JSONObject jsonReceiptObj)
    {
        String receiptText = null;
        try
        {
            receiptText = jsonReceiptObj.getString("txt");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return receiptText;
    }


    // Add a receipt. Possibly this is an additional stamp etc.

    public ResultAddReceipt addReceiptPlusPossiblyStampToDb(Context context,
                                                            Receipt receipt,
                                                            long storeId)
    {
        // Check to see if this qualifies for a new stamp (or surprise!)
        ResultAddReward addRewardResult = null;
        // The reward check runs before the insert so the stamps or cashback it sets are included
        // in the values written by addReceiptToDb.
        try
        {
            addRewardResult = LoyaltyProgressModel.getInstance().addRewardIfQualifies(context,
                    storeId, receipt);

            // Stamp and cashback are exclusive here: when a stamp is added, cashback from the
            // reward result is not copied onto the receipt.
            if(addRewardResult.addedStamp)
            {
                // The receipt earned a stamp, so flag as stamp = 1
                receipt.stamps = 1;
            }
            else
            {
                // Must be a surprise, assume it is a cashback. Since we already have the value,
                // might as well set it here.
                if(addRewardResult.cashback!=null && addRewardResult.cashback.floatValue() > 0.0f)
                    receipt.cashback = addRewardResult.cashback;

            }

        }
        catch (Exception e)
        {
            // Any failure in the reward step is only logged. The receipt is still saved, and
            // result.reward can then be null.
            Log.e("PROX_RECEIPTS", "Exception when trying to add reward: " + e);
            e.printStackTrace();
        }

        // Add the receipt
        long newRowId = addReceiptToDb(context, receipt);

        ResultAddReceipt result = new ResultAddReceipt();
        // newRowId is the provider row id returned by addReceiptToDb, for either an update or an
        // insert.
        result.newRowId = newRowId;
        result.reward = addRewardResult;

        return result;
    }

    // Either insert or update receipt.
    // Return row updated or inserted.
    // Note this does not add stamps or cashback/surprises, see addReceiptPlusPossiblyStampToDb for that.
    public long addReceiptToDb(Context context, Receipt receipt)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uriReceipt = null;
        boolean alreadyExists = false;

        // A positive server id means the receipt came from server sync. Tapped receipts have none
        // and are always inserted as new rows.
        boolean isSynchingVersusTapping = receipt.serverReceiptId > 0;

        // Normally if syching from the server, be sure to get all receipts, including deleted, 
		// because in this case we want to update (replace) the existing entry.
        // ... but if simply a tapped receipt, which should have no rid or server id,
        // don't get deleted receipt, become a new receipt tapped instead.

        if (isSynchingVersusTapping)
        {
            // The deleted-inclusive URI lets a synced receipt overwrite a row the user
            // soft-deleted, rather than adding a second row with the same rid.
            Cursor c = cr.query(ReceiptsProviderDefs.RECEIPTS_INCLUDING_DELETED_URI, null, "rid=?", new String[]{String.valueOf(receipt.receiptID)}, null);
            try
            {
                if ((c != null) && (c.getCount() > 0))
                {
                    c.moveToFirst();
                    long origSid = c.getLong(c.getColumnIndex("store_id"));
                    // When the stored store_id differs from the incoming one, the new store is
                    // fetched so queries that join on store_id can find it.
                    if (receipt.storeID != origSid)
                    {
                        StoresModel.getInstance().fetchStoreIfNeeded(context, receipt.storeID);
                    }

                    // The update targets the existing row's _id, which is also the id this method
                    // returns.
                    uriReceipt = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI, c.getLong(c.getColumnIndex("_id")));

                    alreadyExists = true;
                }
                else
                {
                    c.moveToFirst();
                    // A synced receipt with no local row still needs its store fetched before the
                    // insert.
                    StoresModel.getInstance().fetchStoreIfNeeded(context, receipt.storeID);
                }
            } finally
            {
                if (c != null)
                    c.close();
            }
        }

        // Built from the receipt text; see getSearchText for which lines are kept.
        String searchText = getSearchText(receipt.receiptText);

        ContentValues values = new ContentValues();

        // Only locally created receipts are flagged for upload, since synced ones already exist on
        // the server.
        if (!isSynchingVersusTapping)
            values.put("needs_sync", 1);

        long now = System.currentTimeMillis();

        // Zero or a negative value counts as unset, so a receipt with created 0 gets the current
        // time.
        if (receipt.created > 0)
            values.put("created", receipt.created);
        else
            values.put("created", now);

        // Use transaction date even if already exists, since we still may want to update it.
        if (receipt.transactionDate > 0)
            values.put("transaction_date", receipt.transactionDate);
        else
            values.put("transaction_date", now);

        values.put("modified", now);
        values.put("server_id", receipt.serverReceiptId);
        values.put("rid", receipt.receiptID);
        values.put("store_id", receipt.storeID);
        values.put("store_name", receipt.receiptStoreName);
        // Amounts are stored as plain decimal strings. For example, a BigDecimal of 1.5E+1 is
        // written as "15", never in exponent form, and getReceiptFromCursor parses it back.
        values.put("total", receipt.total == null ? null : receipt.total.toPlainString());
        values.put("subtotal", receipt.subtotal == null ? null : receipt.subtotal.toPlainString() );
        values.put("receipt_text", receipt.receiptText);
        values.put("rating", receipt.rating);

        // Search text may be blank if no line of the receipt qualified for search.
        values.put("search_text", searchText);
        values.put("stamps", receipt.stamps);
        values.put("cashback", receipt.cashback == null ? null : receipt.cashback.toPlainString());
        values.put("label", receipt.label);
        values.put("server_loyalty_id", receipt.serverLoyaltyId);
        values.put("source", receipt.source);
        values.put("currency", receipt.currency);
        values.put("has_image", receipt.hasImage);

        if (alreadyExists)
        {
            cr.update(uriReceipt, values, null, null);
        } else
        {
            uriReceipt = cr.insert(ReceiptsProviderDefs.RECEIPTS_URI, values);

            // Only a new insert sets the flag to check for follow-up messages; updates do not.
            Utility.SharedPrefs.setNeedToCheckForFollowupMessage(context, true);
        }

        // For an update this is the existing _id, and for an insert it is the id in the URI the
        // provider returned.
        return Utility.getIdFromContentUri(uriReceipt);
    }

    // Create a string of searchable text, which includes all lines of text that have a price. Exclude lines mentioning total or cash.
    // Result example:
    // Regular 3.99\n
    // Regular 12.99\n
    // Coupon -2.00\n
    // Regular 24 .44\n
    private static String getSearchText(String receiptText)
    {
        // For the text "Milk 3.99\r\nSUBTOTAL 3.99\r\nThank you", only the first line passes both
        // patterns, and the result is "Milk 3.99\n".
        StringBuilder result = new StringBuilder();

        String theText = receiptText == null ? "" : receiptText;
        // A receipt with no text has no searchable lines. Lines ending in \r\n keep the \r after
        // this split, which is stripped below.
        String[] lines = theText.split("\\n");
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            Matcher m = mPricePattern.matcher(line);
            if (m.matches()) // matches() method means 'match entire string'. find() means 'match any substring'
            {
                Matcher excludeMatcher = mExcludePattern.matcher(line);
                if (!excludeMatcher.matches())
                {
                    line.replaceAll("\n", "");
                    // Removes the carriage return from CRLF lines so each kept line ends with
                    // exactly one \n.
                    String tidied = line.replaceAll("\r", "");
                    result.append(tidied);
                    result.append("\n");
                }
            }
        }

        return result.toString();
    }


    /**
     * Each element is converted and written in array order. A JSONException stops the loop, and
     * elements already written stay saved.
     */
    public void addReceiptsToDb(Context context, JSONArray jsonReceipts)
    {
        try
        {
            for (int i = 0; i < jsonReceipts.length(); i++)
            {
                JSONObject jsonReceiptObj = jsonReceipts.getJSONObject(i);
                Receipt receipt = getReceiptFromJSON(jsonReceiptObj);

                addReceiptToDb(context, receipt);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void markForDeleteAndSync(Context context, long rowId)
    {
        // Built first because the reminder cancellation at the end is keyed on this row URI.
        Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI, rowId);

        // Set the value of is_deleted to 1
        ContentValues values = new ContentValues();
        // A soft delete keeps the row, so the deleted-inclusive lookup in addReceiptToDb can still
        // find it by rid.
        values.put("is_deleted", 1);

        updateItemAndSyncNow(context, values, rowId);

        // Cancel any pending reminder for this item.
        AlarmTriggeredService.SharedHelper.cancelReminder(context, uri, AlarmTriggeredService.SharedHelper.CANCEL_ANY_REMINDER, true);
    }

    /**
     * Matches rid against the column named by getServerIdRowName in STORES_URI and reads store_id
     * from the first row. It returns 0 only if that column holds 0.
     */
    public long getStoreIdForRid(Context context, long rid)
    {
        long result = 0;
        String where = getServerIdRowName() + "=?";
        String[] whereArgs = new String[]{Long.toString(rid)};

        Cursor receiptsCursor = context.getContentResolver().query(ReceiptsProviderDefs.STORES_URI, null, where, whereArgs, null);

        try
        {
            receiptsCursor.moveToFirst();
            result = receiptsCursor.getLong(receiptsCursor.getColumnIndexOrThrow("store_id"));
        } finally
        {
            if (receiptsCursor != null)
                receiptsCursor.close();
        }

        return result;
    }

    public boolean areAnyReceiptsUnsynched(Context context)
    {
        // Rows whose server id column is zero or negative have not been given a server id yet.
        String where = getServerIdRowName() + "<=0";
        Cursor receiptsCursor = context.getContentResolver().query(ReceiptsProviderDefs.RECEIPTS_URI, null, where, null, null);

        // A null cursor counts as no unsynced receipts.
        boolean foundAny = receiptsCursor != null;

        try
        {
            if (foundAny)
            {
                foundAny = receiptsCursor.getCount() > 0;
            }

        } finally
        {
            if (receiptsCursor != null)
                receiptsCursor.close();
        }

        return foundAny;
    }

    /**
     * Tries three sources in order: the joined store table's name, the receipt's own store_name,
     * then defaultString. For example, when store_id equals the unknown-store SID, the joined name
     * is skipped, and if store_name is also empty the caller's default is returned.
     */
    public String getStoreNameForDisplay(Context context, Cursor receiptCursor, String defaultString)
    {
        String result = defaultString;

        if (receiptCursor == null)
        {
            // With a null cursor nothing is read and defaultString is returned.
            Log.e("PROX_RECEIPTS", "getStoreNameForDisplay passed null cursor");
        }
        else
        {
            // The receiptCursor already has store data from joining the Receipt with the Store tables.

            String storeName = null;

            // For the purposes of this function, there is no point displaying the 'UNKNOWN'
            // store name to the user, because it just confuses them. In that case let the calling side
            // display something else such as nothing.
            int sid = receiptCursor.getInt(receiptCursor.getColumnIndex("store_id"));
            if ((sid > 0) &&
                    (sid != Utility.SharedPrefs.getUnknownStoreSID(context))
                    )
                storeName = receiptCursor.getString(receiptCursor.getColumnIndex("name"));

            if (TextUtils.isEmpty(storeName))
                storeName = receiptCursor.getString(receiptCursor.getColumnIndex("store_name"));

            if (!TextUtils.isEmpty(storeName))
                result = storeName;
        }

        return result;
    }

}
