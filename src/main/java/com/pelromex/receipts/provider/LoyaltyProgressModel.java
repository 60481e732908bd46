package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelromex.receipts.Utility;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks progress for various loyalty programs. Some purchases may not be
 * entitled to progress because the purchase amount is too small to qualify.
 */
public class LoyaltyProgressModel extends CommonModel
{
    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    static LoyaltyProgressModel mInstance = null;
    
    // Declare all fields here to enable easier maintenance
    final static String F_SERVER_LOYALTY_ID = "server_loyalty_id";
    /**
     * Each sync overwrites the server columns. A sync only raises the client columns, and local
     * earning and redeeming adjust those client columns, so a server that lags never takes away
     * progress the user was shown.
     */
    final static String F_STAMPS_EARNED = "stamps_earned"; // (This one is from the server, it's the server's version of events)
    final static String F_STAMPS_EARNED_CLIENT = "stamps_earned_client"; // (This one is what the user is shown)
    final static String F_CASHBACK_EARNED =  "cashback_earned";
    final static String F_CASHBACK_EARNED_CLIENT = "cashback_earned_client";
    final static String F_REDEEMS = "redeems";
    
    private LoyaltyProgressModel()
    {
    }

    public static LoyaltyProgressModel getInstance()
    {
        if (mInstance == null)
            mInstance = new LoyaltyProgressModel();
        return mInstance;
    }
    
    @Override
    public String getCategory()
    {
        return "loyalty_progress";
    }
    
    @Override
    protected Uri getUri()
    {
        return ReceiptsProviderDefs.LOYALTY_PROGRESS_URI;
    }
    
    /**
     * Keeps one row per server loyalty ID. Server values are always written. Client values are set
     * on a new row, or raised when the server's value is larger. Example: the client shows 5
     * stamps and the server sends 3, so stamps_earned becomes 3 and the client count stays 5. If
     * the server sends 7, both become 7.
     */
    private Uri addOrUpdateLoyaltyProgress(Context context, long loyaltyProgramServerId, int redeems, int stamps, String cashbackEarned)
    {
        Uri uriProgress = null;
        
        ContentResolver cr = context.getContentResolver();
        Cursor cursorProgress = null;
        ContentValues values = new ContentValues();
        int existingNumStampsClient = 0;
        BigDecimal existingCashbackClient = new BigDecimal(0);
        
        values.put(F_SERVER_LOYALTY_ID, loyaltyProgramServerId);
        
        // Look up an existing progress row for this loyalty program, so it is updated instead of duplicated
        try
        {                                           
            cursorProgress = getProgressCursorFromProgramId(context, loyaltyProgramServerId);            
            if (cursorProgress != null && !cursorProgress.isAfterLast())
            {
                cursorProgress.moveToFirst();
                uriProgress = ContentUris.withAppendedId(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, cursorProgress.getLong(cursorProgress.getColumnIndex("_id")));
                existingNumStampsClient = cursorProgress.getInt(cursorProgress.getColumnIndex(F_STAMPS_EARNED_CLIENT));
                final String strCashbackClient = cursorProgress.getString(cursorProgress.getColumnIndex(F_CASHBACK_EARNED_CLIENT));
                // A null or unparsable client cashback is compared as the default 0 passed here.
                existingCashbackClient = Utility.StringToBigDecimal(strCashbackClient, new BigDecimal(0));
            }
        }
        finally 
        {
            cursorProgress.close();
        }
        
        values.put(F_STAMPS_EARNED, stamps);
        if (uriProgress == null || stamps > existingNumStampsClient)    // If building new row in DB, we want to set client stamps
        {
            values.put(F_STAMPS_EARNED_CLIENT, stamps);
        }
        
        values.put(F_CASHBACK_EARNED, cashbackEarned);
        
        // if server's cashback balance is larger than what it is in device, commit the change, or if we added a new row to the DB that didn't exist yet.
        final BigDecimal cashbackEarnedDecimal = Utility.StringToBigDecimal(cashbackEarned, new BigDecimal(0));
        // On a new row the client cashback is copied exactly as passed, null included.
        if (uriProgress == null || cashbackEarnedDecimal.compareTo(existingCashbackClient) > 0)
        {
            values.put(F_CASHBACK_EARNED_CLIENT, cashbackEarned);
        }
        // The redeem count is taken from the server as-is and is never merged with the local
        // count.
        values.put(F_REDEEMS, redeems);
        

        if (uriProgress != null)
        {
            cr.update(uriProgress, values, null, null);
        }
        else
        {
            uriProgress = cr.insert(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, values);
        }
        
        
        return uriProgress;
    }
    

    /**
     * Removes the redeemed reward from the local progress and records a redeem that needs to be synched out.
     */
    public void updateForRedeem(Context context, Cursor cursorProgram, Cursor cursorProgress)
    {
        // Both cursors must already be on rows for the same program. Neither is closed here; the
        // caller's managed cursors stay open.
        ContentResolver cr = context.getContentResolver();
        
        try
        {
            String strCurrentCashbackBalanceServer = null;
            final long loyaltyProgramServerId = cursorProgress.getLong(cursorProgress.getColumnIndex(F_SERVER_LOYALTY_ID));
            final int currentRedeemsCount = cursorProgress.getInt(cursorProgress.getColumnIndex(F_REDEEMS));
            final int newRedeemsCount = currentRedeemsCount + 1;
            ContentValues valuesProgress = new ContentValues();
            boolean isStampsProgram = LoyaltyProgramsModel.isStampsProgramType(cursorProgram);
            
            // Reduce number of stamps in DB
            if (isStampsProgram)
            {
                final int currentStampsCountServer = cursorProgress.getInt(cursorProgress.getColumnIndex(F_STAMPS_EARNED));
                final int currentStampsCountClient = cursorProgress.getInt(cursorProgress.getColumnIndex(F_STAMPS_EARNED_CLIENT));
                int stampsNeeded = cursorProgram.getInt(cursorProgram.getColumnIndex(LoyaltyProgramsModel.F_STAMPSNEEDED));
                // Example: server 12, client 13, 10 needed gives 2 and 3. Each result is clamped
                // at zero below.
                int newStampCount = currentStampsCountServer - stampsNeeded;
                int newStampCountClient = currentStampsCountClient - stampsNeeded;
                
                // Safe check (redeem shouldn't be allowed if there are not enough stamps)
                if (newStampCount < 0)
                {
                    Log.e("PROX_RECEIPTS", "Redeem made but database doesn't think there are enough stamps. Loyalty program ID=" + loyaltyProgramServerId + ", stampsNeeded=" + stampsNeeded + ", currentStampCount=" + currentStampsCountServer + ". Resetting stamp count to zero.");
                    newStampCount = 0;
                }
                
                if (newStampCountClient < 0)
                {
                    Log.e("PROX_RECEIPTS", "Redeem made but database doesn't think there are enough stamps on client. Loyalty program ID=" + loyaltyProgramServerId + ", stampsNeeded=" + stampsNeeded + ", currentStampCountClient=" + currentStampsCountClient + ". Resetting client stamp count to zero.");
                    newStampCountClient = 0;
                }
                
                valuesProgress.put(F_STAMPS_EARNED, newStampCount);
                valuesProgress.put(F_STAMPS_EARNED_CLIENT, newStampCountClient);
            }
            
            // Now reset the cashback balance
            else
            {
                strCurrentCashbackBalanceServer = cursorProgress.getString(cursorProgress.getColumnIndex(F_CASHBACK_EARNED));              
                BigDecimal currentCashbackBalanceServer = Utility.StringToBigDecimal(strCurrentCashbackBalanceServer, new BigDecimal(0));
                final String strCurrentCashbackBalanceClient = cursorProgress.getString(cursorProgress.getColumnIndex(F_CASHBACK_EARNED_CLIENT));
                BigDecimal currentCashbackBalanceClient = Utility.StringToBigDecimal(strCurrentCashbackBalanceClient, new BigDecimal(0));
                
                if (currentCashbackBalanceClient.floatValue() < 0)
                {
                    Log.e("PROX_RECEIPTS", "Redeem detected server balance was larger than client balance. This should not happen.");
                    currentCashbackBalanceClient = BigDecimal.valueOf(0);
                }
                
                // Only the server-confirmed balance is taken out, so cashback earned on the device
                // but not yet synced stays. Example: client 7.50 and server 5.00 leave 2.50 on the
                // client, an empty server value, and a redeem of 5.00.
                BigDecimal newBalanceClient = currentCashbackBalanceClient.subtract(currentCashbackBalanceServer);                             

                valuesProgress.put(F_CASHBACK_EARNED_CLIENT, newBalanceClient.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                // The server column stays empty until the next sync writes a new balance.
                valuesProgress.put(F_CASHBACK_EARNED, "");
            }
                          
            // Increment redeems count
            valuesProgress.put(F_REDEEMS, newRedeemsCount);
            // This update selects by server loyalty ID, not by _id, so it matches the same row
            // that addOrUpdateLoyaltyProgress keeps unique.
            context.getContentResolver().update(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, valuesProgress, F_SERVER_LOYALTY_ID + "=" + loyaltyProgramServerId, null);
            
            // We must keep track of this redeem and notify server of it
            ContentValues valuesRedeems = new ContentValues();
            valuesRedeems.put(F_SERVER_LOYALTY_ID, loyaltyProgramServerId);
            if (!isStampsProgram)
            {
                // The raw server text is recorded, so the redeem carries exactly the amount
                // subtracted above. Stamp redeems carry no amount.
                valuesRedeems.put(LoyaltyRedeemsModel.F_CASHBACK_AMT, strCurrentCashbackBalanceServer);
            }
            Uri uri = cr.insert(ReceiptsProviderDefs.LOYALTY_REDEEMS_URI, valuesRedeems);
            // Marks the new redeem row for upload to the server.
            LoyaltyRedeemsModel.getInstance().setNeedsSynchedOut(context, uri, true);
        }        
        finally
        {
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    private Cursor getProgressCursorFromProgramId(Context context, final long loyaltyProgramServerId)
    {
        return context.getContentResolver().query(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, null, LoyaltyProgressModel.F_SERVER_LOYALTY_ID + "=" + String.valueOf(loyaltyProgramServerId), null, null);
    }

    /**
     * Adds a stamp or cashback balance to this user's progress for the store's loyalty program if the receipt qualifies.
     * @param context
     * @param storeId - database ID of store
     * @param receipt - the information about this receipt (total, subtotal, store name etc)
     * @return what reward, if any, was added
     */
    public ResultAddReward addRewardIfQualifies(Context context, long storeId, Receipt receipt)
    {
        ResultAddReward result = new ResultAddReward();
        Cursor cursorProgress = null;
        ContentResolver cr = context.getContentResolver();
        long loyaltyProgramServerId = -1;
        
        LoyaltyProgramsModel programsModel = LoyaltyProgramsModel.getInstance();
        // Only enabled programs count here; if several match, only the first one is used.
        Cursor cursorPrograms = programsModel.getLoyaltyCursorForStore(context, storeId, true); // When adding progress only use active loyalty programs
       
        try
        {     
            // Retrieve the loyalty program ID
            if (cursorPrograms != null)
            { 
                cursorPrograms.moveToFirst();
                if (!cursorPrograms.isAfterLast())
                    loyaltyProgramServerId = cursorPrograms.getLong(cursorPrograms.getColumnIndexOrThrow(LoyaltyProgramsModel.F_SERVER_ID));              
            }
            
            // For these receipts the server has already decided the reward. The receipt's program
            // ID replaces the one looked up for the store, even when the store had none.
            if (receipt.version > 1) // The receipt already carries the loyalty info
            {
                result.addedStamp = receipt.stamps > 0;
                result.cashback = receipt.cashback;
                
                loyaltyProgramServerId = receipt.serverLoyaltyId;
            }
            else if (loyaltyProgramServerId > 0L)   // Otherwise work out the reward on the device
            {
                BigDecimal minPurchase = LoyaltyProgramsModel.getMinPurchase(cursorPrograms);
                // A subtotal equal to the minimum qualifies. A null subtotal never earns.
                if (receipt.subtotal != null && receipt.subtotal.compareTo(minPurchase) >= 0)
                {
                    if (LoyaltyProgramsModel.isStampsProgramType(cursorPrograms))
                    {
                        result.addedStamp = true;
                    }
                    else
                    {
                        final int cashbackPct = cursorPrograms.getInt(cursorPrograms.getColumnIndex(LoyaltyProgramsModel.F_CASHBACK_PCT));
                        // cashback_pct is a whole percentage, and the result is rounded to cents.
                        // Example: 20.00 at 5 gives 1.00.
                        result.cashback = receipt.subtotal.multiply(BigDecimal.valueOf(cashbackPct, 2));
                        result.cashback = result.cashback.setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }
            
            // Add a stamp for the user (or add a new row to db)
            if (loyaltyProgramServerId > 0L)
            {
                cursorProgress = getProgressCursorFromProgramId(context, loyaltyProgramServerId);
                if (cursorProgress != null)
                    cursorProgress.moveToFirst();
                    
                if (result.addedStamp)
                {
                    // Without a progress row, the first stamp creates one with server and client
                    // counts of 1 and zero redeems.
                    if (cursorProgress != null && !cursorProgress.isAfterLast())
                    {
                        // Update the client-side number of stamps 
                        final long currentNumStamps = cursorProgress.getInt(cursorProgress.getColumnIndex(LoyaltyProgressModel.F_STAMPS_EARNED_CLIENT));
                        final ContentValues values = new ContentValues();
                        // Only the client count goes up here. The next sync sets the server count
                        // but will not lower this value.
                        values.put(LoyaltyProgressModel.F_STAMPS_EARNED_CLIENT, currentNumStamps + 1);
                        final Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, cursorProgress.getInt(cursorProgress.getColumnIndex("_id")));
                        cr.update(uri, values, null, null);
                        
                        // Did this stamp fill the loyalty card? 
                        final int numStampsNeeded = cursorPrograms.getInt(cursorPrograms.getColumnIndex(LoyaltyProgramsModel.F_STAMPSNEEDED));
                        // Example: 10 needed, going from 19 to 20 fills the card. This uses the
                        // running client count, so every multiple of stamps_needed fills a card.
                        if ((currentNumStamps + 1) % numStampsNeeded == 0)
                        {
                            result.filledCard = true;
                        }
                    }
                    else
                    {
                        // There is no progress row for this store yet, so we are building it from scratch
                        addOrUpdateLoyaltyProgress(context, loyaltyProgramServerId, 0, 1, null);
                    }
                }
                     
                // Add earned cashback to user's balance for this loyalty program
                if (result.cashback != null && result.cashback.floatValue() > 0)
                {
                    BigDecimal currentBalance = CommonModel.getBigDecimalValue(cursorProgress, LoyaltyProgressModel.F_CASHBACK_EARNED_CLIENT);
                    // The sum is not rescaled; it keeps the larger scale of the two values.
                    final BigDecimal newBalance = currentBalance.add(result.cashback);
                    final String newBalanceString = newBalance.toPlainString();
                    
                    if (cursorProgress != null && !cursorProgress.isAfterLast())
                    {
                        final ContentValues values = new ContentValues();
                        values.put(LoyaltyProgressModel.F_CASHBACK_EARNED_CLIENT, newBalanceString);
                        final Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.LOYALTY_PROGRESS_URI, cursorProgress.getInt(cursorProgress.getColumnIndex("_id")));
                        cr.update(uri, values, null, null);
                    }
                    else
                    {
                        // A row created from cashback alone gets zero stamps, and both cashback
                        // columns are set to this balance.
                        addOrUpdateLoyaltyProgress(context, loyaltyProgramServerId, 0, 0, newBalanceString);
                    }
                }     
            }             
        }
        finally
        {
            // cursorPrograms can be null when the store has no franchise.
            if (cursorPrograms != null)
                cursorPrograms.close();
            if (cursorProgress != null)
                cursorProgress.close();
        }
        
        return result;
    }

    
    /**
     * This will replace any existing information we have about how the user is progressing in their
     * stamp collection card or cashback benefit.
     */
    public void updateLoyaltyProgressFromServer(Context context, JSONObject jsonProgress)
    {
        try
        {
            // Every field is required; a missing one skips only this entry. getString also accepts
            // a numeric cashback and returns it as text.
            final int stampsEarned = jsonProgress.getInt(F_STAMPS_EARNED);
            final int redeems = jsonProgress.getInt(F_REDEEMS);
                   
            final String cashbackEarned = jsonProgress.getString(F_CASHBACK_EARNED);  
                                  
            // The server names the program key "loyalty_id" here, not server_loyalty_id.
            final int loyaltyId = jsonProgress.getInt("loyalty_id"); 
            addOrUpdateLoyaltyProgress(context, loyaltyId, redeems, stampsEarned, cashbackEarned);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }                            
    }
    
    /**
     * This will replace any existing information we have about how the user is progressing in their
     * stamp collection card or cashback benefit.
     */
    public void updateLoyaltyProgressFromServer(Context context, JSONArray jsonArray)
    {
        JSONObject jsonProgress;
        
        try
        {
            // An element that is not an object ends the loop, and earlier entries stay written.
            for (int i = 0; i < jsonArray.length(); i++)
            {
                jsonProgress = jsonArray.getJSONObject(i);
                updateLoyaltyProgressFromServer(context, jsonProgress);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }            
    }
}
