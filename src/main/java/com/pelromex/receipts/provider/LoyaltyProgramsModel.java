/*
 * Keeps the server's loyalty programs in the provider's table and answers queries about them.
 * addLoyaltyProgramsToDb walks a JSON array and inserts or updates each program, keyed by its
 * server id. Barcode and background images are queued through Cache, and their destination paths
 * are stored with the row. Store lookups first ask StoresModel for the store's franchise id, then
 * query programs by that id, optionally filtered by the enabled flag or by program type. Static
 * helpers read the minimum purchase and program type from a cursor already positioned on a program
 * row.
 */
package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class to manage loyalty programs.
 */
public class LoyaltyProgramsModel extends CommonModel
{
    /**
     * Shared instance, null until the first getInstance call creates it.
     */
    static LoyaltyProgramsModel mInstance = null;
    
    // Declare all fields here to enable easier maintenance
    final static String F_SERVER_ID = "server_id";  // Loyalty program ID assigned by server
    final static String F_FRANCHISE_ID = "franchise_id";
    final static String F_STAMPSNEEDED = "stamps_needed";  // Number of stamps required to get a reward
    final static String F_MINPURCHASE = "min_purchase";  // How much user must spend to get a reward
    final static String F_MESSAGE = "message";    // Marketing message to display          
    final static String F_REWARDTYPE = "reward_type";
    final static String F_REWARDDESC = "reward_description";
    final static String F_TERMS = "terms";
    final static String F_PROGRAMTYPE = "program_type";
    final static String F_CASHBACK_PCT = "cashback_pct";
    final static String F_ENABLED = "enabled";
    final static String F_BACKGROUND_URL = "background_url";
    final static String F_BACKGROUND_IMG_CACHED = "background_img_cached";
    /** Name of this franchise's store chain */
    final static String F_FRANCHISE_NAME = "franchise_name";
    final static String F_CURRENCY = "currency";
    final static String F_BARCODE_IMG_CACHED = "barcode_img_cached";
    final static String F_BARCODE = "barcode";
    final static String F_LOGO_URL = "franchise_logo_url";
    
    private LoyaltyProgramsModel()
    {
    }

    public static LoyaltyProgramsModel getInstance()
    {
        if (mInstance == null)
            mInstance = new LoyaltyProgramsModel();
        return mInstance;
    }
    
    @Override
    public String getCategory()
    {
        return "loyalty_programs";
    }
    
    @Override
    protected Uri getUri()
    {
        return ReceiptsProviderDefs.LOYALTY_PROGRAMS_URI;
    }
    
    /**
     * Adds (or updates) a loyalty program to the DB.
     */
    private Uri addLoyaltyProgramToDb(Context context, JSONObject jsonLoyaltyProgram)
    {
        Uri uriLoyaltyProgram = null;
        
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        ContentValues values = new ContentValues();
        
        try
        {
            boolean alreadyExists = false;
            // The server id arrives as "s_id" but is stored under F_SERVER_ID, and it is the key
            // used to find an existing row. If it is missing, getLong throws, nothing is written
            // and null is returned.
            long loyaltyProgramServerId = jsonLoyaltyProgram.getLong("s_id");
            values.put(F_SERVER_ID, loyaltyProgramServerId);
            
            // Check to see if this program is already in our DB. If it is, use the uri to update it instead of create a new row in the DB.
            try
            {
                c = cr.query(ReceiptsProviderDefs.LOYALTY_PROGRAMS_URI, null, F_SERVER_ID + "=?", new String[] {String.valueOf(loyaltyProgramServerId)}, null);
                // A freshly opened cursor reports isAfterLast only when it holds no rows, so this
                // tests for a match. With several matches, the first row's _id is used.
                if (c != null && !c.isAfterLast())
                {
                    c.moveToFirst();
                    uriLoyaltyProgram = ContentUris.withAppendedId(ReceiptsProviderDefs.LOYALTY_PROGRAMS_URI, c.getLong(c.getColumnIndex("_id")));
                    alreadyExists = true;
                }                       
            }
            finally
            {
                if (c != null)
                    c.close();
            }   
            
                        
            // The getLong fields are required, so any missing or non-numeric one aborts the whole
            // write via the catch below. The optString fields fall back to an empty string when
            // absent.
            values.put(F_FRANCHISE_ID, jsonLoyaltyProgram.getLong(F_FRANCHISE_ID));
            values.put(F_STAMPSNEEDED, jsonLoyaltyProgram.getLong(F_STAMPSNEEDED));
            values.put(F_MINPURCHASE, jsonLoyaltyProgram.getLong(F_MINPURCHASE));
            values.put(F_MESSAGE, jsonLoyaltyProgram.optString(F_MESSAGE));      
            values.put(F_REWARDTYPE, jsonLoyaltyProgram.optString(F_REWARDTYPE));
            values.put(F_REWARDDESC, jsonLoyaltyProgram.optString("reward_desc"));     // Server sends this field as "reward_desc"
            values.put(F_TERMS, jsonLoyaltyProgram.optString(F_TERMS)); 
            values.put(F_PROGRAMTYPE, jsonLoyaltyProgram.optString(F_PROGRAMTYPE));
            values.put(F_CASHBACK_PCT, jsonLoyaltyProgram.getLong(F_CASHBACK_PCT));
            values.put(F_ENABLED, jsonLoyaltyProgram.getLong(F_ENABLED));
            values.put(F_FRANCHISE_NAME, jsonLoyaltyProgram.optString(F_FRANCHISE_NAME));
            values.put(F_LOGO_URL, jsonLoyaltyProgram.optString(F_LOGO_URL));
            values.put(F_CURRENCY, jsonLoyaltyProgram.optString(F_CURRENCY));
            values.put(F_BARCODE, jsonLoyaltyProgram.optString(F_BARCODE));
            
            // A delay of -1 starts no download. It only yields the path where the barcode will
            // live, so the path is stored before the file exists. refreshBarcodeImageFromServer
            // does the actual fetch.
            String barcodeImageDestination = requestBarcodeImageAsync(loyaltyProgramServerId, -1L);
            values.put(F_BARCODE_IMG_CACHED, barcodeImageDestination);      
            
            // If there is a background image for this loyalty program, then save that URL in our DB
            String backgroundUrl = jsonLoyaltyProgram.optString(F_BACKGROUND_URL);
            values.put(F_BACKGROUND_URL, backgroundUrl);
            
            // An empty value or the literal text "null" counts as no background. In that case
            // F_BACKGROUND_IMG_CACHED is left out of the values, so an update keeps whatever
            // cached path the row already had.
            if (backgroundUrl != null && backgroundUrl.compareToIgnoreCase("null") != 0 && backgroundUrl.length() > 0)
            {
                String backgroundImageDestination = requestBackgroundImageAsync(backgroundUrl);
                values.put(F_BACKGROUND_IMG_CACHED, backgroundImageDestination);
            }

            
            // Updating through the row's own uri needs no selection; new programs go through
            // insert and get their uri back from the provider.
            if (alreadyExists)
            {
                cr.update(uriLoyaltyProgram, values, null, null);
            }
            else
            {
                uriLoyaltyProgram = cr.insert(ReceiptsProviderDefs.LOYALTY_PROGRAMS_URI, values);
            }
        }
        catch (JSONException e)
        {
            // The error is only logged, so callers see either null or the uri found by the lookup,
            // even though no write happened.
            e.printStackTrace();
        }
        
        return uriLoyaltyProgram;
    }

    
    
    
    
    /**
     * Passing 0 starts the download thread at once at normal priority. The returned path is the
     * same one stored by addLoyaltyProgramToDb for this program id.
     */
    public String refreshBarcodeImageFromServer(long serverLoyaltyProgramId)
    {
        return requestBarcodeImageAsync(serverLoyaltyProgramId, 0L);    // no delay
    }
    
    /**
     * Adds (or updates) a list of loyalty programs to the DB
     */
    public void addLoyaltyProgramsToDb(Context context, JSONArray jsonArray)
    {
        JSONObject jsonLoyaltyProgram;
        
        try
        {
            // A bad field inside one program is caught per program and the loop goes on. An
            // element that is not an object throws here and stops every later element.
            for (int i = 0; i < jsonArray.length(); i++)
            {
                jsonLoyaltyProgram = jsonArray.getJSONObject(i);    
                addLoyaltyProgramToDb(context, jsonLoyaltyProgram);
            }
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }  
    
    
    /**
     * Builds the cache descriptor for the barcode image API of a loyalty program
     */
    private Cache.FileDescriptor getApiForBarcodeImage(long serverLoyaltyProgramId)
    {
        // For example, server id 42 gives the API suffix "loyalty/42/barcode/".
        String apiSuffix = "loyalty/" + String.valueOf(serverLoyaltyProgramId) + "/barcode/";
        return Cache.FileDescriptor.forApi(apiSuffix, "barcode_img", -1, -1, Cache.INTERNAL, true);
    }
    
    /**
     * The delay selects the behaviour. -1 only returns the path and never starts the thread. 0
     * queues at once at normal priority. Any positive delay sleeps that many milliseconds on a
     * minimum-priority thread before queuing.
     */
    private String requestBarcodeImageAsync(final long serverLoyaltyProgramId, final long delay)
    {
        final Cache.FileDescriptor fileDescriptorBarcode = getApiForBarcodeImage(serverLoyaltyProgramId);
        Thread t = new Thread(new Runnable() {
              @Override
              public void run() {
                  try
                  {
                      // An interrupt only cuts the wait short; the file is still queued.
                      Thread.sleep(delay);
                  }
                  catch (InterruptedException e)
                  {
                  }
                  Cache.getInstance().addFileToQueue(fileDescriptorBarcode);
              }
        });
        
        if (delay > 0)  // background priority?
            t.setPriority(Thread.MIN_PRIORITY);
        
        if (delay != -1)    // a delay of -1 only computes the destination path, nothing is downloaded
        {
            t.setName("GetBarcodeImg");
            t.start(); 
        }
        
        // The path is returned straight away, whether or not the download has run yet.
        return fileDescriptorBarcode.getDestinationPath();
    }
    
    /**
     * Get the franchise ID for a store, given the store's ID.
     */
    public long getFranchiseIdForStore(Context context, long sid)
    {
        // Stays -1 when the store has no franchise or the franchise has no program row.
        long franchiseId = -1L;
        // Passing false counts disabled programs too, since only the franchise id is needed.
        Cursor loyaltyProgramsCursor = getLoyaltyCursorForStore(context, sid, false); // Activeness doesn't matter
        
        if (loyaltyProgramsCursor != null)
        {
            try
            {
                if (loyaltyProgramsCursor.moveToFirst())
                    franchiseId = loyaltyProgramsCursor.getLong(loyaltyProgramsCursor.getColumnIndexOrThrow(F_FRANCHISE_ID));     
            }
            finally
            {
                if (loyaltyProgramsCursor != null)
                    loyaltyProgramsCursor.close();             
            }
        }   
        return franchiseId;
    }  
    
    /**
     * Get all loyalty programs that pertain to the given store
     */
    public Cursor getLoyaltyCursorForStore(Context context, long sid, boolean activeOnly)
    {
        Cursor loyaltyProgramsCursor = null;
        String where = null;

        StoresModel storesModel = StoresModel.getInstance();
        long franchiseId = storesModel.getFranchiseIdForStore(context, sid);
        
        // With no franchise id above zero, no query is made and null is returned, so every caller
        // must check for null. The caller owns the cursor and must close it.
        if (franchiseId > 0L)
        {
            where = F_FRANCHISE_ID + "=?";
            
            // Optionally restrict to enabled loyalty programs
            if (activeOnly)
            {
                where += " AND " + F_ENABLED + "=1";
            }
            
            // A bound argument keeps the id out of the SQL text; the enabled test is literal
            // because it has no input.
            String[] whereArgs = { Long.toString(franchiseId) };
            loyaltyProgramsCursor = context.getContentResolver().query(ReceiptsProviderDefs.LOYALTY_PROGRAMS_URI, null, where, whereArgs, null);                 
        }

        return loyaltyProgramsCursor;
    }  
    
        /**
         * Get all loyalty programs that pertain to the given store and have a specified program_type field
         */
        public Cursor getLoyaltyCursorForStore(Context context, long sid, final String programType)
        {
            Cursor loyaltyProgramsCursor = null;
            String where = null;

            StoresModel storesModel = StoresModel.getInstance();
            long franchiseId = storesModel.getFranchiseIdForStore(context, sid);
            
            if (franchiseId > 0L)
            {
                where = F_FRANCHISE_ID + "=? AND " + F_PROGRAMTYPE + "=?";
                
                // String.valueOf turns a null programType into the text "null", so the query still
                // runs and only matches rows storing that text.
                String[] whereArgs = { Long.toString(franchiseId), String.valueOf(programType) };
                loyaltyProgramsCursor = context.getContentResolver().query(ReceiptsProviderDefs.LOYALTY_PROGRAMS_URI, null, where, whereArgs, null);                 
            }

            return loyaltyProgramsCursor;
        }  
    
    
    
    
    
    private String requestBackgroundImageAsync(String url)
    {
        // Unlike the barcode, the background is queued immediately on the calling thread, with no
        // delay option.
        Cache.FileDescriptor fileDescriptorBackground = Cache.FileDescriptor.forUrl("loyalty", url, true);
        Cache cache = Cache.getInstance();
        cache.addFileToQueue(fileDescriptorBackground);
        
        return fileDescriptorBackground.getDestinationPath();
    }
    
    /**
     * Returns the minimum amount of money to be spent in store to be eligible for reward (or partial progress to reward)
     */
    public static BigDecimal getMinPurchase(final Cursor cursorLoyaltyProgram)
    {
        // Zero is the fallback whenever the column is absent or its text does not parse. For
        // example, a stored "15" yields 15, while a failure yields 0, so every purchase qualifies.
        BigDecimal minPurchase = new BigDecimal(0.0);
        
        try
        {
            // The cursor must already be on a program row; a missing column gives index -1, which
            // throws and lands in the catch.
            final String minPurchaseStr = cursorLoyaltyProgram.getString(cursorLoyaltyProgram.getColumnIndex(LoyaltyProgramsModel.F_MINPURCHASE));         
            minPurchase = new BigDecimal(minPurchaseStr);
        }
        catch (Exception e)
        {
            // Failed to parse something into BigDecimal, log the error
            Log.e("PROX_RECEIPTS", "Failed to calculate min purchase: " + e);
        }
        
        return minPurchase;
    }
    
    public static boolean isStampsProgramType(final String programType)
    {
        // The match is exact and case-sensitive, so "Stamps" is not a stamps program; a null type
        // throws NullPointerException.
        return (programType.compareTo("stamps") == 0);
    }
    
    public static boolean isStampsProgramType(final Cursor cursorLoyaltyProgram)
    {
        // Reads from the cursor's current row, so it must already be positioned, as in
        // getMinPurchase.
        final String programType = cursorLoyaltyProgram.getString(cursorLoyaltyProgram.getColumnIndex(LoyaltyProgramsModel.F_PROGRAMTYPE));    
        return LoyaltyProgramsModel.isStampsProgramType(programType);
    }
}
